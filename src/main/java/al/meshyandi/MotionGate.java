/*
 * Reports when a stream of poses has been slow enough. accept returns true only after consecutive
 * samples stay within 0.8 position units per second and π/2 radians per second for at least 500
 * ms.
 */
package al.meshyandi;

/** Accepts poses only after the phone has moved and rotated slowly for half a second. */
final class MotionGate {
    private long previous, stableSince;
    private float x, y, z, qx, qy, qz, qw;

    void reset() { previous = stableSince = 0L; }

    boolean accept(long nanos, float tx, float ty, float tz, float[] q) {
        if (nanos == previous) return false;
        double dt = (nanos - previous) * 1e-9, speed = 0, angle = 0;
        boolean stable = previous != 0 && dt > 0 && dt < 1;
        if (stable) {
            speed = Math.sqrt((tx-x)*(tx-x) + (ty-y)*(ty-y) + (tz-z)*(tz-z));
            // The absolute value treats q and -q as the same rotation, and the clamp keeps acos
            // defined when rounding pushes the dot just above 1.
            float dot = Math.min(1f, Math.abs(q[0]*qx + q[1]*qy + q[2]*qz + q[3]*qw));
            angle = 2 * Math.acos(dot);
            stable = speed / dt <= 0.8 && angle / dt <= Math.PI / 2;
        }
        previous = nanos; x = tx; y = ty; z = tz; qx = q[0]; qy = q[1]; qz = q[2]; qw = q[3];
        if (!stable || stableSince == 0) stableSince = nanos;
        return stable && nanos - stableSince >= 500_000_000L;
    }
}
