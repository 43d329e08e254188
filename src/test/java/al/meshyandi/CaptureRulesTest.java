/*
 * Unit-tests the scanner's capture rules without an activity: centimetre deduplication and
 * anchor-relative point storage, the scanning-time budget, the motion and depth gates, trajectory
 * files, freshness of vision results, photo continuity, camera-config choice and library id
 * checks. Each test builds its own objects on fresh temporary directories, so no state crosses
 * tests. Most expected values sit just inside or just outside a threshold so that the threshold
 * itself is pinned.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CaptureRulesTest {
    /**
     * Each call makes a new temporary directory, so stores never share files.
     */
    private static PointStore store() throws IOException { return new PointStore(Files.createTempDirectory("store").toFile()); }

    /** A pose turned 90° about Y and moved to (1, 2, 3), column-major. */
    private static final float[] TURNED = {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 2, 3, 1};

    /**
     * The first three local points give size 2: the first two fall in the same centimetre cell and
     * merge, while −0.001 lies in the neighbouring cell.
     */
    @Test public void storeKeepsOnePointPerCentimetreAndAnchorAndExportsWorldCoordinates() throws IOException {
        PointStore store = store();
        store.addLocal(0.001f, 0.001f, 0.001f); store.addLocal(0.009f, 0.002f, 0.003f);
        store.addLocal(-0.001f, 0.001f, 0.001f);
        assertEquals(2, store.size());
        // After selecting anchor 1, three more points give size 4, so one of them is refused; the
        // anchor row written later reports 2 points for anchor 1.
        store.setAnchor(1, TURNED, 1); store.selectAnchor(1);
        store.add(1.5f, 2, 3);
        store.addLocal(0.001f, 0.001f, 0.001f);
        store.addLocal(9, 0, 0);
        assertEquals(4, store.size());
        // After setAnchor with state argument 2 the written row reads PAUSED_LAST_KNOWN, and the
        // next addLocal leaves the size at 4.
        store.setAnchor(1, TURNED, 2);
        store.addLocal(0.5f, 0, 0);
        assertEquals(4, store.size());
        // Changes made while the snapshot is open must not reach it: the identity pose and the 0.7
        // m point set below are absent from what it writes.
        try (PointStore.Snapshot snapshot = store.snapshot()) {
            store.setAnchor(1, PointStore.identity(), 1);
            store.addLocal(0.7f, 0, 0);
            ByteArrayOutputStream ply = new ByteArrayOutputStream();
            snapshot.writePly(ply);
            byte[] bytes = ply.toByteArray();
            // Reads only the last four 15-byte records (three floats plus three colour bytes) and
            // skips two, landing on the point added in world coordinates.
            ByteBuffer b = ByteBuffer.wrap(bytes, bytes.length - 4 * 15, 4 * 15).order(ByteOrder.LITTLE_ENDIAN);
            b.position(b.position() + 2 * 15);
            // The point was stored relative to TURNED and comes back as (1.5, 2, 3), so export
            // applies the pose from snapshot time.
            assertEquals(1.5f, b.getFloat(), 1e-6f); assertEquals(2f, b.getFloat(), 1e-6f); assertEquals(3f, b.getFloat(), 1e-6f);
            ByteArrayOutputStream anchors = new ByteArrayOutputStream();
            snapshot.writeAnchors(anchors);
            // The row holds id 1, two points, the state, then TURNED's first column (0, 0, −1).
            assertTrue(anchors.toString(), anchors.toString().contains("\n1,2,PAUSED_LAST_KNOWN,0.0,0.0,-1.0,"));
        }
        // The point added during the snapshot counts once it is closed, giving 5.
        assertEquals(5, store.size());
    }

    @Test public void anchorPosesMustBeRigid() throws IOException {
        PointStore store = store();
        // A reflection (determinant −1) and a scale of 2 are both refused as non-rigid, as are
        // anchor id 65 and selecting anchor 2, which was never set.
        assertThrows(IllegalArgumentException.class, () -> store.setAnchor(1, new float[] {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, 1));
        assertThrows(IllegalArgumentException.class, () -> store.setAnchor(1, new float[] {2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, 1));
        assertThrows(IllegalArgumentException.class, () -> store.setAnchor(65, PointStore.identity(), 1));
        assertThrows(IllegalArgumentException.class, () -> store.selectAnchor(2));
    }

    /**
     * Worked numbers: 1,000 to 601,000 counts 600,000, and the pause freezes elapsed at that
     * value; restarting at 5,000,000 runs out at 5,300,000, so the limit is 900,000 in total. Once
     * exhausted, starts are refused until reset.
     */
    @Test public void budgetCountsOnlyScanningTime() {
        ScanBudget budget = new ScanBudget();
        assertTrue(budget.start(1_000, 0));
        budget.pause(601_000);
        assertEquals(600_000, budget.elapsed(5_000_000));
        assertTrue(budget.start(5_000_000, 0));
        assertFalse(budget.exhausted(5_299_999, 0));
        assertTrue(budget.exhausted(5_300_000, 0));
        budget.pause(5_300_000);
        assertFalse(budget.start(6_000_000, 0));
        budget.reset();
        // Even after reset, a second argument of 10,000,000 makes start refuse.
        assertFalse(budget.start(0, 10_000_000));
    }

    @Test public void motionGateWantsHalfASecondOfSlowSteadyMotion() {
        MotionGate gate = new MotionGate();
        float[] q = {0, 0, 0, 1};
        long ms = 1_000_000;
        // Frames every 33 ms moving 1 mm each: frames 0–15 span 495 ms and are refused, and frame
        // 16 at 528 ms is the first accepted.
        for (int i = 0; i <= 15; i++) assertFalse(gate.accept(1000 * ms + i * 33 * ms, i * 0.001f, 0, 0, q));
        assertTrue(gate.accept(1000 * ms + 16 * 33 * ms, 0.016f, 0, 0, q));
        // A 0.1 m jump within one frame is refused, and the next slow frame is refused too, so a
        // fast step restarts the steady window.
        assertFalse("fast", gate.accept(1000 * ms + 17 * 33 * ms, 0.116f, 0, 0, q));
        assertFalse(gate.accept(1000 * ms + 18 * 33 * ms, 0.117f, 0, 0, q));
        float s = (float) Math.sin(0.1);
        gate.reset();
        for (int i = 0; i <= 16; i++) gate.accept(i * 33 * ms + 1, 0, 0, 0, q);
        // The quaternion (0, sin 0.1, 0, cos 0.1) turns about 0.2 rad around Y within one frame.
        assertFalse("turning", gate.accept(17 * 33 * ms + 1, 0, 0, 0, new float[] {0, s, 0, (float) Math.cos(0.1)}));
    }

    @Test public void depthNeedsConfidenceRangeAndAgreeingNeighbours() {
        // A 3 × 3 depth image with a row stride of 6 bytes, every depth 2000 and every confidence
        // 255; both the centre and a corner pass.
        ByteBuffer depth = ByteBuffer.allocate(3 * 3 * 2).order(ByteOrder.LITTLE_ENDIAN), confidence = ByteBuffer.allocate(9);
        for (int i = 0; i < 9; i++) { depth.putShort(i * 2, (short) 2000); confidence.put(i, (byte) 255); }
        assertTrue(DepthQuality.accept(depth, confidence, 1, 1, 3, 3, 6, 2, 3, 1));
        assertTrue("corner", DepthQuality.accept(depth, confidence, 0, 0, 3, 3, 6, 2, 3, 1));
        // Confidence 179 at the centre alone is enough to refuse it.
        confidence.put(4, (byte) 179);
        assertFalse(DepthQuality.accept(depth, confidence, 1, 1, 3, 3, 6, 2, 3, 1));
        confidence.put(4, (byte) 255);
        // Two neighbours 51 above the centre and a third with depth 0 make the centre fail.
        depth.putShort(3 * 2, (short) 2051); depth.putShort(5 * 2, (short) 2051); depth.putShort(1 * 2, (short) 0);
        assertFalse(DepthQuality.accept(depth, confidence, 1, 1, 3, 3, 6, 2, 3, 1));
        depth.putShort(4 * 2, (short) 5001);
        assertFalse(DepthQuality.accept(depth, confidence, 1, 1, 3, 3, 6, 2, 3, 1));
    }

    /**
     * The pose only moves x by 0.5, so each stored local position is (0.5, 0, 0) before load maps
     * it through the anchor file.
     */
    @Test public void trajectoryThrottlesSplitsAndLoadsInWorldCoordinates() throws IOException {
        Trajectory t = new Trajectory();
        float[] pose = PointStore.identity();
        pose[12] = 0.5f;
        t.sample(1_000_000_000L, 1, pose);
        t.sample(1_100_000_000L, 1, pose);
        // gap() makes the next sample start segment 2.
        t.gap();
        t.sample(1_300_000_000L, 1, pose);
        t.photo(1_350_000_000L, 2, 1, "1350000000", pose);
        // Anchor 0 is refused for samples.
        assertThrows(IllegalArgumentException.class, () -> t.sample(2_000_000_000L, 0, pose));
        File scan = Files.createTempDirectory("scan").toFile();
        new File(scan, "rgbd").mkdirs();
        Files.write(new File(scan, "rgbd/trajectory.csv").toPath(), t.bytes());
        StringBuilder anchors = new StringBuilder("anchor_id,point_count,state,m0\n1,0,TRACKING");
        for (float v : TURNED) anchors.append(',').append(v);
        Files.write(new File(scan, "live-anchors.csv").toPath(), (anchors + "\n").getBytes());
        List<Trajectory.Node> nodes = Trajectory.load(scan);
        // Four samples and photos go in and three nodes come out, so one of the two samples 100 ms
        // apart was dropped.
        assertEquals(3, nodes.size());
        assertEquals(1, nodes.get(0).segment);
        assertEquals(2, nodes.get(1).segment);
        assertEquals("1350000000", nodes.get(2).photo);
        // Anchor 1 has pose TURNED, so (0.5, 0, 0) maps to 0.5 · (0, 0, −1) + (1, 2, 3) = (1, 2,
        // 2.5).
        assertEquals(1f, nodes.get(0).xyz[0], 1e-6f); assertEquals(2f, nodes.get(0).xyz[1], 1e-6f); assertEquals(2.5f, nodes.get(0).xyz[2], 1e-6f);
        // An anchor row with one matrix value instead of sixteen must fail the load.
        Files.write(new File(scan, "live-anchors.csv").toPath(), "anchor_id,point_count,state,m0\n1,0,TRACKING,1\n".getBytes());
        assertThrows(IOException.class, () -> Trajectory.load(scan));
    }

    @Test public void visionResultsAreFreshOnlyForTheSameView() {
        // Poses are three translation values then a quaternion, here the identity.
        float[] pose = {0, 0, 0, 0, 0, 0, 1};
        // A result 0.7 s old is still fresh; 1 ns later, or with a current time before the result,
        // it is not.
        assertTrue(VisionGeometry.fresh(1_000_000_000L, 1_700_000_000L, pose, pose));
        assertFalse(VisionGeometry.fresh(1_000_000_000L, 1_700_000_001L, pose, pose));
        assertFalse(VisionGeometry.fresh(1_000_000_000L, 999_999_999L, pose, pose));
        // A 31 mm shift is enough to make a result stale.
        assertFalse(VisionGeometry.fresh(0, 1, pose, new float[] {0.031f, 0, 0, 0, 0, 0, 1}));
        float s = (float) Math.sin(Math.toRadians(1.1)), c = (float) Math.cos(Math.toRadians(1.1));
        // A quaternion with a half-angle of 1.1° turns the view 2.2° about Y, and that is refused.
        assertFalse(VisionGeometry.fresh(0, 1, pose, new float[] {0, 0, 0, 0, s, 0, c}));
        assertTrue(VisionGeometry.movable("person"));
        assertFalse(VisionGeometry.movable("red"));
    }

    @Test public void photosLinkOnlyWhenTheyShareTexture() {
        // The textured frame is 8 × 8 blocks of random grey from a fixed seed, so the match count
        // is repeatable; the flat frame is uniform.
        byte[] textured = new byte[640 * 480], flat = new byte[640 * 480];
        Random random = new Random(5);
        for (int y = 0; y < 480; y += 8) for (int x = 0; x < 640; x += 8) {
            byte v = (byte) (30 + random.nextInt(200));
            for (int k = 0; k < 64; k++) textured[(y + k / 8) * 640 + x + k % 8] = v;
        }
        java.util.Arrays.fill(flat, (byte) 120);
        ContinuityTracker tracker = new ContinuityTracker();
        ContinuityTracker.Sample first = tracker.observe(textured, 640, 480, 1_000_000_000L, 1);
        // The first frame has nothing to link to, so it opens a gap.
        assertTrue(first.gap);
        ContinuityTracker.Sample same = tracker.observe(textured, 640, 480, 1_200_000_000L, 1);
        assertTrue(same.linked);
        assertEquals(40, same.matches);
        assertFalse(tracker.observe(flat, 640, 480, 1_400_000_000L, 1).linked);
        // A frame 1.1 s after the last one counts as a gap even with identical content, and so
        // does a change of segment number.
        assertTrue("late", tracker.observe(textured, 640, 480, 2_500_000_000L, 1).gap);
        assertTrue("new segment", tracker.observe(textured, 640, 480, 2_600_000_000L, 2).gap);
    }

    @Test public void cameraChoicePrefersTheSavedKeyThenDepth() {
        Session session = new Session(null);
        List<CameraConfig> all = session.getSupportedCameraConfigs(new CameraConfigFilter(session));
        // With an empty key the config that requires depth wins; a saved key selects its own
        // config, and an empty list gives null.
        assertEquals(CameraConfig.DepthSensorUsage.REQUIRE_AND_USE, CameraCapabilities.choose(all, "").getDepthSensorUsage());
        assertEquals(all.get(0), CameraCapabilities.choose(all, CameraCapabilities.key(all.get(0))));
        assertNull(CameraCapabilities.choose(List.of(), ""));
    }

    @Test public void libraryIdsCannotLeaveTheLibrary() throws IOException {
        ScanLibrary library = new ScanLibrary(Files.createTempDirectory("files").toFile());
        // An id that climbs out of the root is refused before any lookup.
        assertEquals("Skanim i pavlefshëm", assertThrows(IOException.class, () -> library.resolve("../../etc/passwd0000000000000000000000")).getMessage());
        File item = library.create();
        // A freshly created item is not resolvable until it holds scan data.
        assertEquals("Skanimi nuk u gjet", assertThrows(IOException.class, () -> library.resolve(item.getName())).getMessage());
        try (FileOutputStream bad = new FileOutputStream(File.createTempFile("bad", ".ply"))) { bad.write(1); }
        assertThrows(IOException.class, () -> library.importPly(new java.io.ByteArrayInputStream("ply\nend".getBytes()), "x"));
        // The failed import must leave no folder behind: only the created item remains in the
        // root.
        assertEquals(1, library.root.list().length);
    }
}
