/*
 * Serves cache lookups from an external source by delegating loading, lookups, size, stats and
 * transactions to an ExternalCacheEntity, and exposes itself to the flow through a channel of its
 * own. The constructor builds the entity and channel, registerAndInitCache configures the entity
 * from the cache metadata, and startCache and stopCache drive the entity. start and stop only
 * toggle a running flag and hand the adapter this component. Lookups mark the calling process
 * thread and then delegate; their failures are reported to the app manager and rethrown unchecked.
 * Monitoring keeps the previous samples between calls so that most events are emitted only when a
 * value changes.
 */
package com.alrivo.historicalcache;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.cache.CacheAccessor;
import com.alrivo.cache.CacheStats;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.CacheKey;
import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.Publisher;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.Range;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.security.Password;
import com.alrivo.source.lib.enums.DatabaseProviderTypes;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Declares the settings the cache takes; AdapterName is restricted to the values of
 * ExternalCacheTypes, and the optional settings fall back to the listed defaults.
 */
@PropertyTemplate(name = "ExternalCache", type = AdapterType.cache, properties = {
		@PropertyTemplateProperty(name = "AdapterName", type = ExternalCache.ExternalCacheTypes.class, required = true, defaultValue = "DatabaseReader"),
		@PropertyTemplateProperty(name = "ConnectionURL", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "Username", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "Password", type = Password.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "Table", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "Columns", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "KeyToMap", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "DatabaseProviderType", type = DatabaseProviderTypes.class, required = false, defaultValue = "Default"),
		@PropertyTemplateProperty(name = "connectionRetryPolicy", type = String.class, required = false, defaultValue = "timeOut=30, retryInterval=30, maxRetries=3"),
		@PropertyTemplateProperty(name = "FetchSize", type = Integer.class, required = false, defaultValue = "100"),
	    @PropertyTemplateProperty(name = "SkipInvalid", type = Boolean.class, required = false, defaultValue = "false")
})
public class ExternalCache extends BaseCache {
	public enum ExternalCacheTypes {
		DatabaseReader
	}

	private static final Logger logger = LogManager.getLogger(ExternalCache.class);

	// Created by the server with this cache as its callback, so commands arriving on it reach
	// receive, and publish writes events back out on it.
	private final Channel output;

	private final ExternalCacheEntity externalCacheEntityInstance;

	// May be null; each use in this class checks for null first.
	private final BaseProcess cacheAdapter;
	public final MetaInfo.Cache cacheMetaInfo;
	public final MetaInfo.Type KVStorageType;
	// Stays 0 until registerAndInitCache succeeds and is reported as CACHE_CREATED; volatile makes
	// a new value visible to the monitoring thread.
	private volatile long extCacheCreateTime = 0;

	private volatile boolean running = false;

	public ExternalCache(MetaInfo.Cache cacheMetaInfo, BaseServer srv, BaseProcess cacheAdapter) throws MetaDataRepositoryException {
		super(cacheMetaInfo, srv);
		// Resolves the stored record type from the server by the cache's type name; the cast fails
		// if that object is not a MetaInfo.Type.
		this.KVStorageType = (MetaInfo.Type) srv.getObject(cacheMetaInfo.getTypename());
		this.cacheMetaInfo = cacheMetaInfo;
		this.cacheAdapter = cacheAdapter;
		this.output = srv.createChannel(this);
		this.output.addCallback(this);

		this.externalCacheEntityInstance = new ExternalCacheEntity(srv);
	}

	@Override
	public void registerAndInitCache() {
		try {
			// Writes AdapterClassName into the metadata's own reader_properties map, so the entity
			// sees it during init, but only when an adapter was supplied.
			if(cacheAdapter != null){
				Map<String, Object> reader_prop = cacheMetaInfo.reader_properties;
				reader_prop.put("AdapterClassName", cacheMetaInfo.adapterClassName);
			}

			// The cast requires MetaInfo.ExternalCache metadata; any failure here, including that
			// cast, is reported below and leaves the create time unchanged.
			externalCacheEntityInstance.init(cacheMetaInfo.reader_properties, cacheMetaInfo.parser_properties, cacheMetaInfo.query_properties, ((MetaInfo.ExternalCache) cacheMetaInfo).external_properties, cacheAdapter, cacheMetaInfo.getFullName(), output, this);
			extCacheCreateTime = System.currentTimeMillis();
		} catch (Exception ex) {
			// The exception is not rethrown, so callers see a normal return even when init failed.
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(), ex, "Cache Init");
		}
	}

	@Override
	public Channel getChannel() {
		return output;
	}

	@Override
	public void close() {
		try {
			// Closes the channel, then the adapter, then the entity; an exception in one step
			// skips the steps after it.
			output.close();
			if(cacheAdapter != null){
				cacheAdapter.close();
			}
			this.externalCacheEntityInstance.close();
		} catch (Exception ex) {
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(), ex, "Cash Close");
		}
	}

	@Override
	public void notifyMe(Link link) {
		logger.info("new subscriber attached to cache {}", () -> getMetaName());
		// A new subscriber is sent a window state event covering this cache's range rather than
		// the data itself.
		Range range = Range.createRange(this);
		TaskEvent ws = TaskEvent.createWindowStateEvent(range);
		try {
			link.subscriber.receive(link.linkID, ws);
		} catch (Exception e) {
			logger.error("Problem receiving data from cache", e);
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(), e, "cache get all");
		}
	}

	// Samples from the previous monitoring call; comparing against them suppresses repeated
	// events, and prevLrt holds the last reported create time.
	Long prevSize = null;
	Long prevRh = null;
	Float prevRhRate = null;
	Long prevRm = null;
	Float prevRmRate = null;
	Long prevLrt = null;

	@Override
	public void addSpecificMonitorEvents(MonitorEventsCollection monEvs) {
		// Returns with no events before the entity has a current cache.
		if (externalCacheEntityInstance == null || externalCacheEntityInstance.currentCache == null) {
			Log.Monitor.debug("{} external cache was called for mon data but doesn't seem to be initializes yet. No mon events will be produced for this component at this time.", () -> getCacheName() );
			return;
		}

		CacheInfo extCacheInfo = externalCacheEntityInstance.getCacheInfo();
		if (extCacheInfo != null) {

			// Size is only queried while the cache accessor is running
			Long size = 0L;
			// Assumes the current cache is a CacheAccessor; while it is not running, size is
			// reported as 0.
			if (((CacheAccessor) externalCacheEntityInstance.currentCache).isRunning()) {
				size = externalCacheEntityInstance.getSize();
			}

			CacheStats stats = externalCacheEntityInstance.currentCache.getStats();
			Long lh = stats.getRemoteHits();
			Long lm = stats.getRemoteMisses();

			Float rate = null;
			boolean showedActivity = false;
			monEvs.getTimeStamp();

			monEvs.add(MonitorEvent.Type.REMOTE_HITS, lh);
			// Set unconditionally, so every call that reaches this point also adds
			// LATEST_ACTIVITY.
			showedActivity = true;
			// A rate needs a prior sample: the first call emits only the raw count, and a later
			// rate is added only when it differs from the last one, so rates 2.0 then 2.0 produce
			// a single REMOTE_HITS_RATE event.
			if (prevRh != null && prevTimeStamp != null) {

				Float lhRate = monEvs.getRate(lh, prevRh);
				if (!lhRate.equals(prevRhRate)) {
					// Only the hits rate feeds the RATE event added below.
					rate = lhRate;
					monEvs.add(MonitorEvent.Type.REMOTE_HITS_RATE, lhRate);
				}
				prevRhRate = lhRate;
			}
			prevRh = lh;

			monEvs.add(MonitorEvent.Type.REMOTE_MISSES, lm);
			showedActivity = true;
			if (prevRm != null && prevTimeStamp != null) {
				Float lmRate = monEvs.getRate(lm, prevRm);
				if (!lmRate.equals(prevRmRate)) {
					monEvs.add(MonitorEvent.Type.REMOTE_MISSES_RATE, lmRate);
				}
				prevRmRate = lmRate;
			}
			prevRm = lm;

			// Emitted on the first call and again whenever init has run since and set a new create
			// time.
			if (prevLrt == null || extCacheCreateTime != prevLrt) {
				monEvs.add(MonitorEvent.Type.CACHE_CREATED, Long.valueOf(extCacheCreateTime));
				showedActivity = true;
				prevLrt = extCacheCreateTime;
			}

			// With an accessor that stops running, size drops to 0 and that change is reported
			// once.
			if (!size.equals(prevSize)) {
				monEvs.add(MonitorEvent.Type.CACHE_SIZE, size);
				prevSize = size;
			}

			if (rate != null) {
				monEvs.add(MonitorEvent.Type.RATE, rate);
			}

			if (showedActivity) {
				monEvs.add(MonitorEvent.Type.LATEST_ACTIVITY, Long.valueOf(System.currentTimeMillis()));
			}
		}
	}	

	@Override
	public IBatch get(Long transactionId) {
		try {
			// Marks the calling thread before delegating, as each get variant does.
			setProcessThread();
			return externalCacheEntityInstance.get(transactionId);
		} catch (Exception ex) {
			logger.error("exception receiving events by external cache:" + cacheMetaInfo.getFullName());
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "external cache get all", transactionId);
			// Reported first, then wrapped unchecked so the caller's lookup fails.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public IBatch get(RecordKey key, Long transactionId) {
		try {
			setProcessThread();
			// Only the key's singleField is used; no key field name is passed.
			return externalCacheEntityInstance.get(new CacheKey(key.singleField), null, transactionId);
		} catch (Exception ex) {
			logger.error("exception receiving events by external cache:" + cacheMetaInfo.getFullName());
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "external cache lookup by key", transactionId, key);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public IBatch get(RecordKey key, String keyField, List<RecordKey> bufferKeys, String cqFullName, Long transactionId) {
		try {
			setProcessThread();
			// With no buffered keys, a single lookup by the given key field is made.
			if (bufferKeys == null) {
				return externalCacheEntityInstance.get(new CacheKey(key.singleField), keyField, transactionId);
			} else {
				// Removes duplicate singleField values while keeping first-seen order, so buffered
				// keys a, b, a become [a, b]; the main key is not removed from this list.
				Set<Object> dedupSet = new HashSet<>();
				List<RecordKey> bufferKeyList = new ArrayList<>();
				for (RecordKey k : bufferKeys) {
					if (dedupSet.add(k.singleField)) {
						bufferKeyList.add(new CacheKey(k.singleField));
					}
				}
				dedupSet.clear();

				return externalCacheEntityInstance.get(new CacheKey(key.singleField), keyField, bufferKeyList, cqFullName, transactionId);
			}

		} catch (Exception ex) {
			logger.error("exception receiving events by external cache:" + cacheMetaInfo.getFullName());
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "external cache lookup by key list", transactionId, key);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getCacheName() {
		return cacheMetaInfo.getFullName();
	}

	@Override
	public void receive(int linkID, ITaskEvent event) {
		try {
			// Events that are not command events are ignored without notice.
			if (!(event instanceof TaldadexCommandEvent))
				return;

			TaldadexCommandEvent ce = (TaldadexCommandEvent) event;
			// The command runs against this cache; its failures are reported, not rethrown.
			ce.performCommand(this);
		} catch (Exception ex) {
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "cache receive", linkID, event);
		}
	}

	@Override
	public void connectParts(Flow flow) {

	}

	@Override
	public void start() {
		// A second start only logs a warning; the running flag does not start the entity, which
		// startCache does.
		if (running) {
			logger.warn("External Cache " + cacheMetaInfo.name + " is already started.");
			return;
		}

		running = true;

		if(cacheAdapter != null){
			// Hands the adapter this component on each start.
			cacheAdapter.setFlowComponent(this);
		}
	}

	@Override
	public void stop() {
		if (!running) {
			logger.warn("External Cache " + cacheMetaInfo.name + " is already stopped.");
			return;
		}

		// Only clears the flag; the entity keeps running until stopCache.
		running = false;
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}
	
	@Override
	public Publisher getDataSource() {
		// This cache exposes no publisher, so callers receive null.
		return null;
	}

	@Override
	public UUID getTypename() {
		return cacheMetaInfo.getTypename();
	}

	@Override
	public void startCache(List<UUID> servers) {
		try {
			// Start failures are reported and swallowed, so callers cannot tell whether the entity
			// started.
			externalCacheEntityInstance.start(servers);
		} catch (Exception ex) {
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "Cache Start");
		}
	}

	@Override
	public void stopCache() throws Exception {
		// Although declared to throw, errors from the entity are reported and not propagated.
		try {
			externalCacheEntityInstance.stop();
		} catch (Exception ex) {
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "Cache Stop");
		}
	}

	@Override
	public MetaInfo.Flow getCurrentApp() throws MetaDataRepositoryException {
		return cacheMetaInfo.getCurrentApp();
	}

	@Override
	public long beginTransaction() {
		// Ids come from the entity and are passed to get and later to endTransaction.
		return externalCacheEntityInstance.beginTransaction();
	}

	@Override
	public void endTransaction(long transactionId) {
		externalCacheEntityInstance.endTransaction(transactionId);
	}

	@Override
	public void publish(ITaskEvent event) {
		try {
			// Publishing failures are reported to the app manager instead of being thrown to the
			// caller.
			output.publish(event);
		} catch (Exception ex) {
			notifyAppMgr(EntityType.EXTERNALCACHE, getCacheName(), getMetaID(),ex, "publishing event", event);
		}
	}
}
