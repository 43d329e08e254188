package al.meshyandi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs MainActivity as the phone would: the camera granted or not, the GL thread's part played on
 * the real GL thread (renderer callbacks queued behind the app's own events), the fake clock moved
 * 33 ms a frame, and worker threads waited for.
 */
final class Live {
    static final int WIDTH = 640, HEIGHT = 480;
    final ActivityController<? extends MainActivity> controller;
    final MainActivity activity;
    private Throwable failure;

    private Live(ActivityController<? extends MainActivity> controller) {
        this.controller = controller; activity = controller.get();
        gl(() -> { activity.onSurfaceCreated(null, null); activity.onSurfaceChanged(null, WIDTH, HEIGHT); });
    }

    static Live start(Class<? extends MainActivity> type, boolean camera) {
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return new Live(Robolectric.buildActivity(type).setup());
    }

    /** The activity that replaced this one after it called recreate(). */
    Live recreated() {
        await(() -> controller.get() != activity);
        return new Live(controller);
    }

    /** Runs on the GL thread after every event queued before it, and waits. */
    void gl(Runnable work) {
        CountDownLatch done = new CountDownLatch(1);
        surface().queueEvent(() -> { try { work.run(); } catch (Throwable t) { failure = t; } finally { done.countDown(); } });
        try { assertTrue("GL thread stalled", done.await(20, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new AssertionError(e); }
        if (failure != null) throw new AssertionError(failure);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            gl(() -> activity.onDrawFrame(null));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drives frames until the condition holds, at most count of them. */
    void framesUntil(int count, BooleanSupplier condition) {
        for (int i = 0; i < count && !condition.getAsBoolean(); i++) frames(1);
        assertTrue("condition not reached in " + count + " frames; status: " + status(), condition.getAsBoolean());
    }

    /** Waits for the app's worker threads, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String status() { return ((TextView) field(activity, "status")).getText().toString(); }
    GLSurfaceView surface() { return (GLSurfaceView) field(activity, "surface"); }

    void tap(String label) { tap(activity.getWindow().getDecorView(), label); }

    static void tap(View root, String label) {
        View view = find(root, label);
        if (view == null) fail("no view labelled " + label);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Types text into the latest dialog's text field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera prompt with a denial: the prompt pauses the activity, the answer arrives, then it resumes. */
    void denyCamera() {
        controller.pause();
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
    }

    void close() { controller.pause().stop().destroy(); }

    static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) try {
            Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(target);
        } catch (NoSuchFieldException e) { continue; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }
}
