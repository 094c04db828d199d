package com.alrivo.cache;

import javax.cache.Cache;

/**
 * A cache of the platform's JCache provider, which also counts its lookups.
 */
public interface ICache<K, V> extends Cache<K, V> {

	/**
	 * Returns the live counters, which change as lookups happen.
	 */
	CacheStats getStats();
}
