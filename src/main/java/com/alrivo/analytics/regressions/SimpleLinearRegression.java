/*
 * Fits y against a single x by mapping each row to a two-slot predictor array and adding it to, or
 * removing it from, the inherited least-squares solver. Unlike the other regressions, it sets up
 * the solver eagerly in its constructor.
 */
package com.alrivo.analytics.regressions;

public class SimpleLinearRegression extends RegressionObject {
	public SimpleLinearRegression() {
		super.initialize(2);
		solver.result = new SimpleLinearRegressionPredictor();
	}
	
	public static class SimpleLinearRegressionPredictor extends LeastSquaresPredictor {
		SimpleLinearRegressionPredictor() { super(2, 1); }
		@Override public void computePredictors(double[] predictorArray, Object... xArgs) {
			final double xVal = LeastSquares.convert(xArgs[0]);
			predictorArray[0] = xVal;
			// The constant 1 column is the intercept term; e.g. x = 4 gives [4, 1].
			predictorArray[1] = 1;
		}
	}
	
	//AggIncrement(y, x)
	public void incAggValue(Object yArg, Object xArg) {
		double[] xVals = getPredictors(xArg);
		double yVal = LeastSquares.convert(yArg);
		solver.addData(xVals, yVal);
	}
	public void decAggValue(Object yArg, Object xArg) {
		double[] xVals = getPredictors(xArg);
		double yVal = LeastSquares.convert(yArg);
		solver.removeData(xVals, yVal);
	}
}
