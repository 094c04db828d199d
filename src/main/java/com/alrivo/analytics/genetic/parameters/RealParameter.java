/*
 * Real parameter whose values mix by a differential step clamped to the bounds.
 */
package com.alrivo.analytics.genetic.parameters;

import com.alrivo.analytics.genetic.GeneticAlgorithm;

import java.util.Random;

/**
 * Real ranged values
 */
public class RealParameter extends RangedParameter<Double> {
	public class RealValue extends RangedValue {	
		RealValue(Double value) {
			super(value);
		}
		@Override
		public void mix(Double mutant, Double first, Double second) {
			// For example, 1.0+0.5*(4.0-2.0) gives 2.0 before clamping.
			value = mutant + GeneticAlgorithm.differentialWeight*(first-second);
			restrict();
		}
		@Override
		public void randomize(Random gen) {
			value = lowerBound;
			// nextDouble lies in [0,1), so the result falls in [lowerBound, upperBound).
			value += gen.nextDouble()*width;
		}
	}
	public RealParameter(Double lowerBound, Double upperBound) {
		super(lowerBound, upperBound);
		width = upperBound-lowerBound;
	}
	final Double width;

	@Override
	public RealValue create() {
		return new RealValue(0.);
	}
}
