/*
 * A double with an attached value, ordered by the double only; equal doubles compare as 0.
 */
package com.alrivo.analytics.utilities.tuples;

public class DoublePair<T> implements Comparable<DoublePair<T>> {
	public double first;
	public T second;

	public DoublePair(double first, T second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int compareTo(DoublePair<T> other) {
		return Double.compare(first, other.first);
	}
}
