/*
 * Robolectric tests of the scan viewer, driven through the test base's helpers. Each test prepares
 * a scan folder and opens it in the viewer, then taps buttons by their labels, answers dialogs or
 * sends touch events. It then checks the status text, fields of the view, dialog messages and
 * files in the folder. The Config qualifier fixes the screen at 400 by 800 dp for every test. The
 * expected numbers imply that grid() scans place points 0.1 m apart per index step, with Y rising
 * 0.2 m per metre of X.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ViewerTest extends ViewerBase {
    @Test public void openingShowsCloudTrajectoryMeasurementsSurfaceAndPlan() throws Exception {
        File scan = saved();
        try (FileOutputStream out = new FileOutputStream(new File(scan, "measurements.properties"))) {
            // The file is written in ISO-8859-1, the byte encoding of a .properties stream, so ë
            // takes one byte. The \\: escapes the colon, and m.1.xyz lists the two end points as
            // x,y,z triples, each closed by a semicolon.
            out.write("m.1=Distancë\\: 3D 1 m\nm.1.xyz=0.0,0.0,-1.5;1.0,0.0,-1.5;\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        try (FileOutputStream out = new FileOutputStream(new File(scan, "surface.obj"))) {
            // One triangle on the plane z = -1.5; OBJ face indices count from 1, so "f 1 2 3"
            // names the three vertices above.
            out.write("v 0 0 -1.5\nv 1 0 -1.5\nv 0 1 -1.5\nf 1 2 3\n".getBytes(StandardCharsets.US_ASCII));
        }
        try (FileOutputStream out = new FileOutputStream(new File(scan, "plan.dxf"))) {
            // Smallest ASCII DXF holding one LINE: group codes 10/20 give its start (0, 0) and
            // 11/21 its end (5, 0).
            out.write("0\nSECTION\n2\nENTITIES\n0\nLINE\n10\n0\n20\n0\n11\n5\n21\n0\n0\nENDSEC\n0\nEOF\n".getBytes(StandardCharsets.US_ASCII));
        }
        open(scan);
        int points = Integer.parseInt(ScanLibrary.info(scan).getProperty("points"));
        // The second count is capped, so any scan with more than 30 000 points shows 30 000 there.
        assertEquals(points + " pika • " + Math.min(points, 30_000) + " në pamje • koordinata lokale në metra", status());
        // Both kinds of trajectory node are expected: at least one with a photo path and at least
        // one with none.
        assertTrue(view().trajectory.stream().anyMatch(n -> !n.photo.isEmpty()));
        assertTrue(view().trajectory.stream().anyMatch(n -> n.photo.isEmpty()));
        assertEquals(1, view().annotations.size());
        assertEquals(1, view().mesh.triangles.size());
        assertEquals(1, view().plan.lines.size());
        // No alignment file was written, so the plan is loaded and shown but not aligned.
        assertFalse(view().planAligned);
    }

    @Test public void aBadScanIdShowsTheErrorAndCloses() {
        // A scan id with a parent-directory step is rejected at start: the activity reports it in
        // a dialog and finishes.
        controller = Robolectric.buildActivity(ViewerActivity.class, new Intent().putExtra("scan", "../x")).setup();
        assertEquals("Skanim i pavlefshëm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(controller.get().isFinishing());
    }

    /** Points that the view draws now. */
    int drawnPoints() {
        // One-element array, so the anonymous Canvas can increment a count that this method then
        // returns.
        int[] points = {0};
        // A bare Canvas whose drawPoint only counts; points drawn through any other Canvas call
        // are not counted.
        view().draw(new Canvas() { @Override public void drawPoint(float x, float y, Paint paint) { points[0]++; } });
        return points[0];
    }

    @Test public void viewModesSwitchAndTerrainBuildsTheSurface() throws Exception {
        // Points 0.1 m apart leave no neighbouring 0.02 m cells: the terrain fails and its points stay drawn.
        File sparse = grid("Rrallë");
        open(sparse);
        tap("Pamja");
        // Index 2 of the view list is the terrain mode, as the label check further down confirms.
        Live.choose(2);
        idle();
        assertEquals("Veprimi dështoi", status());
        assertEquals("Nuk ka qeliza fqinje; provo qelizë më të madhe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(sparse, "surface.obj").exists());
        // All 11 × 11 = 121 grid points remain drawn, because no surface replaced them.
        assertEquals(121, drawnPoints());
        tap("Krijo surface");
        // A 0.1 m cell matches the point spacing, so the surface builds and, once shown, hides
        // every point.
        Live.answer("0.1");
        idle();
        assertEquals(0, drawnPoints());
        close();
        File scan = grid("Terren", 61);
        open(scan);
        String[] modes = {"RGB reale", "Lartësi Y lokale", "Terren (surface 2.5D)", "Realistike (RGB, pika të dendura)"};
        // Modes are visited out of order and end on 0, so each choice changes the mode and the
        // view is left in the first mode.
        for (int mode : new int[] {1, 2, 3, 0}) {
            tap("Pamja");
            // The label at each list index must match the mode number chosen, so reordering the
            // list breaks this check.
            assertEquals(modes[mode], ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(mode).toString());
            Live.choose(mode);
            idle();
            assertEquals(mode, view().visualMode);
            if (mode == 2) {
                assertTrue(new File(scan, "surface.obj").isFile());
                assertTrue(view().mesh.triangles.size() > 100);
                assertEquals("Surface 2.5D lokale; përfshin objektet mbi terren", status());
                // While the surface is on, its points are hidden. Turning it off draws all 61 × 61
                // = 3721 points, and the second toggle turns it back on.
                assertEquals(0, drawnPoints());
                tap("Surface ON/OFF");
                assertEquals(61 * 61, drawnPoints());
                tap("Surface ON/OFF");
            }
        }
    }

    @Test public void touchesRotateZoomAndPanAndButtonsSetTheView() throws Exception {
        open(grid("Navigim"));
        // The one-finger drag moves 60 px right and 20 px down. Only yaw is checked, and it rises
        // by 60 × 0.008 = 0.48 rad.
        float yaw = number("yaw");
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 120);
        touch(MotionEvent.ACTION_UP, 160, 120);
        assertEquals(yaw + 60 * .008f, number("yaw"), 1e-4);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100; at[0].y = 200; at[1].x = 200; at[1].y = 200;
        // Two fingers start 100 px apart at y = 200, with their midpoint at (150, 200). They move
        // to 200 px apart at y = 230. The spread doubles, giving zoom 2, and the midpoint drops 30
        // px, giving panY 30.
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger arrives as ACTION_POINTER_DOWN, with its index 1 packed into the
        // action bits.
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[0].x = 50; at[1].x = 250; at[0].y = at[1].y = 230;
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(2f, number("zoom"), 1e-4);
        assertEquals(30f, number("panY"), 1e-4);
        // The top view sets yaw 0 and pitch -π/2, looking straight down.
        tap("Sipër");
        assertEquals(0f, number("yaw"), 0);
        assertEquals((float) -Math.PI / 2, number("pitch"), 1e-6);
        // Reset returns the view to yaw 0.6 and zoom 1.
        tap("Rikthe pamjen");
        assertEquals(.6f, number("yaw"), 0);
        assertEquals(1f, number("zoom"), 0);
        // Distance mode turns picking on; the rotate button turns it off and puts its usage hint
        // in the status.
        tap("Distancë");
        assertTrue(view().picking);
        tap("Rrotullo");
        assertFalse(view().picking);
        assertEquals("Rrotullo me një gisht; zoom dhe zhvendosje me dy", status());
    }

    @Test public void trajectoryToggleAndPhotoMarkers() throws Exception {
        open(saved());
        Trajectory.Node photo = view().trajectory.stream().filter(n -> !n.photo.isEmpty()).findFirst().get();
        // The markers are toggled off and back on, so they are visible before the photo node is
        // tapped.
        tap("Trajektore / foto");
        assertFalse(view().showTrajectory);
        tap("Trajektore / foto");
        assertTrue(view().showTrajectory);
        // Screen position of the photo node; a tap there opens a dialog with a trajectory-photo
        // title and the image.
        float[] xy = screen(photo.xyz);
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(MotionEvent.ACTION_UP, xy[0], xy[1]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Foto në trajektore • "));
        assertTrue(((ImageView) shadowOf(dialog).getView()).getDrawable() != null);
    }

    @Test public void distanceBetweenTwoPicks() throws Exception {
        open(grid("Rrjet A"));
        tap("Distancë");
        pick(0, 0);
        assertEquals("1 pika të zgjedhura", status());
        // Worked: pick(0,0) and pick(10,10) are 1 m apart in both X and Z, so horizontal is √2 ≈
        // 1.414 m. Y rises 0.2 m, so 3D is √(2 + 0.04) ≈ 1.428 m.
        pick(10, 10);
        assertEquals("3D 1.428 m • horizontal 1.414 m • ΔY 0.200 m", status());
        // The second pick lands on the grid point (1, 0.2, 1).
        assertArrayEquals(new float[] {1f, 0.2f, 1f}, view().picked.get(1));
    }

    /**
     * Shorthand that fixes the tolerance of float array checks at 1e-6.
     */
    static void assertArrayEquals(float[] expected, float[] actual) { org.junit.Assert.assertArrayEquals(expected, actual, 1e-6f); }

    @Test public void polygonAreaUndoAndACrossingRefused() throws Exception {
        open(grid("Rrjet B"));
        tap("Poligon");
        // A 0.6 m square from (0.2, 0.2) to (0.8, 0.8): area 0.36 m² and perimeter 2.4 m.
        pick(2, 2); pick(8, 2); pick(8, 8); pick(2, 8);
        assertEquals("Sipërfaqe XZ 0.360 m² • perimetër horizontal 2.400 m", status());
        // Undo drops (2, 8), leaving a right triangle with 0.6 m legs: area 0.18 m², perimeter 0.6
        // + 0.6 + 0.849 ≈ 2.049 m.
        tap("Zhbëj pikën");
        assertEquals("Sipërfaqe XZ 0.180 m² • perimetër horizontal 2.049 m", status());
        // Adding (2, 5) and (8, 5) gives a polygon that fails the save check. Saving is refused,
        // and no measurements file appears in the folder.
        pick(2, 5); pick(8, 5);
        tap("Ruaj matjen");
        assertEquals("Zgjidh ≥3 kulme pa kryqëzim dhe me sipërfaqe jo zero", status());
        assertFalse(new File(Live.field(viewer, "directory").toString(), "measurements.properties").exists());
    }

    @Test public void savedMeasurementsAreDrawnListedAndKept() throws Exception {
        File scan = grid("Matje");
        open(scan);
        tap("Distancë");
        // Worked: the two picks are 1 m apart along X with Y up 0.2 m, so 3D is √1.04 ≈ 1.020 m.
        pick(0, 0); pick(10, 0);
        tap("Ruaj matjen");
        assertEquals("Matja u ruajt • 3D 1.020 m • horizontal 1.000 m • ΔY 0.200 m", status());
        tap("Poligon");
        // Right triangle with 0.5 m legs: area 0.125 m², horizontal perimeter 0.5 + 0.5 + 0.707 ≈
        // 1.707 m, as listed below.
        pick(0, 0); pick(5, 0); pick(5, 5);
        tap("Ruaj matjen");
        assertEquals(2, view().annotations.size());
        // Destroying the activity and opening the scan again shows that both measurements reached
        // the folder, not just memory.
        controller.pause().stop().destroy();
        open(scan);
        assertEquals(2, view().annotations.size());
        tap("Matjet");
        String list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(list, list.contains("Distancë: 3D 1.020 m • horizontal 1.000 m • ΔY 0.200 m"));
        assertTrue(list, list.contains("Poligon: Sipërfaqe XZ 0.125 m² • perimetër horizontal 1.707 m"));
        // Entries in the list are separated by a blank line.
        assertNotEquals(-1, list.indexOf("\n\n"));
    }
}
