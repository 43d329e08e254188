package al.meshyandi;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the README's start command does: launches MainActivity with the
 * stand-ins, grants the camera (or denies it with -Dcamera=denied), taps "Nis", plays the GL
 * thread's part for -Dseconds=N seconds of frames (default 5) and prints the status line that the
 * app shows, once a second. Not part of the test run: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        boolean denied = "denied".equals(System.getProperty("camera"));
        Live live = Live.start(MainActivity.class, !denied);
        print("start", live);
        if (denied) {
            Object prompt = shadowOf(live.activity).getLastRequestedPermission();
            live.denyCamera();
            print("camera denied", live);
            System.out.println("prompt shown again: " + (shadowOf(live.activity).getLastRequestedPermission() != prompt));
        } else {
            live.frames(15);
            ((Button) Live.field(live.activity, "scan")).performClick();
            print("tapped Nis", live);
            for (int second = 1; second <= Integer.getInteger("seconds", 5); second++) {
                live.frames(30);
                print(second + " s", live);
            }
        }
        live.close();
    }

    private static void print(String moment, Live live) {
        System.out.println("---- " + moment + "\n" + live.status());
    }
}
