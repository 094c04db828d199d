/*
 * Placeholder class meaning no type was given; it cannot be instantiated.
 */
package com.alrivo.anno;

public final class NotSet {

	private NotSet() {
	}
}
