/*
 * Integer parameter whose values mix by a truncated differential step, are clamped to the bounds,
 * and randomize uniformly over the inclusive range.
 */
package com.alrivo.analytics.genetic.parameters;

import com.alrivo.analytics.genetic.GeneticAlgorithm;

import java.util.Random;

/**
 * Discrete integral parameters, bounded on two sides
 */
public class DiscreteParameter extends RangedParameter<Integer> {
	public class DiscreteValue extends RangedValue {
		DiscreteValue(Integer value) {
			super(value);
		}
		@Override
		public void mix(Integer mutant, Integer first, Integer second) {
			// intValue truncates toward zero: with weight 0.5, first 7 and second 2 the step is
			// 2.5, which becomes 2.
			Double difference = GeneticAlgorithm.differentialWeight*(first-second);
			value = mutant+difference.intValue();
			restrict();
		}
		@Override
		public void randomize(Random gen) {
			value = lowerBound;
			value += gen.nextInt(width);
		}
		@Override
		public double getDouble() {
			return value.doubleValue();
		}
	}
	public DiscreteParameter(Integer lowerBound, Integer upperBound) {
		super(lowerBound, upperBound);
		// Counts both bounds, so nextInt(width) plus lowerBound covers 3..5 as width 3.
		width = upperBound-lowerBound+1;
	}
	final Integer width;

	@Override
	public DiscreteValue create() {
		return new DiscreteValue(0);
	}
}
