/*
 * Keeps up to 64 ARCore anchors for one session, each marking a zone of a live scan; each store id
 * is the list index plus one. update re-reads each anchor's tracking state and pose matrix and
 * pushes them to the PointStore. prepare then reuses or creates the anchor near the camera and
 * selects it in the store. cameraToAnchor expresses a camera pose in the active anchor's frame.
 * The arrays share their indices with the anchors list.
 */
package al.meshyandi;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bounded metric anchor atlas for long-running LIVE scans. */
final class LiveAnchorMap implements AutoCloseable {
    private static final int MAX_ANCHORS_PER_SESSION = 64;
    static final float CAPTURE_RADIUS = 2.5F;
    /**
     * Lets the active anchor be up to this many metres farther away than the nearest one before
     * switching, so the choice does not flip between two close anchors.
     */
    private static final double HYSTERESIS = 0.20;

    private final List<Anchor> anchors = new ArrayList<>();
    private final float[][] last = new float[MAX_ANCHORS_PER_SESSION][];
    private final Pose[] poses = new Pose[MAX_ANCHORS_PER_SESSION];
    private final TrackingState[] lastStates =
            new TrackingState[MAX_ANCHORS_PER_SESSION];
    /**
     * active is -1 when no anchor is selected; stale counts the anchors that were not tracking in
     * the last update.
     */
    private int active = -1, stale;
    private long lastAdjustment;
    private String hint = "";

    void update(PointStore store, long now) {
        stale = 0;
        for (int i = 0; i < anchors.size(); i++) {
            Anchor a = anchors.get(i);
            TrackingState state = a.getTrackingState();
            lastStates[i] = state;
            if (state == TrackingState.TRACKING) {
                Pose pose = a.getPose();
                float[] matrix = new float[16];
                pose.toMatrix(matrix, 0);
                PointStore.validatePose(matrix);
                if (last[i] != null) {
                    double d = 0;
                    // This is the squared change in translation; 1e-4 is a move of 1 cm, which
                    // counts as a map adjustment.
                    for (int j = 12; j < 15; j++)
                        d += (matrix[j] - last[i][j]) * (matrix[j] - last[i][j]);
                    if (d > 1e-4) lastAdjustment = now;
                }
                poses[i] = pose;
                last[i] = matrix;
            } else stale++;
            // Anchors that are not tracking keep their last known matrix; the state code is 1 for
            // tracking, 2 for paused and 3 otherwise.
            if (last[i] != null) store.setAnchor(i + 1, last[i],
                    state == TrackingState.TRACKING ? 1
                            : state == TrackingState.PAUSED ? 2 : 3);
        }
    }

    boolean prepare(Session session, Pose camera, PointStore store) {
        int nearest = -1; double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < anchors.size(); i++) {
            double d = distance(camera, poses[i]);
            if (d < best) { best = d; nearest = i; }
        }
        // Example: nearest at 1.0 m and active at 1.15 m gives a radius of 1.2, so active is kept;
        // with active at 1.3 m the nearest one wins.
        double effectiveRadius = Math.min(CAPTURE_RADIUS, HYSTERESIS + best);
        if (active >= 0 && distance(camera, poses[active]) <= effectiveRadius)
            nearest = active;
        if (nearest >= 0 && distance(camera, poses[nearest]) <= CAPTURE_RADIUS) {
            // A nearby anchor that is not tracking blocks capture instead of letting a second
            // anchor be made beside it.
            if (lastStates[nearest] != TrackingState.TRACKING) {
                hint = lastStates[nearest] == TrackingState.STOPPED
                        ? "Referenca u humb; ruaj dhe nis skanim të ri"
                        : "Prit rigjurmimin e zonës; nuk shtohen pika";
                return false;
            }
            active = nearest; store.selectAnchor(active + 1); hint = ""; return true;
        }
        if (anchors.size() >= MAX_ANCHORS_PER_SESSION) {
            hint = "64 zona LIVE: ruaj dhe nis skanim të ri për zonë tjetër";
            return false;
        }
        Anchor created = session.createAnchor(camera);
        if (created.getTrackingState() != TrackingState.TRACKING) {
            created.detach(); hint = "Prit referencën LIVE"; return false;
        }
        int id = anchors.size(); float[] m = new float[16];
        created.getPose().toMatrix(m, 0);
        // If the store rejects the matrix, the new anchor is detached so it is not left without an
        // entry.
        try {
            store.setAnchor(id + 1, m, 1);
        } catch (RuntimeException e) {
            created.detach();
            throw e;
        }
        anchors.add(created); poses[id] = created.getPose(); last[id] = m;
        lastStates[id] = TrackingState.TRACKING;
        active = id; store.selectAnchor(active + 1); hint = ""; return true;
    }

    Pose cameraToAnchor(Pose camera) {
        if (active < 0 || lastStates[active] != TrackingState.TRACKING)
            throw new IllegalStateException("Anchor not tracking");
        // Composing the inverse of the anchor pose with the camera pose gives the camera in anchor
        // coordinates.
        return poses[active].inverse().compose(camera);
    }

    int activeId() { return active + 1; }
    private static double distance(Pose a, Pose b) {
        // A slot without a pose is never the nearest.
        if (b == null) return Double.POSITIVE_INFINITY;
        double x = a.tx() - b.tx(), y = a.ty() - b.ty(), z = a.tz() - b.tz();
        return Math.sqrt(x * x + y * y + z * z);
    }
    /**
     * The hint takes precedence. The adjustment note shows while now is within 3,000,000,000 units
     * of the last adjustment, which is three seconds if now is in nanoseconds.
     */
    String status(long now) { return !hint.isEmpty() ? hint
            : "LIVE: " + anchors.size() + "/" + MAX_ANCHORS_PER_SESSION + " zona"
            + (stale > 0 ? " • " + stale + " me pozë të fundit" : "")
            + (lastAdjustment > 0 && now - lastAdjustment < 3_000_000_000L
            ? " • harta u përditësua" : ""); }
    /**
     * Detaches every anchor and resets all state to its initial values.
     */
    @Override public void close() {
        for (Anchor a : anchors) a.detach();
        anchors.clear(); Arrays.fill(last, null); Arrays.fill(poses, null);
        Arrays.fill(lastStates, null); active = -1; stale = 0;
        hint = ""; lastAdjustment = 0;
    }
}
