/*
 * Creates named CacheAccessors, registers them in a concurrent map, and records which servers each
 * started cache runs on. The expected order is createCache, then startCache with its servers, then
 * stopCache or destroyCache. A cache calls back removeCache when it closes, which drops both its
 * entry and its server list. close closes every cache and then asks the provider to release this
 * manager.
 */
package com.alrivo.cache;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.configuration.Configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The platform's JCache manager: it makes the caches by name and starts each on the servers that
 * serve it.
 */
public class CacheManager implements javax.cache.CacheManager {

	private static final Logger logger = LogManager.getLogger(CacheManager.class);

	private final CachingProvider provider;
	private final URI uri;
	private final ClassLoader classLoader;
	private final Properties properties;
	private final Map<String, CacheAccessor<?, ?>> caches = new ConcurrentHashMap<String, CacheAccessor<?, ?>>();
	/**
	 * Holds an entry only between startCache and either stopCache or the cache's close.
	 */
	private final Map<String, List<?>> cacheServers = new ConcurrentHashMap<String, List<?>>();
	private volatile boolean closed;

	CacheManager(CachingProvider provider, URI uri, ClassLoader classLoader, Properties properties) {
		this.provider = provider;
		this.uri = uri;
		this.classLoader = classLoader;
		this.properties = properties;
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Cache manager " + uri + " is closed");
		}
	}

	@Override
	public CachingProvider getCachingProvider() {
		return provider;
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public <K, V, C extends Configuration<K, V>> Cache<K, V> createCache(String cacheName, C configuration)
			throws IllegalArgumentException {
		checkOpen();
		if (cacheName == null || configuration == null) {
			throw new NullPointerException("A cache needs a name and a configuration");
		}
		CacheAccessor<K, V> cache = new CacheAccessor<K, V>(cacheName, this, configuration);
		// putIfAbsent makes creation atomic. Of two callers creating the same name, one gets the
		// cache and the other gets CacheException, and the losing accessor is never registered.
		if (caches.putIfAbsent(cacheName, cache) != null) {
			throw new CacheException("Cache " + cacheName + " already exists");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Created cache " + cacheName);
		}
		return cache;
	}

	/**
	 * Starts the cache on the given servers; it answers lookups from then on.
	 */
	public void startCache(String cacheName, List<?> servers) {
		checkOpen();
		CacheAccessor<?, ?> cache = caches.get(cacheName);
		if (cache == null) {
			throw new CacheException("No cache " + cacheName + " to start");
		}
		// The list is copied, so later changes to the caller's list do not change what is
		// recorded; a null list is stored as no servers.
		cacheServers.put(cacheName, servers == null ? new ArrayList<Object>() : new ArrayList<Object>(servers));
		cache.start();
		if (logger.isInfoEnabled()) {
			logger.info("Started cache " + cacheName + " on " + cacheServers.get(cacheName));
		}
	}

	/**
	 * Stops the cache; it keeps its records and can be started again.
	 */
	public void stopCache(String cacheName) {
		// Unknown names are ignored, and the manager's closed state is not checked here.
		CacheAccessor<?, ?> cache = caches.get(cacheName);
		if (cache != null) {
			cache.stop();
			cacheServers.remove(cacheName);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String cacheName, Class<K> keyType, Class<V> valueType) {
		// keyType and valueType are never checked, so the cast is unchecked and a wrong type
		// surfaces only as a ClassCastException where a key or value is used.
		return (Cache<K, V>) getCache(cacheName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String cacheName) {
		checkOpen();
		return (Cache<K, V>) caches.get(cacheName);
	}

	@Override
	public Iterable<String> getCacheNames() {
		checkOpen();
		// Returns a copy of the names, so later creates or destroys do not change the caller's
		// iteration.
		return new ArrayList<String>(caches.keySet());
	}

	@Override
	public void destroyCache(String cacheName) {
		checkOpen();
		CacheAccessor<?, ?> cache = caches.get(cacheName);
		if (cache != null) {
			// The cache's close calls back removeCache, which takes the cache and its server list
			// out of the maps.
			cache.close();
		}
	}

	void removeCache(String cacheName, CacheAccessor<?, ?> cache) {
		// The two-argument remove acts only while the name still maps to this instance; the server
		// list is dropped only in that case.
		if (caches.remove(cacheName, cache)) {
			cacheServers.remove(cacheName);
		}
	}

	@Override
	public void enableManagement(String cacheName, boolean enabled) {
		// Management and statistics switches only check that the manager is open and are otherwise
		// ignored.
		checkOpen();
	}

	@Override
	public void enableStatistics(String cacheName, boolean enabled) {
		checkOpen();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// The loop runs over a copy, since each cache's close removes that cache from caches
		// during the loop.
		for (CacheAccessor<?, ?> cache : new ArrayList<CacheAccessor<?, ?>>(caches.values())) {
			cache.close();
		}
		closed = true;
		// Release removes this manager from the provider's index, so the next lookup for its URI
		// and class loader makes a new one.
		provider.release(this);
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public <T> T unwrap(Class<T> clazz) {
		if (clazz.isInstance(this)) {
			return clazz.cast(this);
		}
		throw new IllegalArgumentException("The cache manager cannot be unwrapped to " + clazz.getName());
	}
}
