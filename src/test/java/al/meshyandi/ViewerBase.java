package al.meshyandi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens scans in ViewerActivity on a phone-sized screen and taps their drawn points. */
abstract class ViewerBase {
    ActivityController<ViewerActivity> controller;
    ViewerActivity viewer;

    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    /** An 11 × 11 (or n × n) grid over x, z in 0..1 m with y = 0.2 x, imported as the library imports a PLY. */
    static File grid(String name) throws Exception { return grid(name, 11); }

    static File grid(String name, int n) throws Exception {
        try (InputStream in = new FileInputStream(LibraryTest.ply(true, true, n))) {
            return new ScanLibrary(RuntimeEnvironment.getApplication().getFilesDir()).importPly(in, name);
        }
    }

    /** A scan saved from MainActivity's "Ruaj" → "Në bibliotekë", as the app saves it. */
    static File saved() throws Exception {
        Live live = Live.start(MainActivity.class, true);
        LiveScanTest.scanned(live);
        live.frames(60);
        live.tap("Ruaj");
        Live.choose(0);
        Live.answer("Fasada");
        Live.await(() -> shadowOf(live.activity).peekNextStartedActivity() != null);
        String id = shadowOf(live.activity).getNextStartedActivity().getStringExtra("scan");
        live.close();
        return new ScanLibrary(RuntimeEnvironment.getApplication().getFilesDir()).resolve(id);
    }

    void open(File scan) {
        controller = Robolectric.buildActivity(ViewerActivity.class, new Intent().putExtra("scan", scan.getName())).setup();
        viewer = controller.get();
        idle();
    }

    void idle() { Live.await(() -> !(boolean) Live.field(viewer, "busy")); }
    CloudView view() { return (CloudView) Live.field(viewer, "view"); }
    String status() { return ((TextView) Live.field(viewer, "status")).getText().toString(); }
    void tap(String label) { Live.tap(viewer.getWindow().getDecorView(), label); }
    float number(String field) { return (float) Live.field(view(), field); }

    /** Where a local point is drawn on the view now. */
    float[] screen(float[] point) throws Exception {
        Method projection = CloudView.class.getDeclaredMethod("projection");
        Method project = CloudView.class.getDeclaredMethod("project", float.class, float.class, float.class, float[].class, int.class);
        projection.setAccessible(true); project.setAccessible(true);
        float[] xy = new float[2];
        projection.invoke(view());
        project.invoke(view(), point[0], point[1], point[2], xy, 0);
        return xy;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger put down and lifted on the drawn point of grid node (i, k). */
    void pick(int i, int k) throws Exception {
        float x = i / 10f;
        float[] xy = screen(new float[] {x, 0.2f * x, k / 10f});
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(MotionEvent.ACTION_UP, xy[0], xy[1]);
    }

}
