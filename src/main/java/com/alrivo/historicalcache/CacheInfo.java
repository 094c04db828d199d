package com.alrivo.historicalcache;

import com.alrivo.cache.CacheManager;
import com.alrivo.cache.CachingProvider;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.cache.Caching;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a cache is made of: its name, the adapter that reads its records, the reader, parser, query
 * and cache properties, its output channel and its component. It starts, stops and removes the
 * cache of that name in the JCache provider.
 */
public class CacheInfo implements Serializable {

	private static final long serialVersionUID = 7719328418810036453L;
	private static final Logger logger = LogManager.getLogger(CacheInfo.class);

	private final String cacheName;
	/**
	 * The adapter, output and cacheObj are transient, so after Java deserialization they are null.
	 * Only the name, the property maps and the running flag travel.
	 */
	private final transient BaseProcess adapter;
	private final Map<String, Object> readerProps;
	private final Map<String, Object> parserProps;
	private final Map<String, Object> queryProps;
	private final Map<String, Object> externalProps;
	private final transient Channel output;
	public final transient BaseCache cacheObj;
	/**
	 * Volatile, so a stop on one thread sees a start made on another.
	 */
	private volatile boolean running;

	public CacheInfo(String cacheName, BaseProcess adapter, Map<String, Object> readerProps,
			Map<String, Object> parserProps, Map<String, Object> queryProps, Map<String, Object> externalProps,
			Channel output, BaseCache cacheObj) {
		this.cacheName = cacheName;
		this.adapter = adapter;
		this.readerProps = readerProps;
		this.parserProps = parserProps;
		this.queryProps = queryProps;
		this.externalProps = externalProps;
		this.output = output;
		this.cacheObj = cacheObj;
	}

	private static CacheManager manager() {
		// The provider is looked up by this class's name on every call, and the cast requires that
		// provider to be the platform's own CachingProvider.
		return ((CachingProvider) Caching.getCachingProvider(CachingProvider.class.getName())).getCacheManager();
	}

	public String getCacheName() {
		return cacheName;
	}

	public BaseProcess getAdapter() {
		return adapter;
	}

	public Channel getOutputChannel() {
		return output;
	}

	public Map<String, Object> getExternalProps() {
		return externalProps;
	}

	/**
	 * Starts the cache on the given servers.
	 */
	public void start(List<UUID> servers) {
		// running is set only after startCache returns, so a failed start leaves stop doing
		// nothing.
		manager().startCache(cacheName, servers);
		running = true;
	}

	public void stop() {
		// stop does nothing unless start has succeeded, and a second stop does not call the
		// manager again.
		if (running) {
			manager().stopCache(cacheName);
			running = false;
		}
	}

	/**
	 * Stops the cache and removes it from the provider with its records.
	 */
	public void close() {
		// close marks the cache stopped without calling stopCache. The cache is destroyed only
		// while the manager is still open.
		running = false;
		CacheManager manager = manager();
		if (!manager.isClosed()) {
			manager.destroyCache(cacheName);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Closed cache " + cacheName);
		}
	}

	@Override
	public String toString() {
		// Shows only the keys of the property maps, not their values.
		return cacheName + " reader=" + readerProps.keySet() + " parser=" + parserProps.keySet() + " query="
				+ queryProps.keySet();
	}
}
