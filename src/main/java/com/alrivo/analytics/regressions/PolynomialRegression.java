/*
 * Fits y as a polynomial in a single x by expanding x into its powers and feeding each row to the
 * inherited least-squares solver. The degree given to the first incAggValue call fixes the model;
 * later calls and every decAggValue call do not use their degree argument.
 */
package com.alrivo.analytics.regressions;

public class PolynomialRegression extends RegressionObject {
	private boolean isInitialized = false;
	public PolynomialRegression() { isInitialized = false; }
	
	@Override
	public void initialize(int degree) {
		isInitialized = true;
		// A polynomial of degree d has d+1 coefficients, one for each power from x^d down to x^0.
		super.initialize(degree+1);
		solver.result = new PolynomialRegressionPredictor(numPredictors);
	}
	
	public static class PolynomialRegressionPredictor extends LeastSquaresPredictor {
		PolynomialRegressionPredictor(int numPredictors) { super(numPredictors, 1); }
		@Override public void computePredictors(double[] predictorArray, Object... xArgs) {
			double xArgDouble = LeastSquares.convert(xArgs[0]);
			final int limit = numPredictors-1;
			// Powers are built leftwards from the constant slot, so the highest power lands first;
			// e.g. degree 2 and x = 3 give [9, 3, 1].
			predictorArray[limit] = 1;
			for (int ind = limit; ind > 0; --ind)
				predictorArray[ind-1] = predictorArray[ind]*xArgDouble;
		}
	}
	
	//AggIncrement(degree, y, x)
	public void incAggValue(int degree, Object yArg, Object xArg) {
		if (! isInitialized) initialize(degree);
		double[] xVals = getPredictors(xArg);
		double yVal = LeastSquares.convert(yArg);
		solver.addData(xVals, yVal);
	}
	public void decAggValue(int degree, Object yArg, Object xArg) {
		double[] xVals = getPredictors(xArg);
		double yVal = LeastSquares.convert(yArg);
		solver.removeData(xVals, yVal);
	}
}
