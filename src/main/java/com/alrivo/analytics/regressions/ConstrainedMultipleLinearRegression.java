/*
 * Fits a linear model with one coefficient per argument and no added constant column, keeping its
 * rows in the solver inherited from RegressionObject. The first incAggValue sizes the model from
 * its argument count and numFixedPoints, and every call then adds or removes a single row.
 */
package com.alrivo.analytics.regressions;

public class ConstrainedMultipleLinearRegression extends RegressionObject {
  private boolean isInitialized = false;

  public ConstrainedMultipleLinearRegression(){
    isInitialized = false;
  }

  @Override
  public void initialize(int numPredictors, int numFixedPoints) {
    isInitialized = true;
    super.initialize(numPredictors, numFixedPoints);
    // numArguments equals numPredictors here, so PREDICT needs exactly one value per coefficient.
    solver.result = new MultipleLinearRegressionPredictor(numPredictors);
  }

  public void incAggValue(int numFixedPoints, Object yArg, Object... xArgs) {
    if(!isInitialized){
      // Only the first call's xArgs.length and numFixedPoints take effect; later numFixedPoints
      // values are ignored, and decAggValue never reads its own.
      initialize(xArgs.length, numFixedPoints);
    }

    double [] xVals = getPredictors(xArgs);
    double yVal = LeastSquares.convert(yArg);
    solver.addData(xVals, yVal);
  }

  public void decAggValue(int numFixedPoints, Object yArg, Object ... xArgs){
    double [] xVals = getPredictors(xArgs);
    double yVal = LeastSquares.convert(yArg);
    solver.removeData(xVals, yVal);
  }

  public static class MultipleLinearRegressionPredictor extends LeastSquaresPredictor {
    MultipleLinearRegressionPredictor(int numPredictors){
      super(numPredictors, numPredictors);
    }

    @Override
    public void computePredictors(double [] predictorArray, Object ... xArgs){
      for(int ind=0; ind < numPredictors; ind++){
        predictorArray[ind] = LeastSquares.convert(xArgs[ind]);
      }
    }
  }
}
