/*
 * Mutable holder of two values; equals and hashCode both use both fields, and null fields are
 * allowed.
 */
package com.alrivo.analytics.utilities.tuples;

import java.util.Objects;

public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Subclasses of Pair pass this check too.
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
