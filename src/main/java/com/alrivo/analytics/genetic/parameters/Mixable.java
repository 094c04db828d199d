/*
 * Implemented by values that set themselves from a mutant and two other values.
 */
package com.alrivo.analytics.genetic.parameters;

interface Mixable<V> {
	void mix(V mutant, V first, V second);
}
