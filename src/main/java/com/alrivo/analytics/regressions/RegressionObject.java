/*
 * Holds the least-squares solver and a reusable predictor array that the regression subclasses
 * share. initialize must run before any data is added, because it creates both of them and the
 * subclasses install their predictor into the solver only after it.
 */
package com.alrivo.analytics.regressions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A generic class for doing basic aggregation tasks, primarily required in implementing
 *  basic Aggregation functions (doubly so for user-defined aggregates).
 */
public abstract class RegressionObject {
	private static final Logger logger = LogManager.getLogger(RegressionObject.class);
	int numPredictors;
	LeastSquaresSolver solver;
	double[] predictorsScratchPad;

	public void initialize(int numPredictors, int numFixedPoints) {
		this.numPredictors = numPredictors;
		solver = new LeastSquaresSolver(numPredictors, 2*numPredictors, numFixedPoints);
		predictorsScratchPad = new double[numPredictors];
	}
	public void initialize(int numPredictors) { initialize(numPredictors, 0); }
	
	public LeastSquaresPredictor getAggValue() { 
		try {
			// Hands out a clone of the solver's predictor; if cloning throws, the error is logged
			// and null is returned.
			return solver.result.clone();
		} catch (Exception t) {
			logger.error("Error in cloning a LeastSquaresPredictor object.", t);
			return null;
		}
	}
	
	public double[] getPredictors(Object... xArgs) {
		// Every call refills and returns the same array, so a caller must finish with it before
		// the next call.
		solver.result.computePredictors(predictorsScratchPad, xArgs);
		return predictorsScratchPad;
	}
}
