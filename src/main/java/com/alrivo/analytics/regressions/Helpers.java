/*
 * Turns a trained predictor into time-series forecasts. It generates evenly spaced future
 * timestamps, predicts each one and converts each prediction into bounds at a confidence level,
 * optionally rendering them as a JSON-style array string. An untrained predictor yields all-zero
 * results instead of an error.
 */
package com.alrivo.analytics.regressions;

import com.alrivo.runtime.segmentation.EnterprisePlus;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class Helpers {
  @EnterprisePlus
  public static PredictionResult ZERO_PREDICTION_RESULT() {
    return new PredictionResult(0., 0., 0., 1);
  }

  @EnterprisePlus
  public static PredictionResult[] ZERO_PREDICTION_RESULT(int numResults) {
    PredictionResult[] results = new PredictionResult[numResults];
    // Every slot holds the same PredictionResult instance.
    Arrays.fill(results, new PredictionResult(0., 0., 0., 1));
    return results;
  }

  @EnterprisePlus
  public static double[][] FORECAST(LeastSquaresPredictor predictor, Object confidenceLevel, DateTime startTime, Period interval, int count) {
    // When the predictor is untrained, zero results are bounded at a fixed 0.5, and the given
    // confidenceLevel is not used.
    if (predictor.isReady) {
      DateTime[] forecastTimes = GENERATE_DATETIMES(startTime, interval, count);
      // The cast passes the timestamps as the varargs array itself, so each DateTime is one
      // argument; PREDICT_MULTIPLE then groups them by predictor.numArguments.
      return LeastSquares.COMPUTE_BOUNDS(LeastSquares.PREDICT_MULTIPLE(predictor, (Object[]) forecastTimes), confidenceLevel);
    } else {
      return LeastSquares.COMPUTE_BOUNDS(ZERO_PREDICTION_RESULT(count), 0.5);
    }
  }

  @EnterprisePlus
  public static String FORECAST_STRING(LeastSquaresPredictor predictor, Object confidenceLevel, DateTime startTime, Period interval, int count) {
    // Timestamps are built before the readiness check, so both branches pass count dates to
    // PREDICTIONS_TO_STRING, matching its count rows of bounds.
    DateTime[] forecastTimes = GENERATE_DATETIMES(startTime, interval, count);
    if (predictor.isReady) {
      return PREDICTIONS_TO_STRING(LeastSquares.COMPUTE_BOUNDS(LeastSquares.PREDICT_MULTIPLE(predictor, (Object[]) forecastTimes), confidenceLevel), forecastTimes);
    } else {
      return PREDICTIONS_TO_STRING(LeastSquares.COMPUTE_BOUNDS(ZERO_PREDICTION_RESULT(count), 0.5), forecastTimes);
    }
  }

  @EnterprisePlus
  public static String PREDICTIONS_TO_STRING(double[][] pred, DateTime[] dates) {
    if (pred.length != dates.length) {
      throw new RuntimeException("Number of predictions (" + pred.length + ") does not match number of dates (" + dates.length + ")");
    }
    StringBuilder builder = new StringBuilder("[");
    for (int i = 0; i < pred.length; ++i) {
      builder.append("{\"timestamp\":");
      // Timestamps are written as epoch milliseconds, and columns 0, 1 and 2 of each bounds row
      // become prediction, lower_boundary and upper_boundary.
      builder.append(String.valueOf(dates[i].getMillis()));
      builder.append(",\"prediction\":");
      builder.append(String.valueOf(pred[i][0]));
      builder.append(",\"lower_boundary\":");
      builder.append(String.valueOf(pred[i][1]));
      builder.append(",\"upper_boundary\":");
      builder.append(String.valueOf(pred[i][2]));
      builder.append("}");
      if(i < pred.length - 1) builder.append(",");
    }
    return builder.append("]").toString();
  }

  @EnterprisePlus
  public static DateTime[] GENERATE_DATETIMES(DateTime startDate, Period interval, int count) {
    DateTime[] result = new DateTime[count];
    for (int index = 0; index < count; ++index) {
      // Times start one interval after startDate: a start of 00:00, a one-hour period and count 3
      // give 01:00, 02:00 and 03:00.
      result[index] = startDate.plus(interval.multipliedBy(index + 1));
    }
    return result;
  }
}
