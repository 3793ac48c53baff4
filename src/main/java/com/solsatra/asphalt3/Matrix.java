/*
 * Builds and combines fixed-point transforms held in 4096-scaled ints. The set methods overwrite
 * all twelve fields with an identity, rotation, scale or translation. scale, rotateX and rotateY
 * build that transform in the single static scratch matrix and fold it into this one through
 * multiply. Rotation entries come from FixedMath sin and cos lookups.
 */
package com.solsatra.asphalt3;

// Fixed-point (4096 = 1.0) 3x3 matrix with a translation column
public class Matrix {
    public int m00, m01, m02, m10, m11, m12, m20, m21, m22, m03, m13, m23;
    static Matrix scratch = new Matrix();

    Matrix() {
        setIdentity();
    }

    void setIdentity() {
        m00 = 4096;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = 4096;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 4096;
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    void setRotationX(int angle) {
        int sin = FixedMath.sinLookup(angle);
        int cos = FixedMath.cosLookup(angle);

        m00 = 4096;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = cos;
        m12 = sin;
        m20 = 0;
        m21 = -sin;
        m22 = cos;
        m03 = 0;
        m13 = 0;
        m23 = 0;

    }

    void setScale(int sx, int sy, int sz) {

        m00 = sx;
        m10 = 0;
        m20 = 0;
        m03 = 0;
        m01 = 0;
        m11 = sy;
        m21 = 0;
        m13 = 0;
        m02 = 0;
        m12 = 0;
        m22 = sz;
        m23 = 0;
    }

    /**
     * setRotationX puts sin in m12 and -sin in m21, while this puts -sin in m02 and sin in m20.
     */
    void setRotationY(int angle) {
        int sin = FixedMath.sinLookup(angle);
        int cos = FixedMath.cosLookup(angle);

        m00 = cos;
        m01 = 0;
        m02 = -sin;
        m10 = 0;
        m11 = 4096;
        m12 = 0;
        m20 = sin;
        m21 = 0;
        m22 = cos;
        m03 = 0;
        m13 = 0;
        m23 = 0;

    }

    void scale(int x, int y, int z) {
        scratch.setIdentity();
        // Arguments use a 256 = 1.0 scale and are converted to 4096, so 256 gives 4096 and 512
        // gives 8192, which doubles that axis.
        scratch.setScale(x * 4096 >> 8, y * 4096 >> 8, z * 4096 >> 8);
        multiply(scratch);

    }


    void rotateX(int angle) {
        scratch.setIdentity();
        scratch.setRotationX(angle);
        multiply(scratch);
    }

    void setTranslation(int x, int y, int z) {
        m00 = 4096;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = 4096;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 4096;
        // Translation is stored shifted left 4, so 100 becomes 1600.
        m03 = x << 4;
        m13 = y << 4;
        m23 = z << 4;
    }

    void rotateY(int angle) {
        scratch.setIdentity();
        scratch.setRotationY(angle);
        multiply(scratch);
    }

    /**
     * Combines src into this matrix using this matrix's old coefficients. Each row saves them in
     * locals because its fields are overwritten partway through the row. Each sum is shifted right
     * 12 to stay on the 4096 scale (4096 × 4096 >> 12 = 4096), and the arithmetic shift rounds
     * negatives down. The translation column adds src's translation mapped through the old
     * coefficients.
     */
    void multiply(final Matrix src) {
        int a0 = src.m00;
        int a1 = src.m01;
        int a2 = src.m02;
        int b0 = src.m10;
        int b1 = src.m11;
        int b2 = src.m12;
        int c0 = src.m20;
        int c1 = src.m21;
        int c2 = src.m22;
        int d0 = src.m03;
        int d1 = src.m13;
        int d2 = src.m23;

        // First row
        int e0 = m00;
        int e1 = m10;
        int e2 = m20;

        m00 = e0 * a0 + e1 * a1 + e2 * a2 >> 12;
        m10 = e0 * b0 + e1 * b1 + e2 * b2 >> 12;
        m20 = e0 * c0 + e1 * c1 + e2 * c2 >> 12;
        m03 += e0 * d0 + e1 * d1 + e2 * d2 >> 12;

        // Second row
        int f0 = m01;
        int f1 = m11;
        int f2 = m21;

        m01 = f0 * a0 + f1 * a1 + f2 * a2 >> 12;
        m11 = f0 * b0 + f1 * b1 + f2 * b2 >> 12;
        m21 = f0 * c0 + f1 * c1 + f2 * c2 >> 12;
        m13 += f0 * d0 + f1 * d1 + f2 * d2 >> 12;

        // Third row
        int g0 = m02;
        int g1 = m12;
        int g2 = m22;

        m02 = a0 * g0 + a1 * g1 + a2 * g2 >> 12;
        m12 = b0 * g0 + b1 * g1 + b2 * g2 >> 12;
        m22 = g0 * c0 + g1 * c1 + g2 * c2 >> 12;
        m23 += g0 * d0 + g1 * d1 + g2 * d2 >> 12;
    }

}
