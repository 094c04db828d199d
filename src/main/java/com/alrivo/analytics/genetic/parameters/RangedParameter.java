package com.alrivo.analytics.genetic.parameters;

/**
 * A parameter with ordered values that fall between bounds
 */
abstract class RangedParameter<V extends Comparable<V>> extends Parameter<V> {
	abstract class RangedValue extends Value {		
		RangedValue(V value) {
			super(value);
		}
		/**
		 * Restricts value to lie between lowerBound and upperBound
		 */
		public void restrict() {
			// Upper bound is applied first, so if lowerBound exceeds upperBound the result ends at
			// lowerBound.
			if (value.compareTo(upperBound) > 0)
				value = upperBound;
			if (value.compareTo(lowerBound) < 0)
				value = lowerBound;

		}
	}
	public RangedParameter(V lowerBound, V upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	final V lowerBound, upperBound;
}
