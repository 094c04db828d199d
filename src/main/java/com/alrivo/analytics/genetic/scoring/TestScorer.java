package com.alrivo.analytics.genetic.scoring;

import com.alrivo.analytics.genetic.parameters.Parameter;
import com.alrivo.analytics.genetic.population.Individual;

/**
 * Scores a value set by summing its components, which are converted to doubles. (Only useful for testing purposes)
 */
public class TestScorer implements Scorer {
	@Override
	public void score(Individual agent) {
		// Reset first because score accumulates and would otherwise add to a previous result or to
		// negative infinity.
		agent.score = 0.;
		for (Parameter<?>.Value value : agent.values)
			agent.score += value.getDouble();
	}
}
