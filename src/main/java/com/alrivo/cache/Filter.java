/*
 * Declares a serializable test that accepts or rejects a cached key and value.
 */
package com.alrivo.cache;

import java.io.Serializable;

public interface Filter<K, V>
		extends
			Serializable {
	public boolean matches(K key, V value);
}
