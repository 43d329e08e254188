/*
 * Turns detection boxes from live vision results into 3D surface contact points and tracks them
 * across frames as numbered candidates. For each new result, update skips movable labels and
 * hit-tests each box center against ARCore planes and depth points. It expresses the hit in the
 * active anchor's frame, then merges it with a recent nearby contact of the same label or starts a
 * new one. Each processed result records one JSON observation batch through the recorder and
 * refreshes hint. clear resets the contacts and ids. The class has no synchronization of its own.
 */
package al.meshyandi;

import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VisionAssociations {
    private static final class Contact {
        int id;
        int anchor;
        String label;
        float[] xyz;
        int hits;
        long last;
    }

    /**
     * Ordered oldest first and capped at 512 by dropping from the front.
     */
    private final List<Contact> contacts = new ArrayList<>();
    /**
     * Timestamp of the last result handled, so the same result passed again is skipped.
     */
    private long processed;
    private int nextId = 1;
    String hint = "Lidhje 3D: prit sipërfaqen e matur";

    void clear() {
        contacts.clear();
        processed = 0;
        nextId = 1;
        hint = "Lidhje 3D: prit sipërfaqen e matur";
    }

    void update(LiveVision.Result result, Frame frame, LiveAnchorMap anchors,
                RgbdRecorder recorder, int width, int height) {
        // processed is set before the work, so a result that fails is not retried.
        if (result.timestamp == processed) return;
        processed = result.timestamp;
        try {
            int matched = 0;
            int stable = 0;
            JSONArray rows = new JSONArray();
            for (LiveVision.Box box : result.boxes) {
                if (VisionGeometry.movable(box.label)) continue;
                float centerX = (box.left + box.right) * 0.5F;
                float centerY = (box.top + box.bottom) * 0.5F;
                // The box center is treated as normalized and scaled by the view width and height
                // to get pixels.
                for (HitResult hit : frame.hitTest(centerX * width, centerY * height)) {
                    // Uses only tracked hits between 0.25 and 5 m from the camera.
                    if (hit.getTrackable().getTrackingState() != TrackingState.TRACKING
                            || hit.getDistance() < 0.25F || hit.getDistance() > 5.0F) continue;
                    Trackable hitTrackable = hit.getTrackable();
                    // Plane hits count only inside the plane's polygon, and trackables other than
                    // planes and depth points are ignored.
                    boolean plane = hitTrackable instanceof Plane
                            && ((Plane) hitTrackable).isPoseInPolygon(hit.getHitPose());
                    if (!plane && !(hitTrackable instanceof DepthPoint)) continue;
                    // Keeps the translation of cameraToAnchor(camera) composed with the inverse
                    // camera pose and the hit pose.
                    float[] xyz = anchors.cameraToAnchor(frame.getCamera().getPose())
                            .compose(frame.getCamera().getPose().inverse())
                            .compose(hit.getHitPose())
                            .getTranslation();
                    // Nearest earlier contact of the same label within 12 cm on the same anchor
                    Contact found = null;
                    // 0.0144 is 0.12 squared, so squared distances are compared; an offset of
                    // (0.1, 0, 0.05) gives 0.0125 and matches.
                    double best = 0.0144;
                    for (Contact stored : contacts) {
                        // Skips contacts on another anchor, with another label, already matched in
                        // this frame, or unseen for more than 3 s.
                        if (stored.anchor != anchors.activeId()
                                || !stored.label.equals(box.label)
                                || stored.last == frame.getTimestamp()
                                || frame.getTimestamp() - stored.last > 3_000_000_000L) continue;
                        double sum = 0;
                        for (int i = 0; i < 3; i++) {
                            sum += (xyz[i] - stored.xyz[i]) * (xyz[i] - stored.xyz[i]);
                        }
                        if (sum < best) {
                            best = sum;
                            found = stored;
                        }
                    }
                    if (found == null) {
                        // At 512 contacts, the oldest is removed before the new one is added.
                        if (contacts.size() >= 512) contacts.remove(0);
                        found = new Contact();
                        found.id = nextId++;
                        found.anchor = anchors.activeId();
                        found.label = box.label;
                        found.xyz = xyz;
                        contacts.add(found);
                    }
                    found.hits++;
                    found.last = frame.getTimestamp();
                    matched++;
                    // A contact counts as stable from its third observation onward.
                    if (found.hits >= 3) stable++;
                    rows.put(new JSONObject()
                            .put("candidate_id", found.id)
                            .put("label", box.label)
                            .put("score", box.score)
                            .put("anchor_id", found.anchor)
                            .put("surface_contact_anchor_xyz_m", new JSONArray(xyz))
                            .put("observations", found.hits)
                            .put("source", plane ? "tracked_plane" : "depth_point")
                            .put("box_view_normalized", new JSONArray(new float[]{
                                    box.left, box.top, box.right, box.bottom
                            })));
                    // Only the first usable hit per box is used.
                    break;
                }
            }
            hint = "Lidhje sipërfaqeje: " + matched + " • përsëritur ≥3: " + stable
                    + " (paraprake)";
            // One batch is recorded per processed result, even when rows is empty.
            recorder.recordVision(new JSONObject()
                    .put("version", 1)
                    .put("source_frame_ns", result.timestamp)
                    .put("association_frame_ns", frame.getTimestamp())
                    .put("method", "semantic box center + ARCore surface hit; provisional, not object geometry or pose correction")
                    .put("observations", rows));
        } catch (Exception ignored) {
            // Any exception from hit testing, pose math or recording is swallowed and only changes
            // hint.
            hint = "Lidhje 3D: prit referencën";
        }
    }
}
