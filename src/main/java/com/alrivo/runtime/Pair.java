/*
 * Runtime-package pair; the no-argument constructor leaves both values null.
 */
package com.alrivo.runtime;

public class Pair<A, B> extends com.alrivo.analytics.utilities.tuples.Pair<A, B> {

	public Pair() {
		super(null, null);
	}

	public Pair(A first, B second) {
		super(first, second);
	}
}
