/*
 * Tests of the start-up paths: with the camera granted, the status goes from the camera check to
 * an empty, paused depth scan. With the camera denied, the status asks for the setting without a
 * second prompt, and granting the camera followed by pause and resume starts the session.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void grantedCameraStartsTheSessionAndTheStatusLine() {
        Live live = Live.start(MainActivity.class, true);
        // Before any frame, the status shows only the camera check.
        assertEquals("Po kontrolloj kamerën…", live.status());
        // Ready means 0 points, 00:00 elapsed and paused.
        live.framesUntil(60, () -> live.status().startsWith("Thellësi | 0 / 10 000 000\n00:00 / 15:00 • Gati / pauzë"));
        live.close();
    }

    @Test public void deniedCameraAsksForTheSetting() {
        Live live = Live.start(MainActivity.class, false);
        PermissionsRequest asked = shadowOf(live.activity).getLastRequestedPermission();
        live.denyCamera();
        // The same request object proves that denying the camera opened no second prompt.
        assertSame("no second prompt", asked, shadowOf(live.activity).getLastRequestedPermission());
        assertEquals("Lejo kamerën te cilësimet e aplikacionit për të skanuar.", live.status());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming after the grant is what lets the session start.
        live.controller.pause().resume();
        live.framesUntil(60, () -> live.status().startsWith("Thellësi"));
        live.close();
    }
}
