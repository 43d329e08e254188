/*
 * Robolectric tests of the "Ruaj" menu. Choice 0 saves to the scan library and opens
 * ViewerActivity, choice 1 exports a PLY and choice 2 exports a ZIP bundle. pick answers the
 * document picker with a temp file so the test can read what was written. meanZ checks the point
 * count and the average depth of a written PLY.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveExportTest {
    private Live live;

    @After public void close() {
        if (live != null) live.close();
        // Removes the wall distance so later tests start with the default.
        System.clearProperty("stub.arcore.wall");
    }

    /** Answers the document picker that the save menu's choice opens with a file of this test's own. */
    private File pick(int choice) throws Exception {
        live.tap("Ruaj");
        Live.choose(choice);
        Live.await(() -> shadowOf(live.activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(live.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File file = File.createTempFile("export", ".bin");
        shadowOf(live.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Live.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return file;
    }

    /** Reads a PLY that the app wrote and returns the mean z of its points. */
    static float meanZ(File ply, int expected) throws Exception {
        // A one-element array lets the lambda add to the sum. The count that CloudIO.read returns
        // is checked before dividing by it.
        float[] sum = {0};
        assertEquals(expected, CloudIO.read(ply, (x, y, z) -> sum[0] += z));
        return sum[0] / expected;
    }

    @Test public void libraryKeepsTheScanAndOpensTheViewer() throws Exception {
        live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.frames(45);
        live.tap("Ruaj");
        Live.choose(0);
        // An empty name is accepted and replaced by one matching "Skanim dd-dd dd:dd".
        Live.answer("");
        Live.await(() -> shadowOf(live.activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(live.activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File scan = new ScanLibrary(live.activity.getFilesDir()).resolve(viewer.getStringExtra("scan"));
        assertTrue(ScanLibrary.info(scan).getProperty("name").matches("Skanim \\d\\d-\\d\\d \\d\\d:\\d\\d"));
        int points = Integer.parseInt(ScanLibrary.info(scan).getProperty("points"));
        // Without the wall property, the saved points average a z of -1.5, within 0.01.
        assertEquals(-1.5f, meanZ(new File(scan, "cloud.ply"), points), 0.01f);
        for (String name : new String[] {"rtk-camera.csv", "live-anchors.csv", "rgbd/trajectory.csv", "rgbd/continuity.jsonl"})
            assertTrue(name, new File(scan, name).isFile());
        // The anchors file must hold a row that begins with "1,".
        assertTrue(new String(Files.readAllBytes(new File(scan, "live-anchors.csv").toPath())).contains("\n1," ));
    }

    @Test public void libraryRefusesAnEmptyScan() {
        live = Live.start(MainActivity.class, true);
        live.frames(10);
        live.tap("Ruaj");
        Live.choose(0);
        Live.answer("Bosh");
        // Saving with no points shows this message in a dialog, and the library stays empty.
        Live.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Nuk ka pika për ruajtje".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(new ScanLibrary(live.activity.getFilesDir()).list().isEmpty());
    }

    @Test public void plyExportWritesEveryPointOnTheWall() throws Exception {
        // Set before start so the session uses this wall distance. The exported points must then
        // average a z of -2.5.
        System.setProperty("stub.arcore.wall", "2.5");
        live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.frames(30);
        File file = pick(1);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("U ruajt: "));
        // Removes every non-digit from the toast, so it must contain no digits other than the
        // point count.
        int points = Integer.parseInt(toast.replaceAll("\\D", ""));
        assertEquals(((PointStore) Live.field(live.activity, "store")).size(), points);
        assertEquals(-2.5f, meanZ(file, points), 0.01f);
    }

    @Test public void plyExportWithoutPointsSaysSo() {
        live = Live.start(MainActivity.class, true);
        live.tap("Ruaj");
        // Exporting a PLY with no points gives only a toast, and no picker opens.
        Live.choose(1);
        Live.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Nuk ka pika për eksport.", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test public void zipBundleHoldsCloudRtkAnchorsPhotosAndReadme() throws Exception {
        live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.frames(45);
        File file = pick(2);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            // Collects entry names without reading their contents.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        for (String name : new String[] {"cloud-local.ply", "rtk-camera.csv", "live-anchors.csv", "rgbd/continuity.jsonl", "rgbd/trajectory.csv", "README.txt"})
            assertTrue(name + " in " + names, names.contains(name));
        // At least one photo must be stored as rgbd/<digits>.jpg.
        assertNotNull(names.stream().filter(n -> n.matches("rgbd/\\d+\\.jpg")).findFirst().orElse(null));
    }
}
