/*
 * Keeps its own copy of the allowed values. Each value it creates starts at the first entry, can
 * be redrawn uniformly from that copy, and mixes by picking the mutant, one of the two others, or
 * a random entry.
 */
package com.alrivo.analytics.genetic.parameters;

import com.alrivo.analytics.genetic.GeneticAlgorithm;

import java.util.Arrays;
import java.util.Random;

/**
 * A parameter representing any (discrete) list of objects, typically Strings
 */
public class CategoricalParameter<V> extends Parameter<V> {
	public class CategoricalValue extends Value {
		CategoricalValue(V value) {
			super(value);
		}
		@Override
		public final void mix(V mutant, V first, V second) {
			// p is uniform in [0,2). Above the weight it takes the mutant, and lower bands of
			// width weight/3 take first, then second, then a random entry. With weight 0.9 the
			// odds are 0.55, 0.15, 0.15 and 0.15.
			double p = 2.0*Math.random();
			if (p > GeneticAlgorithm.differentialWeight)
				value = mutant;
			else if (p > 2.0*GeneticAlgorithm.differentialWeight/3.0)
				value = first;
			else if (p > GeneticAlgorithm.differentialWeight/3.0)
				value = second;
			else {
				int k = (int) (Math.random()*sampleSpace.length);
				value = sampleSpace[k];
			}
		}
		@Override
		public void randomize(Random gen) {
			int k = gen.nextInt(sampleSpace.length);
			value = sampleSpace[k];
		}
		@Override
		public double getDouble() {
			// Strings score by length and any other type scores 0.
			if (value instanceof String)
				return ((String)value).length();
			else
				return 0;
		}
	}
	@SafeVarargs
	public CategoricalParameter(V ... sampleSpace) {
		this.sampleSpace = Arrays.copyOf(sampleSpace, sampleSpace.length);
	}
	final V[] sampleSpace;

	@Override
	public CategoricalValue create() {
		// An empty sample space makes this index throw.
		return new CategoricalValue(sampleSpace[0]);
	}
}
