/*
 * Robolectric tests of the live AI overlay on MainActivity, run through Live, which advances
 * camera frames until a condition holds. Results are read reflectively from the activity's
 * visionOverlay, recorder and vision fields. One test waits for a box and edge outline around the
 * red square, and for its logged observation tied to the wall. The other checks that switching the
 * camera view stops new submissions and clears the overlay.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisionTest {
    private Live live;

    @After public void close() { if (live != null) live.close(); }

    private LiveVision.Result shown() { return (LiveVision.Result) Live.field(Live.field(live.activity, "visionOverlay"), "result"); }

    /** Whether 2D edge segments lie along each of the four sides of the first box (within 3 bitmap px). */
    static boolean outlined(LiveVision.Result result) {
        if (result.boxes.isEmpty()) return false;
        LiveVision.Box b = result.boxes.get(0);
        float near = 3f / 240;
        boolean[] sides = new boolean[4];
        for (float[] s : result.edges) {
            // Each edge segment is judged by its midpoint. It marks a side when that point lies
            // within near of the side's line and within the box's span widened by near.
            float x = (s[0] + s[2]) / 2, y = (s[1] + s[3]) / 2;
            boolean alongY = b.top - near < y && y < b.bottom + near, alongX = b.left - near < x && x < b.right + near;
            sides[0] |= alongY && Math.abs(x - b.left) < near;
            sides[1] |= alongY && Math.abs(x - b.right) < near;
            sides[2] |= alongX && Math.abs(y - b.top) < near;
            sides[3] |= alongX && Math.abs(y - b.bottom) < near;
        }
        return sides[0] && sides[1] && sides[2] && sides[3];
    }

    @Test public void aiLiveBoxesTheSquareAndTiesItToTheWall() throws Exception {
        live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.framesUntil(300, () -> live.status().contains("AI: 1 objekte") && shown() != null && outlined(shown()));
        LiveVision.Box box = shown().boxes.get(0);
        assertEquals("red", box.label);
        // The square's centre, 0.10 m right of and 0.05 m below the start view's centre, 1.5 m away.
        float u = (320 + 500 * 0.10f / 1.5f) / 640, v = (240 + 500 * 0.05f / 1.5f) / 480;
        assertTrue(box.left < u && u < box.right && box.top < v && v < box.bottom);
        // Expected width is 100 / 1.5 / 640 ≈ 0.104 of the image, with 0.02 of slack.
        assertEquals(100f / 1.5f / 640, box.right - box.left, 0.02f);

        File log = new File((File) Live.field(Live.field(live.activity, "recorder"), "directory"), "vision-observations.jsonl");
        live.framesUntil(300, () -> log.isFile() && LiveScanTest.read(log).contains("\"observations\":3"));
        String[] lines = LiveScanTest.read(log).split("\n");
        JSONObject row = new JSONObject(lines[lines.length - 1]).getJSONArray("observations").getJSONObject(0);
        assertEquals("red", row.getString("label"));
        assertEquals(1, row.getInt("candidate_id"));
        assertEquals(1, row.getInt("anchor_id"));
        JSONArray contact = row.getJSONArray("surface_contact_anchor_xyz_m");
        // The contact point sits near the square: about 1.5 m ahead along -Z and 0.10 m to the
        // right.
        assertEquals(-1.5, contact.getDouble(2), 0.05);
        assertEquals(0.10, contact.getDouble(0), 0.05);

        live.tap("AI LIVE: ON");
        live.framesUntil(30, () -> live.status().contains("\nAI jo aktive\n"));
        assertNull(shown());
    }

    @Test public void cameraViewOffStopsTheOffers() {
        live = Live.start(MainActivity.class, true);
        live.framesUntil(300, () -> shown() != null);
        live.tap("Pamja");
        LiveVision vision = (LiveVision) Live.field(live.activity, "vision");
        live.frames(20);
        // After 20 frames to settle, lastSubmit must not move over 40 more frames.
        long submitted = (long) Live.field(vision, "lastSubmit");
        live.frames(40);
        assertEquals(submitted, (long) Live.field(vision, "lastSubmit"));
        assertNull(shown());
    }
}
