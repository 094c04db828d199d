/*
 * Common type for product keys, each yielding the Key it encodes.
 */
package com.alrivo.license;

public interface ProductKey {
	Key key();
}
