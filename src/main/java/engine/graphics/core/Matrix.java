/*
 * A mutable 4x4 float matrix that is changed in place and copied value by value, never by sharing
 * row arrays, so a row held by a caller keeps showing this matrix's current values.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * a 4x4 matrix for row vectors: a point is multiplied from the left and the translation sits in
 * row 3.
 */
public class Matrix implements Serializable {

	public float[][] mat = new float[4][4];

	public Matrix() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				mat[i][j] = i == j ? 1 : 0;
			}
		}
	}

	/**
	 * this = this x m, so a point moved by the result is moved by this first, then by m. The
	 * rows are written in place, as callers hold on to them.
	 */
	public void multiply(Matrix m) {
		// One scratch row is enough because row i of the result needs only row i of this matrix,
		// and that row is read fully before it is overwritten.
		float[] row = new float[4];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				row[j] = mat[i][0] * m.mat[0][j] + mat[i][1] * m.mat[1][j] + mat[i][2] * m.mat[2][j] + mat[i][3] * m.mat[3][j];
			}

			System.arraycopy(row, 0, mat[i], 0, 4);
		}
	}

	public void setTo(Matrix m) {
		for (int i = 0; i < 4; i++) {
			System.arraycopy(m.mat[i], 0, mat[i], 0, 4);
		}
	}

	public void copyTo(Matrix m) {
		m.setTo(this);
	}

	/**
	 * scales the 3x3 rotation part; the translation stays.
	 */
	public void scaleBy(float factor) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mat[i][j] *= factor;
			}
		}
	}

	public void translate(float x, float y, float z) {
		// Adds to the existing translation instead of replacing it, so two calls with z 5 give z
		// 10.
		mat[3][0] += x;
		mat[3][1] += y;
		mat[3][2] += z;
	}

	/**
	 * gives m this matrix's 3x3 part and no translation.
	 */
	public void copyRotationTo(Matrix m) {
		m.setIdentity();
		for (int i = 0; i < 3; i++) {
			System.arraycopy(mat[i], 0, m.mat[i], 0, 3);
		}
	}

	public Matrix cloneMatrix() {
		Matrix m = new Matrix();
		m.setTo(this);
		return m;
	}
}
