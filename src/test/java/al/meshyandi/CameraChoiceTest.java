/*
 * Drives MainActivity under Robolectric through the Live helper to check the camera-configuration
 * chooser dialog. A faked back camera is registered with the shadow CameraManager, the chooser
 * button is tapped, and the dialog's title and items are read through ShadowAlertDialog. Each test
 * keeps its Live in a field so the @After method can close the activity even when an assertion
 * fails. The first test also checks that a choice survives the activity's recreate; the others
 * cover the chooser before camera permission and after a scan that already has points.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraChoiceTest {
    /**
     * Set by each test and replaced after a recreate, so close() always tears down the newest
     * activity.
     */
    private Live live;

    /**
     * Null when a test failed before it started an activity.
     */
    @After public void close() { if (live != null) live.close(); }

    /**
     * Registers camera "0" with one 4 mm focal length on a 6.4 × 4.8 mm sensor; the expected 77°
     * in the titles matches 2·atan(6.4 / (2 · 4)) ≈ 77.3° across the sensor width.
     */
    private static void backCamera() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(c);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", c);
    }

    /**
     * Reads labels through the list adapter of the latest dialog, so it only works while a list
     * dialog is the newest one shown.
     */
    private static String[] items() {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = list.getAdapter().getItem(i).toString();
        return labels;
    }

    @Test public void chooserListsConfigsAndTheChoiceOutlivesTheRecreate() {
        backCamera();
        live = Live.start(MainActivity.class, true);
        live.tap("Kamerat / Wide");
        // The title shows the active configuration, which carries one more label than item 0, so
        // the default is not the first listed configuration.
        assertEquals("Kamera 0 • FOV nominal 77° • Mono • sensor thellësie", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String[] labels = items();
        assertEquals(2, labels.length);
        assertEquals("Kamera 0 • FOV nominal 77° • Mono", labels[0]);
        // Choosing an item is expected to recreate the activity; recreated() waits until the
        // controller holds a new instance before wrapping it.
        Live.choose(0);
        live = live.recreated();
        live.tap("Kamerat / Wide");
        // After the recreate the title equals the chosen item, which shows the choice outlived the
        // old activity instance.
        assertEquals(labels[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The neutral button opens a second dialog; idling the main looper lets it show before its
        // message is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        String inventory = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(inventory, inventory.startsWith("Kamera 0\n\nLista e zgjedhjes"));
    }

    /**
     * Without the camera permission no session is running, so the tap only raises a toast.
     */
    @Test public void beforeASessionTheChooserAsksForTheCamera() {
        live = Live.start(MainActivity.class, false);
        live.tap("Kamerat / Wide");
        assertEquals("Nis kamerën për të parë mbështetjen", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test public void aScanWithPointsKeepsItsCamera() {
        live = Live.start(MainActivity.class, true);
        // Leaves captured points in the store, so switching the camera must be refused rather than
        // recreating the activity.
        LiveScanTest.scanned(live);
        live.tap("Kamerat / Wide");
        Live.choose(0);
        // An empty GL task returns only after every GL event queued by the choice has run.
        live.gl(() -> { });
        Live.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ruaj skanimin dhe përdor Skanim i ri para ndryshimit të kamerës", ShadowToast.getTextOfLatestToast().toString());
        // The controller still holds the same activity, so no recreate happened.
        assertTrue(live.controller.get() == live.activity);
    }
}
