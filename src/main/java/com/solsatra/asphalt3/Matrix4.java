/*
 * A 4x4 float transform kept column-major in values, with the translation in entries 12 to 14.
 * rotate, scale, translate and multiplyBy all post-multiply, so each new factor acts in the
 * current local axes before the existing transform. multiply performs the in-place product for
 * rotate, scale and multiplyBy. Every instance shares the static scratch fields, including the
 * cofactors array used by invert and rotate and the IDENTITY array that scale rewrites, so calls
 * must not overlap across threads. toArray and fromArray exchange the transposed layout.
 */
package com.solsatra.asphalt3;

public class Matrix4 {

	public float[] values;
	private static float[] IDENTITY;
	/**
	 * Scratch for invert and rotate; each fills all 16 entries before using it.
	 */
	private static float[] cofactors;
	/**
	 * Scratch scalars; invert also reuses mBasisX, mBasisY, cosAngle, mBasisZ, sinScaled and
	 * oneMinusCos for its six determinant partial sums.
	 */
	static float mBasisX;
	static float mBasisY;
	static float cosAngle;
	static float mBasisZ;
	static float sinScaled;
	static float oneMinusCos;
	static float sinAxisY;
	static float sinAxisX;
	static float sinAngle;
	static float angleRad;
	static float determinant;
	static float tmpX;
	static float tmpY;
	static float tmpZ;
	static int loopIndex;

	static {
		cofactors = new float[16];
		IDENTITY = new float[] { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f };
	}

	public Matrix4() {
		values = new float[16];
		setIdentity(values);
	}

	/**
	 * Replaces mat0 with mat0 times mat1, both column-major. The three entries of a row of mat0 go
	 * to tmpX, tmpY and tmpZ first, because that row is overwritten while still needed. mat1 is
	 * treated as affine: entries 3, 7 and 11 are never read and entry 15 counts as 1, so the
	 * translation entries add the old mat0 value. Entries 3, 7, 11 and 15 of mat0 stay unchanged.
	 */
	public final static void multiply(float[] mat0, float[] mat1) {
		tmpX = mat0[0];
		tmpY = mat0[4];
		tmpZ = mat0[8];
		mat0[0] = tmpX * mat1[0] + tmpY * mat1[1] + tmpZ * mat1[2];
		mat0[4] = tmpX * mat1[4] + tmpY * mat1[5] + tmpZ * mat1[6];
		mat0[8] = tmpX * mat1[8] + tmpY * mat1[9] + tmpZ * mat1[10];
		mat0[12] = tmpX * mat1[12] + tmpY * mat1[13] + tmpZ * mat1[14] + mat0[12];
		tmpX = mat0[1];
		tmpY = mat0[5];
		tmpZ = mat0[9];
		mat0[1] = tmpX * mat1[0] + tmpY * mat1[1] + tmpZ * mat1[2];
		mat0[5] = tmpX * mat1[4] + tmpY * mat1[5] + tmpZ * mat1[6];
		mat0[9] = tmpX * mat1[8] + tmpY * mat1[9] + tmpZ * mat1[10];
		mat0[13] = tmpX * mat1[12] + tmpY * mat1[13] + tmpZ * mat1[14] + mat0[13];
		tmpX = mat0[2];
		tmpY = mat0[6];
		tmpZ = mat0[10];
		mat0[2] = tmpX * mat1[0] + tmpY * mat1[1] + tmpZ * mat1[2];
		mat0[6] = tmpX * mat1[4] + tmpY * mat1[5] + tmpZ * mat1[6];
		mat0[10] = tmpX * mat1[8] + tmpY * mat1[9] + tmpZ * mat1[10];
		mat0[14] = tmpX * mat1[12] + tmpY * mat1[13] + tmpZ * mat1[14] + mat0[14];
	}

	public static final void setIdentity(float[] array) {
		array[0] = 1f;
		array[4] = 0f;
		array[8] = 0f;
		array[12] = 0f;
		array[1] = 0f;
		array[5] = 1f;
		array[9] = 0f;
		array[13] = 0f;
		array[2] = 0f;
		array[6] = 0f;
		array[10] = 1f;
		array[14] = 0f;
		array[3] = 0f;
		array[7] = 0f;
		array[11] = 0f;
		array[15] = 1f;
	}

	/**
	 * Replaces values with their inverse by cofactor expansion over all 16 entries.
	 */
	public void invert() {
		mBasisX = values[12] * values[9] * values[6] * values[3] - values[8] * values[13] * values[6] * values[3]
				- values[12] * values[5] * values[10] * values[3] + values[4] * values[13] * values[10] * values[3];
		mBasisY = values[8] * values[5] * values[14] * values[3] - values[4] * values[9] * values[14] * values[3]
				- values[12] * values[9] * values[2] * values[7] + values[8] * values[13] * values[2] * values[7];
		cosAngle = values[12] * values[1] * values[10] * values[7] - values[0] * values[13] * values[10] * values[7]
				- values[8] * values[1] * values[14] * values[7] + values[0] * values[9] * values[14] * values[7];
		mBasisZ = values[12] * values[5] * values[2] * values[11] - values[4] * values[13] * values[2] * values[11]
				- values[12] * values[1] * values[6] * values[11] + values[0] * values[13] * values[6] * values[11];
		sinScaled = values[4] * values[1] * values[14] * values[11] - values[0] * values[5] * values[14] * values[11]
				- values[8] * values[5] * values[2] * values[15] + values[4] * values[9] * values[2] * values[15];
		oneMinusCos = values[8] * values[1] * values[6] * values[15] - values[0] * values[9] * values[6] * values[15]
				- values[4] * values[1] * values[10] * values[15] + values[0] * values[5] * values[10] * values[15];
		// The six partial sums make up the 24-term determinant. A zero determinant is replaced by
		// 1, so a singular matrix gets its undivided adjugate rather than a division by zero.
		determinant = mBasisX + mBasisY + cosAngle + mBasisZ + sinScaled + oneMinusCos;
		if (determinant == 0f) {
			determinant = 1f;
		}
		// Each cofactor reads the original values, so all 16 go to the static cofactors array
		// first.
		Matrix4.cofactors[0] = (values[9] * values[14] * values[7] - values[13] * values[10] * values[7]
				+ values[13] * values[6] * values[11] - values[5] * values[14] * values[11]
				- values[9] * values[6] * values[15] + values[5] * values[10] * values[15]) / determinant;
		Matrix4.cofactors[4] = (values[12] * values[10] * values[7] - values[8] * values[14] * values[7]
				- values[12] * values[6] * values[11] + values[4] * values[14] * values[11]
				+ values[8] * values[6] * values[15] - values[4] * values[10] * values[15]) / determinant;
		Matrix4.cofactors[8] = (values[8] * values[13] * values[7] - values[12] * values[9] * values[7]
				+ values[12] * values[5] * values[11] - values[4] * values[13] * values[11]
				- values[8] * values[5] * values[15] + values[4] * values[9] * values[15]) / determinant;
		Matrix4.cofactors[12] = (values[12] * values[9] * values[6] - values[8] * values[13] * values[6]
				- values[12] * values[5] * values[10] + values[4] * values[13] * values[10]
				+ values[8] * values[5] * values[14] - values[4] * values[9] * values[14]) / determinant;
		Matrix4.cofactors[1] = (values[13] * values[10] * values[3] - values[9] * values[14] * values[3]
				- values[13] * values[2] * values[11] + values[1] * values[14] * values[11]
				+ values[9] * values[2] * values[15] - values[1] * values[10] * values[15]) / determinant;
		Matrix4.cofactors[5] = (values[8] * values[14] * values[3] - values[12] * values[10] * values[3]
				+ values[12] * values[2] * values[11] - values[0] * values[14] * values[11]
				- values[8] * values[2] * values[15] + values[0] * values[10] * values[15]) / determinant;
		Matrix4.cofactors[9] = (values[12] * values[9] * values[3] - values[8] * values[13] * values[3]
				- values[12] * values[1] * values[11] + values[0] * values[13] * values[11]
				+ values[8] * values[1] * values[15] - values[0] * values[9] * values[15]) / determinant;
		Matrix4.cofactors[13] = (values[8] * values[13] * values[2] - values[12] * values[9] * values[2]
				+ values[12] * values[1] * values[10] - values[0] * values[13] * values[10]
				- values[8] * values[1] * values[14] + values[0] * values[9] * values[14]) / determinant;
		Matrix4.cofactors[2] = (values[5] * values[14] * values[3] - values[13] * values[6] * values[3]
				+ values[13] * values[2] * values[7] - values[1] * values[14] * values[7]
				- values[5] * values[2] * values[15] + values[1] * values[6] * values[15]) / determinant;
		Matrix4.cofactors[6] = (values[12] * values[6] * values[3] - values[4] * values[14] * values[3]
				- values[12] * values[2] * values[7] + values[0] * values[14] * values[7]
				+ values[4] * values[2] * values[15] - values[0] * values[6] * values[15]) / determinant;
		Matrix4.cofactors[10] = (values[4] * values[13] * values[3] - values[12] * values[5] * values[3]
				+ values[12] * values[1] * values[7] - values[0] * values[13] * values[7]
				- values[4] * values[1] * values[15] + values[0] * values[5] * values[15]) / determinant;
		Matrix4.cofactors[14] = (values[12] * values[5] * values[2] - values[4] * values[13] * values[2]
				- values[12] * values[1] * values[6] + values[0] * values[13] * values[6]
				+ values[4] * values[1] * values[14] - values[0] * values[5] * values[14]) / determinant;
		Matrix4.cofactors[3] = (values[9] * values[6] * values[3] - values[5] * values[10] * values[3]
				- values[9] * values[2] * values[7] + values[1] * values[10] * values[7]
				+ values[5] * values[2] * values[11] - values[1] * values[6] * values[11]) / determinant;
		Matrix4.cofactors[7] = (values[4] * values[10] * values[3] - values[8] * values[6] * values[3]
				+ values[8] * values[2] * values[7] - values[0] * values[10] * values[7]
				- values[4] * values[2] * values[11] + values[0] * values[6] * values[11]) / determinant;
		Matrix4.cofactors[11] = (values[8] * values[5] * values[3] - values[4] * values[9] * values[3]
				- values[8] * values[1] * values[7] + values[0] * values[9] * values[7]
				+ values[4] * values[1] * values[11] - values[0] * values[5] * values[11]) / determinant;
		Matrix4.cofactors[15] = (values[4] * values[9] * values[2] - values[8] * values[5] * values[2]
				+ values[8] * values[1] * values[6] - values[0] * values[9] * values[6]
				- values[4] * values[1] * values[10] + values[0] * values[5] * values[10]) / determinant;
		// They are copied back only now; writing into values earlier would corrupt the terms still
		// being computed.
		setValues(Matrix4.cofactors);
	}

	/**
	 * Post-multiplies by a diagonal scale of sx, sy and sz. IDENTITY is reused for this; every
	 * call rewrites all three diagonal entries and changes nothing else in it.
	 */
	public void scale(float sx, float sy, float sz) {
		Matrix4.IDENTITY[0] = sx;
		Matrix4.IDENTITY[5] = sy;
		Matrix4.IDENTITY[10] = sz;
		multiply(values, IDENTITY);
	}

	/**
	 * Post-multiplies by a rotation of angle degrees about axis (x, y, z), converted with pi/180.
	 * The axis is used as given, without normalization, so only a unit axis gives a pure rotation.
	 */
	public void rotate(float angle, float x, float y, float z) {
		Matrix4.angleRad = 0.017453292f * angle;
		Matrix4.cosAngle = (float) Math.cos(Matrix4.angleRad);
		Matrix4.sinAngle = (float) Math.sin(Matrix4.angleRad);
		Matrix4.oneMinusCos = 1.0f - Matrix4.cosAngle;
		Matrix4.mBasisX = x * z * Matrix4.oneMinusCos;
		Matrix4.mBasisY = y * z * Matrix4.oneMinusCos;
		Matrix4.mBasisZ = x * y * Matrix4.oneMinusCos;
		Matrix4.sinScaled = Matrix4.sinAngle * z;
		Matrix4.sinAxisY = Matrix4.sinAngle * y;
		Matrix4.sinAxisX = Matrix4.sinAngle * x;
		// The rotation is laid out column-major in cofactors with zero translation and a bottom
		// row of 0, 0, 0, 1, the affine form multiply expects. Example: 90 degrees about (0, 0, 1)
		// makes cos about 0 and sin 1, so entry 1 becomes 1 and entry 4 becomes -1, turning the x
		// axis onto y.
		Matrix4.cofactors[0] = x * x * Matrix4.oneMinusCos + Matrix4.cosAngle;
		Matrix4.cofactors[1] = Matrix4.mBasisZ + Matrix4.sinScaled;
		Matrix4.cofactors[2] = Matrix4.mBasisX - Matrix4.sinAxisY;
		Matrix4.cofactors[3] = 0.0f;
		Matrix4.cofactors[4] = Matrix4.mBasisZ - Matrix4.sinScaled;
		Matrix4.cofactors[5] = y * y * Matrix4.oneMinusCos + Matrix4.cosAngle;
		Matrix4.cofactors[6] = Matrix4.mBasisY + Matrix4.sinAxisX;
		Matrix4.cofactors[7] = 0.0f;
		Matrix4.cofactors[8] = Matrix4.mBasisX + Matrix4.sinAxisY;
		Matrix4.cofactors[9] = Matrix4.mBasisY - Matrix4.sinAxisX;
		Matrix4.cofactors[10] = z * z * Matrix4.oneMinusCos + Matrix4.cosAngle;
		Matrix4.cofactors[11] = 0.0f;
		Matrix4.cofactors[12] = 0.0f;
		Matrix4.cofactors[13] = 0.0f;
		Matrix4.cofactors[14] = 0.0f;
		Matrix4.cofactors[15] = 1.0f;
		multiply(values, Matrix4.cofactors);
	}

	/**
	 * A null target leaves the matrix unchanged.
	 */
	public void multiplyBy(Matrix4 target) {
		if (target != null) {
			multiply(values, target.values);
		}
	}

	/**
	 * Writes the transpose: entry i*4+j of values lands at j*4+i, so the translation ends in
	 * entries 3, 7 and 11. fromArray reverses this, so the two round-trip.
	 */
	public void toArray(float[] array) {
		array[0] = values[0];
		array[4] = values[1];
		array[8] = values[2];
		array[12] = values[3];
		array[1] = values[4];
		array[5] = values[5];
		array[9] = values[6];
		array[13] = values[7];
		array[2] = values[8];
		array[6] = values[9];
		array[10] = values[10];
		array[14] = values[11];
		array[3] = values[12];
		array[7] = values[13];
		array[11] = values[14];
		array[15] = values[15];
	}

	public void reset() {
		setIdentity(values);
	}

	/**
	 * Post-multiplies by a translation: the upper 3x3 block times (tx, ty, tz) is added to the
	 * translation column, so the offset follows the current axes. After a 90-degree turn about z
	 * from identity, translate(1, 0, 0) adds about (0, 1, 0).
	 */
	public void translate(float tx, float ty, float tz) {
		Matrix4.tmpX = values[0];
		Matrix4.tmpY = values[4];
		Matrix4.tmpZ = values[8];
		values[12] += Matrix4.tmpX * tx + Matrix4.tmpY * ty + Matrix4.tmpZ * tz;
		Matrix4.tmpX = values[1];
		Matrix4.tmpY = values[5];
		Matrix4.tmpZ = values[9];
		values[13] += Matrix4.tmpX * tx + Matrix4.tmpY * ty + Matrix4.tmpZ * tz;
		Matrix4.tmpX = values[2];
		Matrix4.tmpY = values[6];
		Matrix4.tmpZ = values[10];
		values[14] += Matrix4.tmpX * tx + Matrix4.tmpY * ty + Matrix4.tmpZ * tz;
	}

	public void fromArray(float[] array) {
		values[0] = array[0];
		values[1] = array[4];
		values[2] = array[8];
		values[3] = array[12];
		values[4] = array[1];
		values[5] = array[5];
		values[6] = array[9];
		values[7] = array[13];
		values[8] = array[2];
		values[9] = array[6];
		values[10] = array[10];
		values[11] = array[14];
		values[12] = array[3];
		values[13] = array[7];
		values[14] = array[11];
		values[15] = array[15];
	}

	/**
	 * Copies another matrix's entries; a null target resets to identity.
	 */
	public void copyFrom(Matrix4 target) {
		if (target != null) {
			setValues(target.values);
		} else {
			setIdentity(values);
		}
	}

	/**
	 * Overwrites the translation column and leaves the 3x3 block alone, unlike translate, which
	 * offsets along the current axes.
	 */
	public void setTranslation(float tx, float ty, float tz) {
		values[12] = tx;
		values[13] = ty;
		values[14] = tz;
	}

	/**
	 * The parameter shadows the field, hence this.values. Copies the first 16 entries, using the
	 * shared static loopIndex as the counter; the source needs at least 16.
	 */
	public void setValues(float[] values) {
		Matrix4.loopIndex = 0;
		while (Matrix4.loopIndex < 16) {
			this.values[Matrix4.loopIndex] = values[Matrix4.loopIndex];
			++Matrix4.loopIndex;
		}
	}
}
