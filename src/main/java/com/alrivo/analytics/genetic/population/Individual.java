package com.alrivo.analytics.genetic.population;

import com.alrivo.analytics.genetic.parameters.Parameter;
import com.alrivo.analytics.genetic.scoring.Scorer;

import java.util.Arrays;
import java.util.Random;

/**
 * An individual in a population. The algorithm <i>maximizes</i> score. Responsible for mixing and randomizing values.
 */
public class Individual {

	/**
	 * Creates and initializes an unscored individual
	 * @param parameters The parameters whose values characterize this individual
	 */
	public Individual(Parameter<?>[] parameters) {
		initialize(parameters);
	}
	/**
	 * Creates and scores an individual from the initial value set of the parameters
	 * @param scorer The scoring function to score this individual
	 * @param parameters The parameters whose values characterize this individual
	 * @throws Exception If scoring fails
	 */
	public Individual(Scorer scorer, Parameter<?>[] parameters) throws Exception {
		// Scores the values exactly as create left them, without randomizing.
		this(parameters);
		scorer.score(this);
	}
	/**
	 * Creates and scores an individual from a random value set
	 * @param scorer The scoring function to score this individual
	 * @param parameters The parameters whose values characterize this individual
	 * @param gen The random number generator to use
	 * @throws Exception If scoring fails
	 */
	public Individual(Scorer scorer, Parameter<?>[] parameters, Random gen) throws Exception {
		this(parameters);
		// Randomizing also scores, so this individual is fully scored on return.
		randomize(scorer, gen);
	}

	/**
	 * Randomizes this individuals parameters and scores the individual with the provided scorer
	 * @param scorer The scoring function to score this individual
	 * @param gen The random number generator to use
	 * @throws Exception If scoring fails
	 */
	public void randomize(Scorer scorer, Random gen) throws Exception {
		// All values are replaced before scoring so the scorer sees one consistent value set.
		for (Parameter<?>.Value value: values)
			value.randomize(gen);
		scorer.score(this);
	}

	/**
	 * Creates a value for each of the provided parameters
	 */
	private void initialize(Parameter<?>[] parameters) {
		// One value per parameter, in the same order, so values[i] always belongs to
		// parameters[i].
		values = new Parameter.Value[parameters.length];
		for (int param = 0; param < parameters.length; param++)
			values[param] = parameters[param].create();
	}

	/**
	 * Returns a string representing the parameter data of this individual
	 */
	@Override
	public String toString() {
		return Arrays.toString(values);
	}

	/** The parameter values that characterize this individual and the scoring method */
	public Parameter<?>.Value[] values;
	/** The score of this individual. The algorithm maximizes the score, and is assumed invalid until set */
	public double score = Double.NEGATIVE_INFINITY;
}
