package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void grantedCameraStartsTheSessionAndTheStatusLine() {
        Live live = Live.start(MainActivity.class, true);
        assertEquals("Po kontrolloj kamerën…", live.status());
        live.framesUntil(60, () -> live.status().startsWith("Thellësi | 0 / 10 000 000\n00:00 / 15:00 • Gati / pauzë"));
        live.close();
    }

    @Test public void deniedCameraAsksForTheSetting() {
        Live live = Live.start(MainActivity.class, false);
        live.activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Lejo kamerën te cilësimet e aplikacionit për të skanuar.", live.status());
        live.close();
    }
}
