package com.alrivo.analytics.utilities;

import org.ejml.alg.dense.decomposition.qr.QRDecompositionHouseholderColumn_D64;
import org.ejml.alg.dense.linsol.AdjustableLinearSolver;
import org.ejml.alg.dense.linsol.qr.LinearSolverQr;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * A LinearSolverQr that can add and remove rows of A by updating its QR decomposition.<br><br>
 * 
 * Solving a linear system, <i>Ax</i> = <i>b</i>, using QR decomposition.
 * This is limited to solving systems that are square or have more rows then columns.  The
 * solution to an over constrained system is the same as solving the normal equations.<br>
 * <br>
 * If there are more rows than columns then:<br>
 * <br>
 * y = inv(Abar<sup>T</sup>*Abar)*Abar<sup>T</sup>*b<br>
 * Abar = Q*R; <br>
 * Abar<sup>T</sup>*Abar = R<sup>T</sup>*R; <br>
 * R<sup>T</sup>*R*y = Abar<sup>T</sup>*b;<br>
 * R*y = Q<sup>T</sup>*b;<br>
 * <br>
 * Which can be solved using a triangular solver.
 * 
 * <p>
 * The algorithm is straightforward:
 * <ol>
 * <li> Do QR decomposition</li>
 * <li> b = Q<sup>T</sup>b </li>
 * <li> Use Triangular solver on R to find x<sub>i</sub></li>
 * </ol>
 * </p>
 */
public class MyQRSolver extends LinearSolverQr implements AdjustableLinearSolver {

	private MyQRUpdate update;
	private DenseMatrix64F A;
	
	public MyQRSolver() {
		super(new QRDecompositionHouseholderColumn_D64());
	}

	public DenseMatrix64F getQ() {
		return Q;
	}

	public DenseMatrix64F getR() {
		return R;
	}

	@Override
	public void setMaxSize(int maxRows, int maxCols) {
		// Reserves 5 extra rows in the base solver, the row update and the A buffer.
		super.setMaxSize(maxRows += 5, maxCols);
		update = new MyQRUpdate(maxRows, maxCols, true);
		A = new DenseMatrix64F(maxRows, maxCols);
	}

	/**
	 * Recomputes A as Q times R into an internal buffer.
	 *
	 * @return the reconstructed A matrix
	 */
	public DenseMatrix64F getA() {
		if (A.data.length < numRows * numCols) {
	        A = new DenseMatrix64F(numRows, numCols);
	    }
	    A.reshape(numRows, numCols, false);

	    CommonOps.mult(Q, R, A);
	    return A;
	}

	/**
	 * Adds a row to A at {@code rowIndex}; with at most one existing row the row is appended and the decomposition recomputed.
	 * @param A_row
	 * @param rowIndex position at which the row is inserted
	 * @return true if successful
	 */
	public boolean addRowToA(double[] A_row, int rowIndex) {
		if (numRows + 1 > maxRows) {
			// When full, capacity grows by a quarter, and at least by one row.
			int grow = maxRows / 4;
			if (grow < 1)
				grow = 1;
			maxRows = numRows + grow;
			Q.reshape(maxRows, maxRows, true);
			R.reshape(maxRows, maxCols, true);
		}
		// With zero or one rows, A is rebuilt as Q*R, the new row is appended, and the
		// decomposition is recomputed instead of updated. rowIndex is not used on this path.
		if (numRows <= 1) {
			getA();
			A.reshape(numRows + 1, numCols, true);
			for (int start = numRows * numCols, end = start + numCols, ind0 = 0, ind = numRows * numCols;
				ind < end; A.data[ind++] = A_row[ind0++]);
			setA(A);
			return true;
		}
		update.addRow(A_row, rowIndex);
		// update changes the factors, but numRows is tracked here, so the two must stay in step.
		++numRows;
		return true;
	}

	/**
	 * @param rowIndex
	 * @return true if successful
	 */
	public boolean removeRowFromA(int rowIndex) {
		update.deleteRow(rowIndex);
		--numRows;
		return true;
	}

	@Override
	public boolean setA(DenseMatrix64F A) {
	    if (super.setA(A)) {
	        // Every full decomposition must be pushed to update, or later row updates work from
	        // stale factors.
	        update.setQR(Q, R);
	        return true;
		}
		return false;
	}

	/**
	 * Residual sum of squares: the squared projections of b onto the columns of Q beyond the first numCols.
	 */
	public double getRSS(DenseMatrix64F b) {
		double accumDot, answer = 0;
		// Q is numRows by numRows and row major; columns numCols and beyond span the residual
		// space, and each dot product with b is one residual component.
		for (int start = numCols, end = numRows, ind0 = start, ind1, ind2; ind0 < end; ++ind0) {
			accumDot = 0;
			for (ind2 = ind0, ind1 = 0; ind1 < numRows; ++ind1) {
				accumDot += Q.data[ind2] * b.data[ind1];
				ind2 += numRows;
			}
			answer += accumDot * accumDot;
		}
		return answer;
	}
}
