/*
 * Enforces a fifteen-minute limit on active scanning, together with the PointStore.LIMIT vertex
 * cap. start refuses once either limit is reached, and repeated start calls while running keep the
 * first start time.
 */
package al.meshyandi;

/// Counts only active scanning time; pausing keeps the time accumulated so far.
final class ScanBudget {
    static final long LIMIT_MS = 15L * 60L * 1_000L;

    private long accumulated;
    private long started;
    private boolean running;

    boolean start(long nowMs, int vertices) {
        if (exhausted(nowMs, vertices)) return false;
        if (!running) {
            started = nowMs;
            running = true;
        }
        return true;
    }

    void pause(long nowMs) {
        if (running) {
            accumulated = elapsed(nowMs);
            running = false;
        }
    }

    long elapsed(long nowMs) {
        // A negative span, from a clock that went backwards, counts as zero.
        return accumulated + (running ? Math.max(0, nowMs - started) : 0);
    }

    boolean exhausted(long nowMs, int vertices) {
        return elapsed(nowMs) >= LIMIT_MS
                || vertices >= PointStore.LIMIT;
    }

    void reset() {
        accumulated = 0;
        running = false;
    }
}
