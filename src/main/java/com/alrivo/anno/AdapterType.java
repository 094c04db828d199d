/*
 * Kinds of adapter that a PropertyTemplate declares through its type element.
 */
package com.alrivo.anno;

public enum AdapterType {
	source, target, parser, formatter, process, cache, internal, vault, notset
}
