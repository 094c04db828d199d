/*
 * Maintains a least-squares fit over a set of rows that can be added and removed. Rows are stored
 * with their y value. Once minPoints rows exist, all stored rows are loaded into MyQRSolver at
 * once; after that, rows go to it one at a time. After every change, updateState re-solves and
 * publishes the coefficients, R, training error and coefficient of determination into result,
 * which must be set before the first addData. With a nonzero numFixedPoints, the newest rows also
 * become equality constraints that the coefficients are shifted to meet.
 */
package com.alrivo.analytics.regressions;

import com.alrivo.analytics.utilities.CArrayDeque;
import com.alrivo.analytics.utilities.Functions;
import com.alrivo.analytics.utilities.MyQRSolver;
import com.alrivo.analytics.utilities.tuples.DoublePair;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

import org.ejml.alg.dense.decomposition.TriangularSolver;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.LinearSolverFactory;
import org.ejml.interfaces.linsol.LinearSolver;
import org.ejml.ops.CommonOps;

public class LeastSquaresSolver {
  /**
   * Only sets the initial length of observations, which updateState reshapes to numRows; it does
   * not cap the row count.
   */
  final int maxRows;
  final int numColumns;
  int numRows = 0;
  MyQRSolver solver = new MyQRSolver();
  /**
   * Rows in insertion order as (y, copy of x); this order matches the solver's row order and lets
   * the newest rows be read as fixed points.
   */
  CArrayDeque<DoublePair<double []>> valueStore = new CArrayDeque<DoublePair<double []>>();
  DenseMatrix64F observations;
  DenseMatrix64F coefficients;
  DenseMatrix64F RMatrix;

  //Variables if we use constraints.
  DenseMatrix64F constraintMatrix;
  DenseMatrix64F constraintVector;
  DenseMatrix64F constraintViolation;
  DenseMatrix64F coefficientsShift;
  LinearSolver<DenseMatrix64F> QRPivotSolver;


  LeastSquaresPredictor result;

  /**
   * UNTRAINED until the first batch load succeeds; IN_TRAINING means rows remain in the solver but
   * are too few for a fit.
   */
  enum SolverState {UNTRAINED, IN_TRAINING, READY}
  SolverState solverState = SolverState.UNTRAINED;

  //variables to control the untrained/trained transition.
  int minPoints;
  int numFixedPoints;

  //Variables for CoD
  double sumOfObservationSquares = 0.;
  /**
   * Running sums of y and y squared, kept up to date on add and remove, that give the total sum of
   * squares for the coefficient of determination.
   */
  double sumOfObservations = 0.;

  public LeastSquaresSolver(){
    this(2, 4, 0, 20);
  }
  public LeastSquaresSolver(int numColumns){
    this(numColumns, 2*numColumns, 0, 20);
  }

  public LeastSquaresSolver(int numColumns, int minPoints){
    this(numColumns, minPoints, 0, 20);
  }

  public LeastSquaresSolver(int numColumns, int minPoints, int numFixedPoints){
    this(numColumns, minPoints, numFixedPoints, 20);
  }

  public LeastSquaresSolver(int numColumns, int minPoints, int numFixedPoints, int maxRows) {
    this.numColumns = numColumns;
    // Never fewer rows than columns: minPoints 1 with 2 columns becomes 2.
    this.minPoints = Math.max(minPoints, numColumns);
    this.numFixedPoints = numFixedPoints;
    this.maxRows = maxRows;
    this.observations = new DenseMatrix64F(maxRows, 1);
    this.coefficients = new DenseMatrix64F(numColumns, 1);
    this.RMatrix = new DenseMatrix64F(numColumns, numColumns);
    if (numFixedPoints != 0) {
      this.constraintMatrix = new DenseMatrix64F(numFixedPoints, numColumns);
      this.constraintVector = new DenseMatrix64F(numFixedPoints, 1);
      this.constraintViolation = new DenseMatrix64F(numFixedPoints, 1);
      this.coefficientsShift = new DenseMatrix64F(numColumns, 1);
      this.QRPivotSolver = LinearSolverFactory.leastSquaresQrPivot(true, false);
    }
  }

  public void addData(double[] xVals, double yVal){
    //Store the data
    valueStore.add(new DoublePair<double[]>(yVal, xVals.clone()));
    sumOfObservations += yVal;
    sumOfObservationSquares += (yVal*yVal);

    //Add to solver if necessary.
    if (solverState == SolverState.READY || solverState == SolverState.IN_TRAINING) {
      // numRows is the index of the new row, so the increment must come after this call.
      solver.addRowToA(xVals, numRows);
    }

    numRows++;
    //Update state
    updateState();
  }

  public void removeData(double [] xVals, double yVal){
    assert numRows != 0;
    //Remove from valueStore and if necessary, from solver.
    int rowIndex = 0;
    for(Iterator<DoublePair<double []>> it = valueStore.iterator(); it.hasNext();){
      DoublePair<double []> values = it.next();
      // Matches exactly on y and every x; with duplicate rows only the earliest is removed, and
      // rowIndex is its position in the solver.
      if(values.first == yVal && Arrays.equals(values.second, xVals)){
        it.remove();
        break;
      }
      ++rowIndex;
    }
    sumOfObservations -= yVal;
    sumOfObservationSquares -= (yVal*yVal);

    assert rowIndex >= 0 && rowIndex < numRows;
    if (solverState == SolverState.READY || solverState == SolverState.IN_TRAINING) {
      solver.removeRowFromA(rowIndex);
    }

    numRows--;

    //Update state
    updateState();
  }

  private void updateState(){
    if (numRows >= minPoints) {
      if (solverState == SolverState.UNTRAINED) {
        // On failure the state stays UNTRAINED and the method returns early, so the next change
        // retries the batch load.
        if (!trainBatch()) {
          //training failed; keep collecting data.
          return;
        }
      }
      solverState = SolverState.READY;
      if (numRows != observations.numRows) {
        observations.reshape(numRows, 1);
      }
      //Copy the observations into the vector which will be solved for.
      int row = 0;
      for(DoublePair<double []> values : valueStore){
        observations.data[row++] = values.first;
      }

      //Solve them.
      solver.solve(observations, this.coefficients);
      this.RMatrix.set(numColumns, numColumns, true, solver.getR().data);
      //compute the training error for the set of real points.
      double residualSumOfSquares = solver.getRSS(observations);
      if (numFixedPoints != 0) {
        //compute constraint violations.
        ListIterator<DoublePair<double []>> it = valueStore.listIterator(valueStore.size());
        int ind = 0;
        for(int pInd = 0; pInd < numFixedPoints; pInd++){
          DoublePair<double []> currentData = it.previous();
          constraintVector.data[pInd] = currentData.first;
          for(double value : currentData.second){
            constraintMatrix.data[ind++] = value;
          }
        }
        // constraintViolation becomes constraintMatrix times coefficients minus constraintVector,
        // the amount by which each fixed point is missed.
        CommonOps.mult(constraintMatrix, coefficients, constraintViolation);
        CommonOps.subEquals(constraintViolation, constraintVector);
        //adjust coefficients to satisfy constraints.
        Functions.solveTranUTranRHS(RMatrix.data, constraintMatrix.data, numColumns, numFixedPoints);
        this.QRPivotSolver.setA(constraintMatrix);
        this.QRPivotSolver.solve(constraintViolation, coefficientsShift);
        TriangularSolver.solveU(RMatrix.data, coefficientsShift.data, numColumns);
        CommonOps.subEquals(coefficients, coefficientsShift);
        //compute training error for constrained coefficients.
        residualSumOfSquares += Functions.upperTriangularQuadraticForm(RMatrix.data, coefficientsShift.data, numColumns);
      }

      // The result shares these objects, so every later solve changes the published coefficients
      // and R in place.
      result.RMatrix = RMatrix;
      result.coefficients = coefficients.data;
      // Divides by the degrees of freedom: 10 rows, 2 columns and 1 fixed point give sqrt(RSS /
      // 9).
      result.trainingError = Math.sqrt(residualSumOfSquares / (numRows - numColumns + numFixedPoints));
      // The denominator is the total sum of squares about the mean: y = 1, 2, 3 gives 14 - 36/3 =
      // 2.
      result.coefficientOfDetermination = 1. - residualSumOfSquares / (sumOfObservationSquares - sumOfObservations*sumOfObservations/numRows);
      result.isReady = true;
    } else {
      if (solverState == SolverState.READY) {
        // Rows stay in the solver, so growing back to minPoints re-solves without another batch
        // load.
        solverState = SolverState.IN_TRAINING;
      }
      result.isReady = false;
    }
    result.numPoints = numRows;
  }

  private boolean trainBatch(){
    // Packs every stored x row-major into a numRows by numColumns matrix, so each stored x must
    // have numColumns values.
    DenseMatrix64F predictors = new DenseMatrix64F(numRows, numColumns);
    int ind = 0;
    assert valueStore.size() == numRows;
    for(DoublePair<double []> values : valueStore){
      for(double value : values.second){
       predictors.data[ind++] = value;
      }
    }
    result.numConstraints = numFixedPoints;
    return solver.setA(predictors);
  }
}
