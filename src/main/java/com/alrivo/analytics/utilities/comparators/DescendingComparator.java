/*
 * Orders comparable values largest first by swapping the compareTo operands.
 */
package com.alrivo.analytics.utilities.comparators;

import java.util.Comparator;

public class DescendingComparator<T extends Comparable<? super T>> implements Comparator<T> {
	@Override
	public int compare(T a, T b) {
		return b.compareTo(a);
	}
}
