/*
 * Orders comparable values by their own compareTo, smallest first.
 */
package com.alrivo.analytics.utilities.comparators;

import java.util.Comparator;

public class NaturalComparator<T extends Comparable<? super T>> implements Comparator<T> {
	@Override
	public int compare(T a, T b) {
		return a.compareTo(b);
	}
}
