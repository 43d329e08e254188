// Stand-in for MediaPipe's ObjectDetector (com.google.mediapipe.tasks.vision.objectdetector). No
// served package runs the on-device model on the JVM, so it reads no model: it finds regions of
// strongly saturated colour in the bitmap and reports each as a detection in bitmap pixels, with
// one category named after the colour and a score from how much of its box that colour fills.
// maxResults and scoreThreshold apply as in the real detector.
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectDetector implements AutoCloseable {
    private static final String[] COLORS = {"red", "yellow", "green", "cyan", "blue", "magenta"};
    private static final int MIN_PIXELS = 20;
    private final ObjectDetectorOptions options;

    private ObjectDetector(ObjectDetectorOptions options) { this.options = options; }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        return new ObjectDetector(options);
    }

    public ObjectDetectorResult detect(MPImage image) {
        Bitmap bitmap = BitmapExtractor.extract(image);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h], kind = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int r = pixels[i] >> 16 & 255, g = pixels[i] >> 8 & 255, b = pixels[i] & 255;
            int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), range = max - min;
            // Strongly saturated and not dark: one of six hue sectors centred on the primaries.
            if (max < 64 || range < max / 2) { kind[i] = -1; continue; }
            float hue = max == r ? 60f * (g - b) / range : max == g ? 120 + 60f * (b - r) / range : 240 + 60f * (r - g) / range;
            // Adding 30 degrees before the 60-degree bucketing centres each sector on a primary:
            // hue 350 gives 740 % 360 / 60 = 0, red; hue 30 gives 1, yellow; the scene's 0x500000
            // square (r 80, max 80 ≥ 64, range 80 ≥ 40) has hue 0 and counts as red.
            kind[i] = (int) ((hue + 390) % 360 / 60);
        }
        List<Detection> found = new ArrayList<>();
        int[] queue = new int[w * h];
        for (int start = 0; start < kind.length; start++) {
            int colour = kind[start];
            if (colour < 0) continue;
            // Flood fill of the 4-connected region of this colour; visited pixels are cleared.
            int head = 0, tail = 0, left = w, top = h, right = -1, bottom = -1;
            queue[tail++] = start; kind[start] = -1;
            while (head < tail) {
                int p = queue[head++], x = p % w, y = p / w;
                left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) if (n >= 0 && kind[n] == colour) { kind[n] = -1; queue[tail++] = n; }
            }
            if (tail < MIN_PIXELS) continue;
            float score = tail / (float) ((right - left + 1) * (bottom - top + 1));
            if (score < options.scoreThreshold) continue;
            found.add(Detection.create(Collections.singletonList(Category.create(score, COLORS[colour])),
                    new RectF(left, top, right + 1, bottom + 1)));
        }
        found.sort((a, b) -> Float.compare(b.categories().get(0).score(), a.categories().get(0).score()));
        int limit = options.maxResults < 0 ? found.size() : Math.min(found.size(), options.maxResults);
        return new ObjectDetectorResult(new ArrayList<>(found.subList(0, limit)));
    }

    /**
     * Frees nothing; MediaPipe's close releases the native task graph behind the detector.
     */
    @Override public void close() { }

    public static class ObjectDetectorOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int maxResults;
        final float scoreThreshold;

        private ObjectDetectorOptions(Builder b) {
            baseOptions = b.baseOptions; runningMode = b.runningMode; maxResults = b.maxResults; scoreThreshold = b.scoreThreshold;
        }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int maxResults = -1;
            private float scoreThreshold;

            public Builder setBaseOptions(BaseOptions options) { baseOptions = options; return this; }
            public Builder setRunningMode(RunningMode mode) { runningMode = mode; return this; }
            public Builder setMaxResults(int max) { maxResults = max; return this; }
            public Builder setScoreThreshold(float threshold) { scoreThreshold = threshold; return this; }
            public ObjectDetectorOptions build() { return new ObjectDetectorOptions(this); }
        }
    }
}
