package com.alrivo.runtime;

/**
 * The key of a cache entry: the one key value a cache stores and looks rows up by.
 */
public class CacheKey extends RecordKey {
	/**
	 * Fixed so serialized keys stay readable; changing it breaks reading them back.
	 */
	private static final long serialVersionUID = -2815764398416312977L;

	public CacheKey(Object key) {
		super(key);
	}
}
