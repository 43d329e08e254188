/*
 * Robolectric tests that drive MainActivity through the Live helper: starting a scan, pausing it,
 * hitting the fifteen-minute cap, checking the recorder's files on disk, switching the camera
 * view, starting a new scan and opening the library. Each test stores its Live in one field, and
 * the @After method closes it. The @After method also resets the depth property and the GlRecorder
 * draw record that tests read. The static count, scan and scanned helpers are reused by the RTK,
 * save and viewer tests, so their behaviour is shared.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class LiveScanTest {
    private Live live;

    /**
     * Runs after every test. Clearing the property puts depth back to its default for the next
     * test, and clearing the draws stops GL counts leaking from one test into another.
     */
    @After public void close() {
        if (live != null) live.close();
        System.clearProperty("stub.arcore.depth");
        GlRecorder.draws.clear();
    }

    /**
     * Reads the point count that follows "| " and comes before "/ 10 000 000". For example,
     * "Thellësi | 0 / 10 000 000" gives 0. Without a match it returns -1, so a condition such as
     * count > 0 stays false until the status shows a count.
     */
    static int count(String status) {
        Matcher m = Pattern.compile("\\| (\\d+) / 10 000 000").matcher(status);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * Reads the activity's private "scan" button by reflection. The same button starts, pauses and
     * resumes a scan.
     */
    static Button scan(Live live) { return (Button) Live.field(live.activity, "scan"); }

    /** Starts scanning and runs until the scan holds points. */
    static void scanned(Live live) {
        scan(live).performClick();
        // Waits up to 200 frames for a positive count. Callers rely on the store already holding
        // points when this returns.
        live.framesUntil(200, () -> count(live.status()) > 0);
    }

    @Test public void depthScanFillsTheStoreUntilPausedAndStopsAtFifteenMinutes() {
        live = Live.start(MainActivity.class, true);
        scanned(live);
        // Waits until the elapsed-time part of the status reads two seconds.
        live.framesUntil(120, () -> live.status().contains("00:02 / 15:00"));
        String status = live.status();
        int first = count(status);
        assertTrue(status, status.startsWith("Thellësi | ") && status.contains("LIVE: 1/64 zona"));
        assertEquals("Pauzë", scan(live).getText().toString());
        // More frames must raise the count past its first reading, which shows that live scanning
        // keeps adding points.
        live.framesUntil(120, () -> count(live.status()) > first);
        int stored = ((PointStore) Live.field(live.activity, "store")).size();
        // The last GL_POINTS draw must cover every stored point, capped at
        // PointStore.PREVIEW_LIMIT.
        assertEquals(Math.min(stored, PointStore.PREVIEW_LIMIT), GlRecorder.last(GLES20.GL_POINTS));

        scan(live).performClick();
        live.framesUntil(30, () -> live.status().contains("Gati / pauzë"));
        assertEquals("Vazhdo", scan(live).getText().toString());
        // While paused, the count must not change across 30 further frames.
        int paused = count(live.status());
        live.frames(30);
        assertEquals(paused, count(live.status()));

        scan(live).performClick();
        live.frames(15);
        // Moves the shadow clock on by 15 minutes after resuming, so the next frames see the time
        // cap reached.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        live.framesUntil(30, () -> live.status().contains("15:00 / 15:00 • U arritën 15 minuta • ruaj skanimin"));
        // The button reads "Vazhdo" again: reaching the cap leaves the scan paused, not running.
        assertEquals("Vazhdo", scan(live).getText().toString());
    }

    @Test public void withoutDepthApiFeaturePointsFillTheScan() {
        // Set before start so the session is created with depth off. The status must then start
        // with the feature-point label.
        System.setProperty("stub.arcore.depth", "false");
        live = Live.start(MainActivity.class, true);
        scanned(live);
        assertTrue(live.status(), live.status().startsWith("Pika karakteristike • pa Depth API | "));
    }

    @Test public void recorderKeepsKeyframesBridgesAndContinuity() {
        live = Live.start(MainActivity.class, true);
        scanned(live);
        // "(?s)" lets .* cross the status's line breaks. "([2-9]\d|\d{3,})" accepts 20 or more: 19
        // fails, while 20 and 350 pass.
        live.framesUntil(600, () -> live.status().matches("(?s).*Kamera: ([2-9]\\d|\\d{3,}) foto kyçe/lidhëse.*"));
        File dir = (File) Live.field(Live.field(live.activity, "recorder"), "directory");
        // Waits for continuity.jsonl to exist before the directory is listed.
        Live.await(() -> new File(dir, "continuity.jsonl").isFile());
        String[] names = dir.list();
        int jpeg = 0, depth = 0, bridges = 0;
        for (String name : names) {
            if (name.endsWith(".jpg")) {
                jpeg++;
                // Removes ".jpg" (4 characters), so "12.jpg" gives the id "12" that is shared with
                // its sibling files.
                String id = name.substring(0, name.length() - 4);
                // A photo counts for depth only when both a .depth and a .confidence file exist
                // for its id.
                if (new File(dir, id + ".depth").isFile() && new File(dir, id + ".confidence").isFile()) depth++;
                // A photo without a .json sibling fails the test, because read turns the
                // IOException into an AssertionError.
                if (read(new File(dir, id + ".json")).contains("\"capture_role\":\"bridge\"")) bridges++;
            }
        }
        assertTrue("photos " + jpeg, jpeg >= 20);
        assertEquals(jpeg, depth);
        // Bridges must exist but must not be every photo, so keyframes make up the rest.
        assertTrue("bridges " + bridges, bridges > 0 && bridges < jpeg);
    }

    /**
     * Reads the whole file as UTF-8. An I/O failure becomes an AssertionError, so the test fails
     * rather than being skipped.
     */
    static String read(File file) {
        try { return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8); }
        catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    @Test public void viewButtonTurnsTheCameraBackgroundOffAndOn() {
        live = Live.start(MainActivity.class, true);
        live.frames(10);
        // Counts the triangle-strip draws made with the camera background on.
        int strips = GlRecorder.count(GLES20.GL_TRIANGLE_STRIP);
        assertTrue(strips > 0);
        live.tap("Pamja");
        live.frames(10);
        // With "Pamja" toggled off, ten frames add no strip draws, so the count stays the same.
        assertEquals(strips, GlRecorder.count(GLES20.GL_TRIANGLE_STRIP));
        live.tap("Pamja");
        live.frames(10);
        // Toggling "Pamja" back on makes strip draws appear again.
        assertTrue(GlRecorder.count(GLES20.GL_TRIANGLE_STRIP) > strips);
    }

    @Test public void newScanEmptiesPointsAnchorsRecorderAndRtkLog() {
        live = Live.start(MainActivity.class, true);
        scanned(live);
        live.frames(30);
        Object recorder = Live.field(live.activity, "recorder");
        live.tap("Skanim i ri");
        // Confirms the new-scan dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        live.framesUntil(30, () -> count(live.status()) == 0);
        assertFalse(live.status().contains("LIVE: 1/64"));
        // The activity must hold a different recorder object afterwards.
        assertTrue(recorder != Live.field(live.activity, "recorder"));
        // The RTK log is reset to begin with its "ar_frame_ns" header.
        assertEquals("ar_frame_ns", Live.field(live.activity, "rtkLog").toString().split(",")[0]);
        scanned(live);
        // After the reset, a new scan reports its zone again.
        assertTrue(live.status().contains("LIVE: 1/64 zona"));
    }

    @Test public void libraryButtonOpensTheLibrary() {
        live = Live.start(MainActivity.class, true);
        live.tap("Biblioteka • skanimet dhe mjetet 3D");
        // Tapping the library button must start LibraryActivity.
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(live.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
