/*
 * Maximizes a score over a list of typed parameters by differential evolution: a Population of
 * Individuals is built from the parameters and the scorer, and each iteration proposes, for every
 * member, a candidate mixed from three other members and keeps it only if it scores higher. The
 * best individual and score seen are tracked throughout and returned by optimize. The static
 * RUN_GENETIC entry points set up a scorer and run a fresh search. The static VALUES, VALUE and
 * REGISTER methods and the exposed fields let outside code read an agent's values and report a
 * score, waking a thread waiting on evaluationMonitor.
 */
package com.alrivo.analytics.genetic;

import com.alrivo.analytics.genetic.parameters.CategoricalParameter;
import com.alrivo.analytics.genetic.parameters.DiscreteParameter;
import com.alrivo.analytics.genetic.parameters.Parameter;
import com.alrivo.analytics.genetic.parameters.RealParameter;
import com.alrivo.analytics.genetic.population.Individual;
import com.alrivo.analytics.genetic.population.Population;
import com.alrivo.analytics.genetic.scoring.RestartScorer;
import com.alrivo.analytics.genetic.scoring.Scorer;
import com.alrivo.analytics.genetic.scoring.StreamScorer;
import com.alrivo.analytics.genetic.scoring.TestScorer;
import com.alrivo.analytics.utilities.tuples.Pair;
import com.alrivo.runtime.compiler.custom.Nondeterministic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeneticAlgorithm<T extends Scorer> {
    private static final Logger logger = LogManager.getLogger(GeneticAlgorithm.class); 

    
    GeneticAlgorithm(T scorer, Parameter[] parameters, int maxIterations, int populationSize) throws Exception {
        this(scorer, parameters, maxIterations, populationSize, 0.5, 1.0);
    }
    
    /**
     * crossoverProbability is the chance that each dimension takes the mixed value;
     * differentialWeight is a static field, so the most recently constructed instance sets it for
     * all.
     */
    GeneticAlgorithm(T scorer, Parameter[] parameters, int maxIterations, 
                     int populationSize, double crossoverProbability, double differentialWeight) throws Exception {
        this.scorer = scorer;
        this.maxIterations = maxIterations;
        this.parameters = parameters.clone();
        // Each member needs three other distinct members to mix from, so with three or fewer the
        // donor selection loop in optimize could never finish.
        if (populationSize <= 3) throw new RuntimeException("Analytics library Genetic Algorithm " +
                                                            "Module: Population size has to be greater than 3.");
        population = new Population(scorer, parameters, populationSize);
        this.crossoverProbability = crossoverProbability;
        this.differentialWeight = differentialWeight;
        pickBestAgent();
    }
    
    /**
     * Strict comparison keeps the earlier agent on ties; if no score beats negative infinity,
     * bestAgent stays null.
     */
    void pickBestAgent() {
        for (Individual agent : population)
            if (agent.score > bestScore) {
                bestScore = agent.score;
                bestAgent = agent;
            }
    }
    
    public Pair<Individual, Double> optimize() throws Exception {
        Random gen = new Random();
        // Holds the three chosen population indices; -1 marks a free slot so contains never
        // matches a real index.
        ArrayList<Integer> indices = new ArrayList<Integer>(Arrays.asList(new Integer[] {-1, -1, -1}));
        Individual[] agents = new Individual[3];
       
        // Optimization
        for (int it = 0; it < maxIterations; it += 1) {
            logger.debug("Iteration {}/{}", it, maxIterations);
            for (int current = 0; current < population.size(); current += 1) {
                // Choose 3 different agents randomly from all agents
                Collections.fill(indices, -1);
                // last advances only when a candidate is accepted; the current index and already
                // chosen indices are redrawn, so the three donors are distinct and differ from
                // current.
                for (int last = 0; last < indices.size(); ) {
                    int candidate = gen.nextInt(population.size());
                    if (candidate == current || indices.contains(candidate)) continue;
                    indices.set(last, candidate);
                    agents[last++] = population.get(candidate);
                }
                Individual currentAgent = population.get(current);
                // Fresh individual whose dimensions are each either mixed from the three donors or
                // taken from the current agent.
                Individual candidateAgent = new Individual(parameters);
                // This dimension is always mixed, so the candidate differs from the current agent
                // in at least one place even when every crossover draw fails.
                int mutating = gen.nextInt(parameters.length);
                for (int dim = 0; dim < parameters.length; dim += 1) {
                    // Crossover
                    Double sample = gen.nextDouble(); 
                    if (sample < crossoverProbability || dim == mutating) {
                        // Differential Mutation
                        candidateAgent.values[dim].mix(agents[0].values[dim],
                                                       agents[1].values[dim],
                                                       agents[2].values[dim]);
                    }
                    else candidateAgent.values[dim] = currentAgent.values[dim];
                }
                scorer.score(candidateAgent);
                // Selection
                if (candidateAgent.score > bestScore) {
                    bestScore = candidateAgent.score;
                    bestAgent = candidateAgent;
                }
                // Greedy replacement: a member is replaced only by a strictly better candidate, so
                // each slot's score never decreases.
                if (candidateAgent.score > currentAgent.score)
                    population.set(current, candidateAgent);
                assert(bestScore == bestAgent.score);    
            }
        }
        return new Pair<Individual, Double>(bestAgent, bestScore);
    }
    
    
    /**
     * Demo with one parameter of each kind and the test scorer; it only constructs the algorithm
     * and does not call optimize.
     */
    public static void main (String[] args) {
        TestScorer scorer = new TestScorer();
        Parameter<?>[] params = PARAMETER_LIST(REAL_PARAMETER(3,8), DISCRETE_PARAMETER(1, 4), 
                                                    CATEGORICAL_PARAMETER("a", "bb", "ccc"));
        try {new GeneticAlgorithm<>(scorer, params, 100, 50);}
        catch (Exception e) { logger.error(e,e);}

    }
    
    /**
     * Resets the exposed agent and score so a run starts without state from an earlier one, then
     * scores through a RestartScorer for the given application with crossover 0.5 and weight 1.0.
     */
    public static Pair<Individual, Double> RUN_GENETIC(String username, String password, String application,
                                                       int maxIterations, int populationSize, Parameter<?> ...params)
                                                       throws Exception {
        exposedAgent = null;
        exposedScore = Double.NEGATIVE_INFINITY;
        RestartScorer scorer = new RestartScorer(username, password, application);
        GeneticAlgorithm<RestartScorer> ga = new GeneticAlgorithm<RestartScorer>(scorer, params,
                                                                                 maxIterations, populationSize);
        return ga.optimize();
    }
    
    /**
     * Same flow as the overload above, scoring through a StreamScorer bound to the namespace and
     * stream.
     */
    public static Pair<Individual, Double> RUN_GENETIC(String username, String password, String namespace,
                                                       String stream, int maxIterations, int populationSize,
                                                       Parameter<?> ...params) throws Exception {
        exposedAgent = null;
        exposedScore = Double.NEGATIVE_INFINITY;
        StreamScorer scorer = new StreamScorer(username, password, namespace, stream);
        GeneticAlgorithm<StreamScorer>ga = new GeneticAlgorithm<StreamScorer>(scorer, params, 
                                                                              maxIterations, populationSize);
        return ga.optimize();
    }

    @Nondeterministic
    public static Object[] VALUES() {
        return exposedAgent.values;
    }
    
    @Nondeterministic
    public static Object VALUE(int index) {
        return exposedAgent.values[index].value;
    }
    
    @Nondeterministic
    public static boolean REGISTER(double newScore) {
        exposedScore = newScore;
        synchronized(evaluationMonitor) {
            evaluationMonitor.set(true);
            evaluationMonitor.notify();
        }
        return true;
    }
    
    public static Parameter<?>[] PARAMETER_LIST(Parameter ...params) {
        return params;
    }
    
    public static RealParameter REAL_PARAMETER(double lowerBound, double upperBound) {
        return new RealParameter(lowerBound, upperBound);
    }
    
    public static DiscreteParameter DISCRETE_PARAMETER(int lowerBound, int upperBound) {
        return new DiscreteParameter(lowerBound, upperBound);
    }
    
    @SafeVarargs
    public static <V> CategoricalParameter<V> CATEGORICAL_PARAMETER(V ...categories) {
        return new CategoricalParameter<V>(categories);
    }
    
    /**
     * Shared across all instances and threads, carrying the agent under evaluation and its
     * reported score between the search and callers of VALUES, VALUE and REGISTER.
     */
    public static Individual exposedAgent = null; 
    public static double exposedScore = Double.NEGATIVE_INFINITY;
    /**
     * Serves as both lock object and flag; REGISTER sets it true when a new score arrives.
     */
    public static final AtomicBoolean evaluationMonitor = new AtomicBoolean(false);
    
    
    T scorer;
    final Parameter<?> [] parameters;
    int maxIterations;
    double crossoverProbability;
    public static double differentialWeight;
    Population population;
    /**
     * Starts at negative infinity so any finite score replaces it.
     */
    double bestScore = Double.NEGATIVE_INFINITY;
    Individual bestAgent = null;
    
    
}
