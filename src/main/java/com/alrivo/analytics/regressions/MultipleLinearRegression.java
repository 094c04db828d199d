/*
 * Fits y against n explanatory values by turning each row into a predictor array that is added to,
 * or removed from, the inherited least-squares solver. The first incAggValue call sets n from its
 * count of x arguments, and the predictor copies each argument into its own slot with no constant
 * term.
 */
package com.alrivo.analytics.regressions;

public class MultipleLinearRegression extends RegressionObject {
	private boolean isInitialized = false;
	public MultipleLinearRegression() { isInitialized = false; }
	
	@Override
	public void initialize(int numPredictors) {
		isInitialized = true;
		super.initialize(numPredictors);
		solver.result = new MultipleLinearRegressionPredictor(numPredictors);
	}
	
	public static class MultipleLinearRegressionPredictor extends LeastSquaresPredictor {
		MultipleLinearRegressionPredictor(int numPredictors) { super(numPredictors, numPredictors); }
		@Override public void computePredictors(double[] predictorArray, Object... xArgs) {
			for (int ind = 0; ind < numPredictors; ind++)
				predictorArray[ind] = LeastSquares.convert(xArgs[ind]);
		}
	}
	
	//AggIncrement(y, x_1, x_2, ..., x_n)
	public void incAggValue(Object yArg, Object... xArgs) {
		// Later rows are expected to carry the same number of x values as the first one.
		if (! isInitialized) initialize(xArgs.length);
		double[] xVals = getPredictors(xArgs);
		double yVal = LeastSquares.convert(yArg);
		solver.addData(xVals, yVal);
	}
	public void decAggValue(Object yArg, Object... xArgs) {
		double[] xVals = getPredictors(xArgs);
		double yVal = LeastSquares.convert(yArg);
		solver.removeData(xVals, yVal);
	}
}
