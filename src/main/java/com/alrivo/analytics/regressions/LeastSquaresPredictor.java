/*
 * Holds a fitted least-squares model and turns new inputs into predictions with an uncertainty
 * measure. LeastSquaresSolver writes coefficients, R, error statistics and readiness into it.
 * Subclasses supply computePredictors, which maps raw arguments to the predictor row that predict
 * uses. It serializes itself with Kryo, and clone copies the arrays of a ready model.
 */
package com.alrivo.analytics.regressions;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.analytics.utilities.Functions;
import com.alrivo.runtime.segmentation.EnterprisePlus;

import java.io.Serializable;
import java.util.Arrays;

import org.ejml.data.DenseMatrix64F;

public abstract class LeastSquaresPredictor implements Cloneable, Serializable, KryoSerializable {
  private static final long serialVersionUID = 987414253095964991L;
  /**
   * Assigned by the solver as its own coefficient storage, so a later solve overwrites these
   * values unless the predictor was cloned.
   */
  public double [] coefficients;
  public int numPoints;
  /**
   * R factor from the solver, used as upper-triangular and shared with the solver the same way as
   * coefficients.
   */
  DenseMatrix64F RMatrix;
  public double trainingError = 1;
  public int numPredictors;
  /**
   * Number of fixed points, added back to the degrees of freedom in predict.
   */
  public int numConstraints = 0;
  public boolean isReady = false;
  /**
   * Scratch row reused and overwritten by every predict call.
   */
  public double [] predictors;
  public int numArguments;
  public double coefficientOfDetermination;

  public LeastSquaresPredictor(){}

  public LeastSquaresPredictor(int numPredictors, int numArguments){
    this.numPredictors = numPredictors;
    this.predictors = new double[numPredictors];
    this.numArguments = numArguments;
  }

  @EnterprisePlus
  public PredictionResult predict(Object... xArgs) {
    if(!this.isReady){
      throw new RuntimeException("Model is not trained yet.");
    }

    // The predicted value is summed before predictors is handed to Functions.solveTranU, because
    // the deviation loop then reads that call's result from the same array.
    computePredictors(this.predictors, xArgs);
    double predictedValue = 0.;
    for(int ind = 0; ind < coefficients.length; ind++){
      predictedValue += (coefficients[ind]*predictors[ind]);
    }
    Functions.solveTranU(RMatrix.data, predictors, coefficients.length);
    double predictorDeviation = 1.0;
    for(double component : predictors){
      predictorDeviation += component*component;
    }
    predictorDeviation = Math.sqrt(predictorDeviation);
    // The last argument is the degrees of freedom: 10 points, 3 predictors and 1 constraint give
    // 10 - 3 + 1 = 8.
    return new PredictionResult(predictedValue, predictorDeviation, trainingError, numPoints - numPredictors + numConstraints);
  }

  @EnterprisePlus
  public abstract void computePredictors(double[] predictorArray, Object ... xArgs);

  public void write(Kryo kryo, Output output){
    // read must consume the fields in exactly this order and with these types, so adding a field
    // means changing both methods.
    kryo.writeObjectOrNull(output, this.coefficients, double[].class);
    output.writeInt(this.numPoints);
    kryo.writeObjectOrNull(output, this.RMatrix, DenseMatrix64F.class);
    output.writeDouble(this.trainingError);
    output.writeInt(this.numPredictors);
    output.writeInt(this.numConstraints);
    output.writeBoolean(this.isReady);
    kryo.writeObjectOrNull(output, this.predictors, double[].class);
    output.writeInt(this.numArguments);
    output.writeDouble(this.coefficientOfDetermination);
  }

  public void read(Kryo kryo, Input input){
    this.coefficients = kryo.readObjectOrNull(input, double[].class);
    this.numPoints = input.readInt();
    this.RMatrix = kryo.readObjectOrNull(input, DenseMatrix64F.class);
    this.trainingError = input.readDouble();
    this.numPredictors = input.readInt();
    this.numConstraints = input.readInt();
    this.isReady = input.readBoolean();
    this.predictors = kryo.readObjectOrNull(input, double[].class);
    this.numArguments = input.readInt();
    this.coefficientOfDetermination = input.readDouble();
  }

  @Override
  public String toString() {
    return "coeffs: " + Arrays.toString(coefficients) + "\n" +
        "numPoints: " + numPoints + "\n" +
        "RMatrix: " + RMatrix + "\n" +
        "trainingError: " + trainingError + "\n" +
        "numPredictors: " + numPredictors + "\n" +
        "isReady: " + isReady + "\n" +
        "CoD: " + coefficientOfDetermination;
  }

  @Override @EnterprisePlus
  public LeastSquaresPredictor clone() throws CloneNotSupportedException {
    final LeastSquaresPredictor clonedPredictor = (LeastSquaresPredictor) super.clone();
    // super.clone copies references only, so an untrained clone shares coefficients and RMatrix
    // with the source; predictors is always copied so the clone has its own scratch row.
    if(this.isReady){
      clonedPredictor.coefficients = this.coefficients.clone();
      clonedPredictor.RMatrix = new DenseMatrix64F(this.RMatrix);
    }

    clonedPredictor.predictors = this.predictors.clone();
    return clonedPredictor;
  }
}
