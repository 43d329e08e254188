/*
 * Counts GL draws by primitive mode and reads the vertex count of the latest one, for tests that
 * check what the renderer drew.
 */
package al.meshyandi;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Keeps Robolectric's GLES20 shadow and records each draw as {mode, count}. */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    /**
     * Written by the GL thread and read by the test thread, so every access locks the list.
     */
    static final List<int[]> draws = new ArrayList<>();

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        synchronized (draws) { draws.add(new int[] {mode, count}); }
    }

    static int count(int mode) {
        synchronized (draws) { int n = 0; for (int[] d : draws) if (d[0] == mode) n++; return n; }
    }

    /**
     * Searches from the newest draw; returns −1 when no draw of that mode exists.
     */
    static int last(int mode) {
        synchronized (draws) { for (int i = draws.size() - 1; i >= 0; i--) if (draws.get(i)[0] == mode) return draws.get(i)[1]; return -1; }
    }
}
