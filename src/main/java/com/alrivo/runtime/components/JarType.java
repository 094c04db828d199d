package com.alrivo.runtime.components;

/**
 * The kinds of jar a user can load into the cluster: open processor modules and user-defined
 * function libraries.
 */
public enum JarType {
	/**
	 * Constants are matched by exact name; appending keeps earlier ordinals.
	 */
	OPENPROCESSOR, UDF
}
