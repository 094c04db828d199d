/*
 * Fits y = a·x + b with two columns. The model is sized eagerly in the constructor with one fixed
 * point, so the increment and decrement methods take only the y and x values.
 */
package com.alrivo.analytics.regressions;

public class ConstrainedSimpleLinearRegression extends RegressionObject {
  public ConstrainedSimpleLinearRegression(){
    super.initialize(2, 1);
    solver.result = new ConstrainedSimpleLinearRegressionPredictor();
  }

  public void incAggValue(Object yArg, Object xArg) {
    double [] xVals = getPredictors(xArg);
    double yVal = LeastSquares.convert(yArg);
    solver.addData(xVals, yVal);
  }

  public void decAggValue(Object yArg, Object xArg){
    double [] xVals = getPredictors(xArg);
    double yVal = LeastSquares.convert(yArg);
    solver.removeData(xVals, yVal);
  }

  public static class ConstrainedSimpleLinearRegressionPredictor extends LeastSquaresPredictor {
    ConstrainedSimpleLinearRegressionPredictor(){
      super(2, 1);
    }

    @Override
    public void computePredictors(double [] predictorArray, Object ... xArgs){
      double xVal = LeastSquares.convert(xArgs[0]);
      // Slope column first, constant last: x = 4 gives [4, 1].
      predictorArray[0] = xVal;
      predictorArray[1] = 1;
    }
  }
}
