/*
 * Holds a 4x4 column-major float matrix that starts as identity and composes transforms onto it
 * with android.opengl.Matrix, so each new transform applies after the ones already there. Frustum,
 * rotate and concat write their product into a shared scratch array and then copy it back, so
 * calls on one instance must not overlap across threads.
 */
package com.linecorp.b612.android.filter.oasis.utils;

import android.opengl.Matrix;

import java.text.DecimalFormat;

/**
 * 행렬 유틸 코드
 */
public class GLMatrix {

    public static GLMatrix NULL = new GLMatrix();

    private float[] m = new float[16];
    /**
     * The first half holds the operand or a mapped point, and the second half receives each
     * product before it is copied into m.
     */
    private float[] temp = new float[32];

    public GLMatrix() {
        reset();
    }

    public void reset() {
        Matrix.setIdentityM(m, 0);
    }

    public void postFrustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(temp, 0, left, right, bottom, top, near, far);
        // The new matrix is the left factor, so it applies after the existing transform. The
        // output goes to the other half of temp so the inputs are not overwritten mid-multiply.
        Matrix.multiplyMM(temp, 16, temp, 0, m, 0);
        System.arraycopy(temp, 16, m, 0, 16);
    }

    public String toString() {
        DecimalFormat df = new DecimalFormat("0.###");

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 4; i++) {
            sb.append("[");
            sb.append(df.format(m[i]));
            sb.append(", ");
            sb.append(df.format(m[i + 4]));
            sb.append(", ");
            sb.append(df.format(m[i + 8]));
            sb.append(", ");
            sb.append(df.format(m[i + 12]));
            sb.append("]");
        }
        return sb.toString();
    }

    public void postScale(float x, float y, float z) {
        // Index mi is the start of column i, so rows 0 to 2 are scaled by x, y and z.
        for(int i = 0; i < 4; i++) {
            int mi = i * 4;
            m[mi] *= x;
            m[mi + 1] *= y;
            m[mi + 2] *= z;
        }
    }

    public void postTranslate(float x, float y, float z) {
        m[12] += x;
        m[13] += y;
        m[14] += z;
    }

    public void postRotate(float angle, float x, float y, float z) {
        Matrix.setRotateM(temp, 0, angle, x, y, z);
        Matrix.multiplyMM(temp, 16, temp, 0, m, 0);
        System.arraycopy(temp, 16, m, 0, 16);
    }

    public void postConcat(GLMatrix m) {
        Matrix.multiplyMM(temp, 16, m.getM(), 0, this.m, 0);
        System.arraycopy(temp, 16, this.m, 0, 16);
    }

    public float[] getM() {
        return m;
    }

    public void mapPoints(float[] pts) {
        // Each point takes four floats; a length of 10 maps two points and leaves the last two
        // floats unchanged.
        for(int i = 0, loop = pts.length / 4; i < loop; i++) {
            Matrix.multiplyMV(temp, 0, m, 0, pts, i * 4);
            System.arraycopy(temp, 0, pts, i * 4, 4);
        }
    }

    public Vector3 getRowVector3(int row) {
        return new Vector3(m[row], m[row + 4], m[row + 8]);
    }
}
