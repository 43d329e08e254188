// Stand-in for ARCore's Pose (com.google.ar.core), which no registry reached here serves: a rigid
// transform, translation plus unit quaternion (x, y, z, w), with the members that MeshyAndI calls.
package com.google.ar.core;

/**
 * Offers only translation, rotation, matrix, inverse, compose and point transform, while ARCore's
 * Pose has more, such as IDENTITY, makeTranslation and getXAxis.
 */
public class Pose {
    private final float x, y, z, qx, qy, qz, qw;

    public Pose(float[] translation, float[] rotation) {
        x = translation[0]; y = translation[1]; z = translation[2];
        double n = Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1]
                + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
        qx = (float) (rotation[0] / n); qy = (float) (rotation[1] / n);
        qz = (float) (rotation[2] / n); qw = (float) (rotation[3] / n);
    }

    public float tx() { return x; }
    public float ty() { return y; }
    public float tz() { return z; }
    public float[] getTranslation() { return new float[] {x, y, z}; }
    public float[] getRotationQuaternion() { return new float[] {qx, qy, qz, qw}; }

    /** Column-major 4x4: the rotation in m[0..10], the translation in m[12..14]. */
    public void toMatrix(float[] m, int offset) {
        m[offset] = 1 - 2 * (qy * qy + qz * qz);
        m[offset + 1] = 2 * (qx * qy + qz * qw);
        m[offset + 2] = 2 * (qx * qz - qy * qw);
        m[offset + 3] = 0;
        m[offset + 4] = 2 * (qx * qy - qz * qw);
        m[offset + 5] = 1 - 2 * (qx * qx + qz * qz);
        m[offset + 6] = 2 * (qy * qz + qx * qw);
        m[offset + 7] = 0;
        m[offset + 8] = 2 * (qx * qz + qy * qw);
        m[offset + 9] = 2 * (qy * qz - qx * qw);
        m[offset + 10] = 1 - 2 * (qx * qx + qy * qy);
        m[offset + 11] = 0;
        m[offset + 12] = x; m[offset + 13] = y; m[offset + 14] = z; m[offset + 15] = 1;
    }

    public Pose inverse() {
        float[] t = rotate(-qx, -qy, -qz, qw, -x, -y, -z);
        return new Pose(t, new float[] {-qx, -qy, -qz, qw});
    }

    /** this ∘ other: applies other first, then this. */
    public Pose compose(Pose o) {
        float[] t = rotate(qx, qy, qz, qw, o.x, o.y, o.z);
        return new Pose(new float[] {t[0] + x, t[1] + y, t[2] + z}, new float[] {
                qw * o.qx + qx * o.qw + qy * o.qz - qz * o.qy,
                qw * o.qy - qx * o.qz + qy * o.qw + qz * o.qx,
                qw * o.qz + qx * o.qy - qy * o.qx + qz * o.qw,
                qw * o.qw - qx * o.qx - qy * o.qy - qz * o.qz});
    }

    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        float[] t = rotate(qx, qy, qz, qw, in[inOffset], in[inOffset + 1], in[inOffset + 2]);
        out[outOffset] = t[0] + x; out[outOffset + 1] = t[1] + y; out[outOffset + 2] = t[2] + z;
    }

    /** v' = v + 2w(q×v) + 2q×(q×v) for the unit quaternion (q, w). */
    private static float[] rotate(float qx, float qy, float qz, float qw, float vx, float vy, float vz) {
        float cx = qy * vz - qz * vy, cy = qz * vx - qx * vz, cz = qx * vy - qy * vx;
        float dx = qy * cz - qz * cy, dy = qz * cx - qx * cz, dz = qx * cy - qy * cx;
        return new float[] {vx + 2 * (qw * cx + dx), vy + 2 * (qw * cy + dy), vz + 2 * (qw * cz + dz)};
    }
}
