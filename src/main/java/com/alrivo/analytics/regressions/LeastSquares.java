/*
 * Exposes regression functions as static helpers over LeastSquaresPredictor and PredictionResult.
 * They cover argument conversion to double, readiness and fit statistics, single and batched
 * prediction, confidence bounds and threshold probabilities. The abstract methods carry only
 * annotations naming the regression class that handles each aggregate. Batched methods convert
 * their shared scalar once and apply it to every result.
 */
package com.alrivo.analytics.regressions;

import com.alrivo.runtime.compiler.custom.AggHandlerDesc;
import com.alrivo.runtime.segmentation.EnterprisePlus;

import java.util.Arrays;

import org.joda.time.DateTime;

public abstract class LeastSquares {
  /**
   * DateTime becomes epoch milliseconds and Integer is widened; anything else must be a Double, so
   * a Long or Float fails the cast and is rethrown as a RuntimeException naming its class.
   */
  public static double convert(Object arg){
    try {
      if (arg instanceof DateTime) {
        return (double) ((DateTime) arg).getMillis();
      } else if (arg instanceof Integer) {
        return ((Integer) arg).doubleValue();
      } else {
        return (Double) arg;
      }
    } catch (Exception t){
      throw new RuntimeException("Analytics Package Exception: Failed to convert argument type " + arg.getClass() + " to double.");
    }
  }

  @EnterprisePlus
  @AggHandlerDesc(handler=SimpleLinearRegression.class)
  public abstract LeastSquaresPredictor SIMPLE_LINEAR_REGRESSION(Object y, Object x);

  @EnterprisePlus
  @AggHandlerDesc(handler=ConstrainedSimpleLinearRegression.class)
  public abstract LeastSquaresPredictor CONSTRAINED_SIMPLE_LINEAR_REGRESSION(Object y, Object x);

  @EnterprisePlus
  @AggHandlerDesc(handler=MultipleLinearRegression.class)
  public abstract LeastSquaresPredictor MULTIPLE_LINEAR_REGRESSION(Object y, Object... x);

  @EnterprisePlus
  @AggHandlerDesc(handler=ConstrainedMultipleLinearRegression.class)
  public abstract LeastSquaresPredictor CONSTRAINED_MULTIPLE_LINEAR_REGRESSION(int numFixedPoints, Object y, Object... x);

  @EnterprisePlus
  @AggHandlerDesc(handler=PolynomialRegression.class)
  public abstract LeastSquaresPredictor POLYNOMIAL_REGRESSION(int degree, Object y, Object x);

  @EnterprisePlus
  @AggHandlerDesc(handler=ConstrainedPolynomialRegression.class)
  public abstract LeastSquaresPredictor CONSTRAINED_POLYNOMIAL_REGRESSION(int numFixedPoints, int degree, Object y, Object x);

  @EnterprisePlus
  public static boolean IS_PREDICTOR_READY(LeastSquaresPredictor predictor) {
    return predictor.isReady;
  }

  @EnterprisePlus
  public static int TRAINING_SET_SIZE(LeastSquaresPredictor predictor) {
    return predictor.numPoints;
  }

  @EnterprisePlus
  public static PredictionResult PREDICT(LeastSquaresPredictor predictor, Object... xArgs){
    // The count must equal the predictor's numArguments before predict builds the predictor row: 1
    // for the polynomial and simple regressions, and one per predictor for multiple regression.
    if (predictor.numArguments != xArgs.length) {
      throw new RuntimeException("The variable-argument PREDICT function expected " + predictor.numArguments + " arguments, but it was given " + xArgs.length + " arguments.");
    }
    return predictor.predict(xArgs);
  }

  @EnterprisePlus
  public static double COEFFICIENT_OF_DETERMINATION(LeastSquaresPredictor predictor) {
    return predictor.coefficientOfDetermination;
  }

  @EnterprisePlus
  public static double TRAINING_ERROR(LeastSquaresPredictor predictor) {
    return predictor.trainingError;
  }

  @EnterprisePlus
  public static PredictionResult[] PREDICT_MULTIPLE(LeastSquaresPredictor predictor, Object... xArgs) {
    int numArgumentsPerPrediction = predictor.numArguments;
    // Arguments are split into consecutive groups of numArguments: with 2 per prediction, 6 values
    // give 3 predictions from indices 0-1, 2-3 and 4-5, while 5 values throw.
    if (xArgs.length % numArgumentsPerPrediction != 0) {
      throw new RuntimeException("The variable-argument PREDICT_MULTIPLE function expected " + predictor.numArguments + " * N arguments, where N is an integer.");
    }
    int numPredictions = xArgs.length/numArgumentsPerPrediction;
    PredictionResult[] results = new PredictionResult[numPredictions];
    int pInd = 0;
    int startInd = 0;
    while(pInd < numPredictions){
      // Each slice goes through PREDICT, so the per-slice count check and predict's untrained
      // exception still apply.
      results[pInd] = PREDICT(predictor, Arrays.copyOfRange(xArgs, startInd, startInd + numArgumentsPerPrediction));
      ++pInd;
      startInd += numArgumentsPerPrediction;
    }
    return results;
  }

  @EnterprisePlus
  public static double[] COMPUTE_BOUNDS(PredictionResult result, Object confidenceLevel) {
    // confidenceLevel goes through convert, so it may be an Integer or a Double.
    return result.computeBounds(convert(confidenceLevel));
  }

  @EnterprisePlus
  public static double[][] COMPUTE_BOUNDS(PredictionResult[] results, Object confidenceLevel) {
    // The level is converted once and shared by every result; an empty array gives an empty
    // result.
    double probability = convert(confidenceLevel);
    double[][] multipleBounds = new double[results.length][];
    for (int rInd = 0; rInd < results.length; ++rInd) {
      multipleBounds[rInd] = results[rInd].computeBounds(probability);
    }
    return multipleBounds;
  }

  @EnterprisePlus
  public static double GREATER_THAN_PROBABILITY(PredictionResult result, Object limit){
  return result.greaterThanProbability(convert(limit));
  }

  @EnterprisePlus
  public static double[] GREATER_THAN_PROBABILITY(PredictionResult[] results, Object limit) {
    // As with the bounds, the threshold is converted once before the loop rather than per result.
    double threshold = convert(limit);
    double[] probabilities = new double[results.length];
    for(int rInd = 0; rInd < results.length; ++rInd){
      probabilities[rInd] = results[rInd].greaterThanProbability(threshold);
    }
    return probabilities;
  }

  @EnterprisePlus
  public static double LESS_THAN_PROBABILITY(PredictionResult result, Object limit){
    return result.lessThanProbability(convert(limit));
  }

  @EnterprisePlus
  public static double[] LESS_THAN_PROBABILITY(PredictionResult[] results, Object limit) {
    double threshold = convert(limit);
    double[] probabilities = new double[results.length];
    for(int rInd = 0; rInd < results.length; ++rInd){
      probabilities[rInd] = results[rInd].lessThanProbability(threshold);
    }
    return probabilities;
  }
}
