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

    @Test public void aiLiveBoxesTheSquareAndTiesItToTheWall() throws Exception {
        live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.framesUntil(300, () -> live.status().contains("AI: 1 objekte") && shown() != null);
        LiveVision.Box box = shown().boxes.get(0);
        assertEquals("red", box.label);
        // The square's centre, 0.10 m right of and 0.05 m below the start view's centre, 1.5 m away.
        float u = (320 + 500 * 0.10f / 1.5f) / 640, v = (240 + 500 * 0.05f / 1.5f) / 480;
        assertTrue(box.left < u && u < box.right && box.top < v && v < box.bottom);
        assertEquals(100f / 1.5f / 640, box.right - box.left, 0.02f);
        assertTrue(shown().edges.size() > 0);

        File log = new File((File) Live.field(Live.field(live.activity, "recorder"), "directory"), "vision-observations.jsonl");
        live.framesUntil(300, () -> log.isFile() && LiveScanTest.read(log).contains("\"observations\":3"));
        String[] lines = LiveScanTest.read(log).split("\n");
        JSONObject row = new JSONObject(lines[lines.length - 1]).getJSONArray("observations").getJSONObject(0);
        assertEquals("red", row.getString("label"));
        assertEquals(1, row.getInt("candidate_id"));
        assertEquals(1, row.getInt("anchor_id"));
        JSONArray contact = row.getJSONArray("surface_contact_anchor_xyz_m");
        assertEquals(-1.5, contact.getDouble(2), 0.05);
        assertEquals(0.10, contact.getDouble(0), 0.05);

        live.tap("AI LIVE: ON");
        live.frames(10);
        assertTrue(live.status(), live.status().contains("\nAI jo aktive\n"));
        assertNull(shown());
    }

    @Test public void cameraViewOffStopsTheOffers() {
        live = Live.start(MainActivity.class, true);
        live.framesUntil(300, () -> shown() != null);
        live.tap("Pamja");
        LiveVision vision = (LiveVision) Live.field(live.activity, "vision");
        live.frames(20);
        long submitted = (long) Live.field(vision, "lastSubmit");
        live.frames(40);
        assertEquals(submitted, (long) Live.field(vision, "lastSubmit"));
        assertNull(shown());
    }
}
