package com.alrivo.cache;

import java.util.Map;
import java.util.Set;

/**
 * Key/value store behind a cache, split into a fixed number of partitions; every access names the
 * partition it addresses.
 */
public abstract class CacheStorage<K, V> {

	private final String cacheName;
	private final int numPartitions;

	/**
	 * clear and cacheSize take no partition, so they act on the whole store. size counts one
	 * partition.
	 */
	protected CacheStorage(String cacheName, int numPartitions) {
		this.cacheName = cacheName;
		this.numPartitions = numPartitions;
	}

	public abstract V get(int partition, K key);

	public abstract Set<K> getKeys(int partition);

	public abstract Map<K, V> getAll(int partition);

	public abstract void putAll(int partition, Map<K, V> values);

	public abstract void put(int partition, K key, V value);

	public abstract boolean containsKey(int partition, K key);

	public abstract boolean remove(int partition, K key);

	public abstract boolean remove(int partition, K key, V value);

	public abstract void clear();

	public abstract int cacheSize();

	public abstract int size(int partition);
}
