/*
 * Defines the abstract shape of a cache that runs as a flow component. The constructor passes the
 * server and metadata to FlowComponent and resolves the type named by the cache metadata.
 * Subclasses provide the channel, the keyed and snapshot lookups, lifecycle, publishing and
 * transaction methods. The size figure written by setCacheSize is the one piece of mutable state
 * kept here.
 */
package com.alrivo.historicalcache;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.Compound;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.PubSub;
import com.alrivo.runtime.components.Publisher;
import com.alrivo.runtime.components.Restartable;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.uuid.UUID;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public abstract class BaseCache extends FlowComponent implements PubSub, Channel.NewSubscriberAddedCallback, Compound, Restartable {
	/**
	 * Type metadata named by the cache's typename, fixed once at construction.
	 */
	public final MetaInfo.Type KVStorageType;
	/**
	 * Volatile so a size set through setCacheSize on one thread is visible to other threads that
	 * read it without locking; it starts at 0.
	 */
	volatile long cacheSize = 0L;

	public BaseCache(MetaInfo.Cache cacheMetaInfo, BaseServer srv) throws MetaDataRepositoryException {
		super(srv, cacheMetaInfo);

		// The cast throws ClassCastException if the object found under the typename is not a
		// MetaInfo.Type.
		KVStorageType = (MetaInfo.Type) srv.getObject(cacheMetaInfo.getTypename());
	}

	public abstract void registerAndInitCache() throws Exception;

	/**
	 * Returns the server's scheduler rather than one owned by the cache, so work scheduled through
	 * it runs alongside the server's other tasks.
	 */
	public ScheduledExecutorService getScheduler() {
		return srv().getScheduler();
	}

	public abstract Channel getChannel();

	public abstract void close() throws Exception;

	public abstract void notifyMe(Link link);

	public void setCacheSize(long size) {
		this.cacheSize = size;
	}

	public abstract void addSpecificMonitorEvents(MonitorEventsCollection monitorEvents);

	public abstract IBatch get(Long snapshotId);

	public abstract IBatch get(RecordKey key, Long snapshotId);

	public abstract IBatch get(RecordKey key, String start, List<RecordKey> list, String includes,
			Long snapshotId);

	public abstract String getCacheName();

	@Override
	public abstract void receive(int portNo, ITaskEvent event) throws Exception;

	@Override
	public abstract void connectParts(Flow flow) throws Exception;

	@Override
	public abstract void start() throws Exception;

	@Override
	public abstract void stop() throws Exception;

	@Override
	public abstract boolean isRunning();

	public abstract Publisher getDataSource();

	public abstract UUID getTypename();

	public abstract void startCache(List<UUID> filters) throws Exception;

	public abstract void stopCache() throws Exception;

	public abstract MetaInfo.Flow getCurrentApp() throws MetaDataRepositoryException;

	/**
	 * Returns a long snapshot id; endTransaction takes a long snapshotId as the other half of this
	 * pair.
	 */
	public abstract long beginTransaction();

	public abstract void endTransaction(long snapshotId);

	@Override
	public abstract void publish(ITaskEvent event) throws Exception;
}
