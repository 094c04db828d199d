/*
 * Holds a named cache's records in a concurrent map in this process and serves the JCache
 * operations from it. CacheManager creates it, and start and stop only flip the running flag.
 * close clears the records and calls back the manager's removeCache. Record operations check only
 * the closed flag, so they also work before start and after stop. Only get and getAll count hits
 * and misses in CacheStats.
 */
package com.alrivo.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.configuration.CompleteConfiguration;
import javax.cache.configuration.Configuration;
import javax.cache.integration.CompletionListener;
import javax.cache.processor.EntryProcessor;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.EntryProcessorResult;
import javax.cache.processor.MutableEntry;

/**
 * A cache of the platform's provider, holding its records in this node. It runs between the
 * manager's startCache and its stop or close; records may be put before it runs.
 */
public class CacheAccessor<K, V> implements ICache<K, V> {

	private final String name;
	private final CacheManager manager;
	private final Configuration<K, V> configuration;
	/**
	 * As a ConcurrentHashMap, it throws NullPointerException on a null key or value, so no record
	 * can ever hold null.
	 */
	private final Map<K, V> records = new ConcurrentHashMap<K, V>();
	private final CacheStats stats = new CacheStats();
	/**
	 * Both flags are volatile, so start, stop and close made on one thread are seen by all others
	 * without locking; isRunning needs running set and closed unset.
	 */
	private volatile boolean running;
	private volatile boolean closed;

	CacheAccessor(String name, CacheManager manager, Configuration<K, V> configuration) {
		this.name = name;
		this.manager = manager;
		this.configuration = configuration;
	}

	void start() {
		running = true;
	}

	void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running && !closed;
	}

	@Override
	public CacheStats getStats() {
		return stats;
	}

	/**
	 * Only closed is checked, not running, so a cache that was never started or was stopped still
	 * reads and writes its records.
	 */
	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Cache " + name + " is closed");
		}
	}

	@Override
	public V get(K key) {
		checkOpen();
		V v = records.get(key);
		// A null result can only mean no record, because the map holds no nulls; such a lookup
		// counts as a miss.
		if (v == null) {
			stats.incrementMisses();
		} else {
			stats.incrementHits();
		}
		return v;
	}

	@Override
	public Map<K, V> getAll(Set<? extends K> keys) {
		Map<K, V> result = new HashMap<K, V>();
		// Each key goes through get, so it counts as a hit or a miss, and absent keys are left out
		// of the result. With an empty key set, nothing is checked and an empty map is returned
		// even on a closed cache.
		for (K k : keys) {
			V v = get(k);
			if (v != null) {
				result.put(k, v);
			}
		}
		return result;
	}

	@Override
	public boolean containsKey(K key) {
		checkOpen();
		return records.containsKey(key);
	}

	@Override
	public void loadAll(Set<? extends K> keys, boolean replaceExistingValues, CompletionListener completionListener) {
		checkOpen();
		// No loader backs this cache: nothing is loaded, and the listener is told of completion at
		// once.
		if (completionListener != null) {
			completionListener.onCompletion();
		}
	}

	@Override
	public void put(K key, V value) {
		checkOpen();
		records.put(key, value);
	}

	@Override
	public V getAndPut(K key, V value) {
		checkOpen();
		// Map.put returns the previous value, or null when there was none, which is what getAndPut
		// returns.
		return records.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		checkOpen();
		records.putAll(map);
	}

	@Override
	public boolean putIfAbsent(K key, V value) {
		checkOpen();
		// ConcurrentHashMap.putIfAbsent returns null only when it inserted, so the result is true
		// just for a new key.
		return records.putIfAbsent(key, value) == null;
	}

	@Override
	public boolean remove(K key) {
		checkOpen();
		return records.remove(key) != null;
	}

	@Override
	public boolean remove(K key, V oldValue) {
		checkOpen();
		// Removes only while the current value equals oldValue, checked and done atomically by the
		// map.
		return records.remove(key, oldValue);
	}

	@Override
	public V getAndRemove(K key) {
		checkOpen();
		return records.remove(key);
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		checkOpen();
		return records.replace(key, oldValue, newValue);
	}

	@Override
	public boolean replace(K key, V value) {
		checkOpen();
		// Only an existing key is replaced; for an absent key nothing is added and the result is
		// false.
		return records.replace(key, value) != null;
	}

	@Override
	public V getAndReplace(K key, V value) {
		checkOpen();
		return records.replace(key, value);
	}

	@Override
	public void removeAll(Set<? extends K> keys) {
		checkOpen();
		// Keys are removed one at a time, so another thread may see part of the set already gone.
		for (K k : keys) {
			records.remove(k);
		}
	}

	@Override
	public void removeAll() {
		clear();
	}

	@Override
	public void clear() {
		checkOpen();
		records.clear();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <C extends Configuration<K, V>> C getConfiguration(Class<C> clazz) {
		if (clazz.isInstance(configuration)) {
			return clazz.cast(configuration);
		}
		if (clazz.isAssignableFrom(CompleteConfiguration.class) && configuration instanceof CompleteConfiguration) {
			return (C) configuration;
		}
		// A configuration of any other type is refused. For example, a cache made with a plain
		// MutableConfiguration throws here when asked for a CacheConfiguration.
		throw new IllegalArgumentException("Cache " + name + " has no configuration of " + clazz.getName());
	}

	@Override
	public <T> T invoke(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments)
			throws EntryProcessorException {
		checkOpen();
		// The entry reads and writes the live map directly, so a processor's setValue or remove
		// takes effect at once and stays even if the processor throws afterwards.
		Entry entry = new Entry(key);
		try {
			return entryProcessor.process(entry, arguments);
		} catch (EntryProcessorException e) {
			throw e;
		} catch (Exception e) {
			throw new EntryProcessorException(e);
		}
	}

	@Override
	public <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys, EntryProcessor<K, V, T> entryProcessor,
			Object... arguments) {
		// A key whose processor returns null gets no result entry. A failing key maps to a result
		// whose get rethrows, so one failure does not stop the remaining keys.
		Map<K, EntryProcessorResult<T>> results = new HashMap<K, EntryProcessorResult<T>>();
		for (K k : keys) {
			try {
				final T r = invoke(k, entryProcessor, arguments);
				if (r != null) {
					results.put(k, () -> r);
				}
			} catch (EntryProcessorException e) {
				results.put(k, () -> {
					throw e;
				});
			}
		}
		return results;
	}

	/**
	 * A view of one key bound to this cache's map. It neither checks closed nor updates the stats,
	 * so reads through it count as neither hits nor misses.
	 */
	private final class Entry implements MutableEntry<K, V> {
		private final K key;

		Entry(K key) {
			this.key = key;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return records.get(key);
		}

		@Override
		public <T> T unwrap(Class<T> clazz) {
			throw new IllegalArgumentException("Cannot unwrap an entry to " + clazz.getName());
		}

		@Override
		public boolean exists() {
			return records.containsKey(key);
		}

		@Override
		public void remove() {
			records.remove(key);
		}

		@Override
		public void setValue(V value) {
			records.put(key, value);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CacheManager getCacheManager() {
		return manager;
	}

	/**
	 * Stops the cache, drops its records and takes it off its manager.
	 */
	@Override
	public void close() {
		// A second close returns early, so a repeated call does not clear or unregister again.
		if (closed) {
			return;
		}
		running = false;
		// closed is set before the records are dropped, so an operation that starts after this
		// point throws IllegalStateException rather than finding an empty cache.
		closed = true;
		records.clear();
		// Passing this lets the manager drop the name only while it still maps to this accessor.
		manager.removeCache(name, this);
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
		throw new IllegalArgumentException("Cache " + name + " cannot be unwrapped to " + clazz.getName());
	}

	@Override
	public void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
		// Entry listeners are never registered; both registration and deregistration always throw.
		throw new UnsupportedOperationException("Cache " + name + " sends no entry events");
	}

	@Override
	public void deregisterCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
		throw new UnsupportedOperationException("Cache " + name + " sends no entry events");
	}

	@Override
	public Iterator<javax.cache.Cache.Entry<K, V>> iterator() {
		checkOpen();
		// The pairs are copied into a list first, so the iterator is a snapshot: changes made to
		// the cache later are not seen through it.
		List<javax.cache.Cache.Entry<K, V>> entries = new ArrayList<javax.cache.Cache.Entry<K, V>>();
		for (Map.Entry<K, V> e : records.entrySet()) {
			final K k = e.getKey();
			final V v = e.getValue();
			entries.add(new javax.cache.Cache.Entry<K, V>() {
				@Override
				public K getKey() {
					return k;
				}

				@Override
				public V getValue() {
					return v;
				}

				@Override
				public <T> T unwrap(Class<T> clazz) {
					throw new IllegalArgumentException("Cannot unwrap an entry to " + clazz.getName());
				}
			});
		}
		return entries.iterator();
	}
}
