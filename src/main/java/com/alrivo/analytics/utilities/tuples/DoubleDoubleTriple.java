/*
 * Two doubles and a value, ordered by the first double alone, so second and third never break
 * ties.
 */
package com.alrivo.analytics.utilities.tuples;

public class DoubleDoubleTriple<T> implements Comparable<DoubleDoubleTriple<T>> {
	public double first;
	public double second;
	public T third;

	public DoubleDoubleTriple(double first, double second, T third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public int compareTo(DoubleDoubleTriple<T> other) {
		return Double.compare(first, other.first);
	}
}
