/*
 * Keeps key/value pairs in a size-bounded ConcurrentLinkedHashMap and records each key's write
 * time in a second map of the same capacity, so reads can drop entries older than the configured
 * time to live. Capacity and time to live come from the "size" and "timetolive" properties, both
 * defaulting to 0, and a size of 0 turns every put into a no-op. Lookups go through
 * getIfNotExpired, which deletes a stale key from both maps before reporting a miss. Hit and miss
 * counts are gathered only when info logging is on, and clear logs them.
 */
package com.alrivo.cache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Provides access to External Cache Storage to other components **/
public class ExternalCacheStorage<K, V> extends CacheStorage<K, V> {

	private static final Logger logger = LogManager
			.getLogger(ExternalCacheStorage.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	private static final boolean INFO = logger.isInfoEnabled();

	private ConcurrentMap<K, V> lruCache;
	private ConcurrentMap<K, Long> timeStamps;
	private String cacheName;
	private long timeToLive;
	private long cacheHit = 0;
	private long cacheMiss = 0;
	private int cacheSize;

	public ExternalCacheStorage(String cacheName, Map<String, Object> ecProps) {
		super(cacheName, 1);
		this.cacheName = cacheName;
		if (ecProps == null) {
			this.timeToLive = 0;
		} else {
			// The value is taken as seconds, since getIfNotExpired multiplies it by 1000 before
			// comparing it with millisecond timestamps.
			this.timeToLive = (int) ecProps.getOrDefault("timetolive", 0);
		}
		if (ecProps == null) {
			cacheSize = 0;
		} else {
			cacheSize = (int) ecProps.getOrDefault("size", 0);
		}
		// Both maps get the same capacity, and a key present in lruCache but absent from
		// timeStamps is reported as missing by getIfNotExpired.
		this.lruCache = new ConcurrentLinkedHashMap.Builder<K, V>()
				.maximumWeightedCapacity(cacheSize).build();
		this.timeStamps = new ConcurrentLinkedHashMap.Builder<K, Long>()
				.maximumWeightedCapacity(cacheSize).build();
	}

	@Override
	public V get(int ignor, K key) {
		if (key == null) {
			return null;
		} else {
			if (DEBUG)
				logger.debug("External Cache - GET Key: " + key);
			V val = getIfNotExpired(key);
			if (DEBUG)
				logger.debug("Found " + key + "in LRU cache with value: " + val);
			// The counters change only when info logging is enabled, so with it off they stay at
			// zero.
			if (val == null) {
				if (INFO)
					cacheMiss++;
			} else {
				if (INFO)
					cacheHit++;
			}
			return val;
		}
	}

	@Override
	public Set<K> getKeys(int ignor) {
		return lruCache.keySet();
	}

	@Override
	public Map<K, V> getAll(int ignor) {
		// Returns the backing map itself, so callers also see entries whose time to live has
		// passed but that no read has removed yet.
		return lruCache;
	}

	@Override
	public void putAll(int ignor, Map<K, V> values) {
		if (cacheSize == 0)
			return;
		for (Map.Entry<K, V> entry : values.entrySet()) {
			K key = entry.getKey();
			lruCache.put(key, entry.getValue());
			timeStamps.put(key, System.currentTimeMillis());
		}
	}

	@Override
	public void put(int partition, K key, V value) {
		if (key != null && value != null) {
			if (cacheSize == 0)
				return;
			if (DEBUG)
				logger.debug("External Cache - PUT " + partition + " key: "
						+ key + " value: " + value);
			lruCache.put(key, value);
			// Putting an existing key again refreshes its timestamp and restarts its time to live.
			timeStamps.put(key, System.currentTimeMillis());
		} else if (DEBUG)
			logger.debug("Key or Value is Null!");
	}

	@Override
	public boolean containsKey(int ignor, K key) {
		if (key == null)
			return false;
		if (DEBUG) {
			logger.debug("External Cache - Searching for Key " + key);
		}
		// A stale key is removed as a side effect, so this check can shrink the cache.
		return getIfNotExpired(key) != null;
	}

	@Override
	public boolean remove(int ignor, K key) {
		if (key == null)
			return false;
		else {
			V val = lruCache.remove(key);
			timeStamps.remove(key);
			return val != null;
		}
	}

	@Override
	public boolean remove(int ignor, K key, V value) {
		if (key == null)
			return false;
		else {
			// lruCache drops the key only if it currently maps to an equal value.
			boolean b = lruCache.remove(key, value);
			timeStamps.remove(key);
			return b;
		}
	}

	@Override
	public void clear() {
		if (INFO)
			logger.info("Maximum cache size(the maximum number of messages) for cache "
					+ cacheName + " is " + cacheSize());
		if (INFO)
			logger.info("Cache hit for cache " + cacheName + " is " + cacheHit);
		if (INFO)
			logger.info("Cache miss for cache " + cacheName + " is "
					+ cacheMiss);
		// The counters are logged but not reset.
		lruCache.clear();
		timeStamps.clear();
	}

	@Override
	public int cacheSize() {
		// Returns the configured capacity, not the number of entries held; size gives that.
		return cacheSize;
	}

	private V getIfNotExpired(K key) {
		// A missing timestamp counts as a miss because the expiry test needs one. For example,
		// timeToLive 5 and a stamp of 1000 ms expire the entry once the clock passes 6000 ms,
		// while timeToLive 0 expires it a millisecond after writing.
		if (key == null)
			return null;
		else if (lruCache.size() == 0)
			return null;
		else if (!lruCache.containsKey(key))
			return null;
		else if (!timeStamps.containsKey(key))
			return null;
		else if (System.currentTimeMillis() > timeToLive * 1000
				+ timeStamps.get(key)) {
			// Removing the key from both maps keeps them in step for later reads.
			timeStamps.remove(key);
			lruCache.remove(key);
			if (DEBUG) {
				logger.debug("External Cache - the data is expired.");
			}
			return null;
		} else {
			V val = lruCache.get(key);
			if (DEBUG) {
				logger.debug("External Cache - the data is not expired.");
			}
			return val;
		}
	}

	@Override
	public int size(int partId) {
		// The count includes expired entries that no lookup has removed yet.
		return lruCache.size();
	}

}
