/*
 * Mutable holder of three values with field-wise equality, a matching hash and a toString such as
 * (1, a, null).
 */
package com.alrivo.analytics.utilities.tuples;

import java.util.Objects;

public class Triple<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Subclasses pass this check; type arguments are not checked.
		if (!(o instanceof Triple))
			return false;
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
			&& Objects.equals(third, other.third);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal triples hash alike.
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
