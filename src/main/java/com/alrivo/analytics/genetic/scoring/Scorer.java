package com.alrivo.analytics.genetic.scoring;

import com.alrivo.analytics.genetic.population.Individual;

/**
 * Assigns a numerical score to an individual, by updating its score value. The genetic algorithm maximizes its score value
 */
public interface Scorer {
	/**
	 * Applies the scoring function to the individual
	 * @throws Exception If scoring fails
	 */
	void score(Individual agent) throws Exception;
}
