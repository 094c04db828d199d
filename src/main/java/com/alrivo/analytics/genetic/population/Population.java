package com.alrivo.analytics.genetic.population;

import com.alrivo.analytics.genetic.parameters.Parameter;
import com.alrivo.analytics.genetic.scoring.Scorer;
import com.alrivo.analytics.utilities.Functions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class Population implements Iterable<Individual> {
	/**
	 * Generates a fully scored&initialized random population of the given size from the provided scorer
	 * @param scorer The scoring function to score each individual
	 * @param parameters The parameters being tuned
	 * @param size The number of members in the population
	 *
	 */
	public Population(Scorer scorer, Parameter<?>[] parameters, int size) throws Exception {
		// Clones only the array; the parameter objects are shared with the caller.
		this.parameters = parameters.clone();
		// Each member is scored here, so building a population costs size scorer calls and any
		// scoring exception aborts construction.
		generatePopulation(scorer, size);
	}

	/**
	 * Returns a referenceable list containing the individuals in this population
	 */
	public ArrayList<Individual> asList() {
		// Returns the live list; changes made through it change this population.
		return individuals;
	}
	/**
	 * Returns the number of individuals in this population
	 */
	public int size() {
		return individuals.size();
	}
	/**
	 * Returns the individual stored at the provided index
	 */
	public Individual get(int index) {
		return individuals.get(index);
	}
	/**
	 * Replaces the slot in place; the population size never changes here.
	 */
	public void set(int index, Individual agent) {
		individuals.set(index, agent);
	}
	@Override
	public Iterator<Individual> iterator() {
		return individuals.iterator();
	}

	private void generatePopulation(Scorer scorer, int size) throws Exception {
		// A new unseeded generator each time, so populations cannot be reproduced.
		Random gen = new Random();
		for (int index = 0; index < size; index++)
			individuals.add(new Individual(scorer, parameters, gen));
	}

	//An ArrayList that contains all the individuals of this population
	ArrayList<Individual> individuals = new ArrayList<>();
	@Override
	public String toString() {
		return Functions.listToString("{", "}", ", ", individuals);
	}

	/** The parameters this class contains */
	final Parameter<?>[] parameters;
}
