/*
 * Fits a polynomial in one variable by expanding each x into its powers, from the highest degree
 * down to a constant 1, and feeding that row to the inherited solver. Degree and numFixedPoints
 * are read only by the first incAggValue, which builds the model.
 */
package com.alrivo.analytics.regressions;

public class ConstrainedPolynomialRegression extends RegressionObject {
  private boolean isInitialized = false;

  public ConstrainedPolynomialRegression() {
    isInitialized = false;
  }

  @Override
  public void initialize(int degree, int numFixedPoints) {
    isInitialized = true;
    // A degree-d polynomial has d + 1 coefficients, so degree 2 gives 3 columns.
    super.initialize(degree + 1, numFixedPoints);
    solver.result = new PolynomialRegressionPredictor(this.numPredictors);
  }

  public void incAggValue(int numFixedPoints, int degree, Object yArg, Object xArg) {
    if (!isInitialized) {
      initialize(degree, numFixedPoints);
    }
    double[] xVals = getPredictors(xArg);
    double yVal = LeastSquares.convert(yArg);
    solver.addData(xVals, yVal);
  }

  public void decAggValue(int numFixedPoints, int degree, Object yArg, Object xArg) {
    double [] xVals = getPredictors(xArg);
    double yVal = LeastSquares.convert(yArg);
    solver.removeData(xVals, yVal);
  }

  public static class PolynomialRegressionPredictor extends LeastSquaresPredictor {
    PolynomialRegressionPredictor(int numPredictors) {
      super(numPredictors, 1);
    }

    @Override
    public void computePredictors(double[] predictorArray, Object... xArgs) {
      double xArgDouble = LeastSquares.convert(xArgs[0]);
      final int limit = numPredictors -1;
      // Fills from the constant end toward index 0: for degree 2 and x = 3 the array becomes [9,
      // 3, 1], so coefficients run from the highest power down to the constant.
      predictorArray[limit] = 1.;
      for(int ind=limit; ind>0; ind--){
        predictorArray[ind - 1] = predictorArray[ind]*xArgDouble;
      }
    }

  }
}
