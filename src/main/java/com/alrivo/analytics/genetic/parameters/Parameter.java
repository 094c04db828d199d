package com.alrivo.analytics.genetic.parameters;

import java.util.Random;

/**
 * Metadata about a parameter to be presented to the algorithm, and common methods
 * IMPORTANT: Override mix and randomize or aliasing may occur
 */
public abstract class Parameter<V> {
	/**
	 * A value of type V, stored along with the algorithms for manipulating it, such as combination and randomization
	 */
	public abstract class Value implements Mixable<V> {
		public V value;

		public Value(V value) {
			this.value = value;
		}
		/**
		 * The casts are unchecked, so donors from a different parameter type fail only when the
		 * typed mix uses them.
		 */
		public void mix(Parameter<?>.Value mutant, Parameter<?>.Value first, Parameter<?>.Value second) {
			this.mix((V) mutant.value, (V) first.value, (V) second.value);
		}
		/**
		 * Randomizes the value
		 * @param gen The random number generator to use
		 */
		public abstract void randomize(Random gen);

		@Override
		public String toString() {
			// Throws if value is null.
			return value.toString();
		}
		/**
		 * Casts this value to a double. This is implementation dependent, and its output does not necessarily make sense
		 */
		public double getDouble() {
			// Only valid when V is Double; subclasses with other value types override it.
			return ((Double) value).doubleValue();
		}
	}

	/** Instantiates a Value without actually modifying it.
	 * @return A reference to an object representing the value of this parameter with metadata about how to mix and randomize it
	 */
	public abstract Value create();
}
