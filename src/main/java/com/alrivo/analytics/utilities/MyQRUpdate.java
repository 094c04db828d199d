package com.alrivo.analytics.utilities;

import org.ejml.data.DenseMatrix64F;

/**
 * Updates a QR decomposition A = Q*R in place when a row is inserted into or removed from A,
 * using Givens rotations. Q is kept m by m and R m by n, both row major, where m is the row count
 * tracked here from the last {@link #setQR} and the updates since.
 */
public class MyQRUpdate {
	private DenseMatrix64F Q;
	private DenseMatrix64F R;
	private int m;
	private int n;
	private int maxRows;
	private int maxCols;
	private final boolean autoGrow;
	private double[] qWork;
	private double[] rWork;

	public MyQRUpdate(int maxRows, int maxCols, boolean autoGrow) {
		this.autoGrow = autoGrow;
		declareInternalData(maxRows, maxCols);
	}

	private void declareInternalData(int rows, int cols) {
		maxRows = rows;
		maxCols = cols;
		// Work buffers sized for the largest Q and R. Results are built here, then store copies
		// them into Q and R.
		qWork = new double[rows * rows];
		rWork = new double[rows * cols];
	}

	private void ensureCapacity(int rows) {
		if (rows <= maxRows && n <= maxCols)
			return;
		if (!autoGrow)
			throw new IllegalArgumentException("Matrix size exceeds the maximum of " + maxRows + " rows and " + maxCols + " columns.");
		// Grows the row capacity by a quarter plus one, or to rows if that is larger: maxRows 8
		// gives 11.
		declareInternalData(Math.max(rows, maxRows + maxRows / 4 + 1), Math.max(n, maxCols));
	}

	public void setQR(DenseMatrix64F Q, DenseMatrix64F R) {
		if (Q.numRows != Q.numCols || Q.numRows != R.numRows)
			throw new IllegalArgumentException("Q must be square with as many rows as R.");
		// Kept by reference: updates reshape and overwrite these matrices in place.
		this.Q = Q;
		this.R = R;
		m = Q.numRows;
		n = R.numCols;
	}

	/**
	 * Inserts row into A so that it becomes row rowIndex of the new A.
	 */
	public void addRow(double[] row, int rowIndex) {
		if (rowIndex < 0 || rowIndex > m)
			throw new IllegalArgumentException("Row index " + rowIndex + " is out of range for " + m + " rows.");
		final int mm = m + 1;
		ensureCapacity(mm);
		final double[] q = qWork, r = rWork, qOld = Q.data, rOld = R.data;
		// Q' = P * diag(1, Q) with P moving the first row to rowIndex; R' = [row; R].
		for (int i = 0, src = 0; i < mm; i++) {
			final int base = i * mm;
			if (i == rowIndex) {
				q[base] = 1;
				for (int j = 1; j < mm; j++)
					q[base + j] = 0;
			} else {
				q[base] = 0;
				// Row src of the old Q moves one column to the right, leaving column 0 zero.
				System.arraycopy(qOld, src * m, q, base + 1, m);
				src++;
			}
		}
		System.arraycopy(row, 0, r, 0, n);
		System.arraycopy(rOld, 0, r, n, m * n);
		// R' is upper Hessenberg; rotate rows k and k+1 to clear R'(k+1, k).
		for (int k = 0; k < n && k < m; k++)
			rotate(q, r, mm, k, r[k * n + k], r[(k + 1) * n + k]);
		// Only the rows k < m have a subdiagonal entry below them, since R' has m + 1 rows.
		store(q, r, mm);
	}

	/**
	 * Removes row rowIndex from A.
	 */
	public void deleteRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= m)
			throw new IllegalArgumentException("Row index " + rowIndex + " is out of range for " + m + " rows.");
		// Deleting never needs more rows, but this still throws when n exceeds maxCols without
		// autoGrow.
		ensureCapacity(m);
		final double[] q = qWork, r = rWork;
		System.arraycopy(Q.data, 0, q, 0, m * m);
		System.arraycopy(R.data, 0, r, 0, m * n);
		// Rotate from the last column up until row rowIndex of Q is a unit vector in column 0.
		final int qRow = rowIndex * m;
		// Each rotation folds q[rowIndex][j] into q[rowIndex][j-1], moving the row's weight into
		// column 0. R takes the same rotations, so Q*R stays A.
		for (int j = m - 1; j > 0; j--)
			rotate(q, r, m, j - 1, q[qRow + j - 1], q[qRow + j]);
		// Q now has column 0 equal to e(rowIndex), so A without that row is Q minus row rowIndex and
		// column 0, times R minus its first row.
		final int mm = m - 1;
		for (int i = 0, dst = 0; i < m; i++) {
			// Compacts in place. dst*mm never passes i*m+1, so no row is overwritten before it is
			// read.
			if (i != rowIndex)
				System.arraycopy(q, i * m + 1, q, (dst++) * mm, mm);
		}
		// Drops R's first row by shifting the rest up n entries.
		System.arraycopy(r, n, r, 0, mm * n);
		store(q, r, mm);
	}

	/**
	 * Applies the Givens rotation that maps (a, b) to (hypot(a, b), 0) to rows k and k+1 of r and
	 * to columns k and k+1 of q (size rows by rows).
	 */
	private void rotate(double[] q, double[] r, int rows, int k, double a, double b) {
		final double h = Math.hypot(a, b);
		// Skips the rotation when b is already zero, which also avoids dividing by h = 0.
		if (h == 0 || b == 0)
			return;
		final double c = a / h, s = b / h;
		for (int col = 0, i0 = k * n, i1 = i0 + n; col < n; col++, i0++, i1++) {
			final double x = r[i0], y = r[i1];
			r[i0] = c * x + s * y;
			r[i1] = c * y - s * x;
		}
		for (int row = 0, i0 = k, i1 = k + 1; row < rows; row++, i0 += rows, i1 += rows) {
			final double x = q[i0], y = q[i1];
			q[i0] = c * x + s * y;
			q[i1] = c * y - s * x;
		}
	}

	private void store(double[] q, double[] r, int rows) {
		// Passing false means the old values are not kept; the copies below fill both matrices.
		Q.reshape(rows, rows, false);
		R.reshape(rows, n, false);
		System.arraycopy(q, 0, Q.data, 0, rows * rows);
		System.arraycopy(r, 0, R.data, 0, rows * n);
		m = rows;
	}
}
