/*
 * Holds pure helpers for the live vision overlay: a staleness test that checks whether a camera
 * frame still matches the current pose, a coarse edge detector that turns ARGB pixels into short
 * segments in 0..1 view coordinates, and a lookup of labels treated as movable objects.
 */
package al.meshyandi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class VisionGeometry {
    // A frame is fresh when it is at most 0.7 s old and the camera pose (position + quaternion) has barely moved.
    static boolean fresh(long frameTimestampNs, long nowNs, float[] frameCamera, float[] currentCameraNow) {
        // A frame stamped later than now is rejected, as is any pose array that is not seven
        // values (xyz position, then quaternion).
        if (nowNs < frameTimestampNs || nowNs - frameTimestampNs > 700_000_000L ||
                frameCamera.length != 7 || currentCameraNow.length != 7) return false;
        double translation = 0, rotation = 0;
        for (int index = 0; index < 3; index++) {
            float delta = frameCamera[index] - currentCameraNow[index];
            translation += delta * delta;
        }
        // The absolute quaternion dot product is used because q and -q are the same rotation.
        for (int index = 3; index < 7; index++) rotation += frameCamera[index] * currentCameraNow[index];
        // Squared distance under 0.0009 means under 0.03 units of travel.
        return translation < 0.0009 && Math.abs(rotation) > 0.99985;
    }

    /**
     * Expects pixels to hold at least width*height ARGB values in row order.
     */
    static List<float[]> edges(int[] pixels, int width, int height) {
        int[] luma = new int[width * height];
        for (int index = 0; index < luma.length; index++) {
            int pixel = pixels[index];
            int red = (pixel >> 16) & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = pixel & 0xff;
            // The weights sum to 256, so the shift keeps luma in 0..255.
            luma[index] = (red * 77 + green * 150 + blue * 29) >> 8;
        }
        // Sample a coarse grid and emit a short segment perpendicular to each strong gradient.
        List<float[]> found = new ArrayList<>();
        // The 4-pixel margin keeps the ±2 samples inside the image, and output stops at 240
        // segments.
        for (int y = 4; y < height - 4 && found.size() < 240; y += 5) {
            for (int x = 4; x < width - 4 && found.size() < 240; x += 5) {
                int gx = luma[y * width + x + 2] - luma[y * width + x - 2];
                int gy = luma[(y + 2) * width + x] - luma[(y - 2) * width + x];
                double magnitude = Math.hypot(gx, gy);
                if (magnitude < 65) continue;
                // The unit gradient is rotated 90° and scaled to 2.5 pixels, so gx=0, gy=100 gives
                // px=-2.5, py=0: a horizontal segment across a vertical change.
                float px = (float) (-gy / magnitude * 2.5), py = (float) (gx / magnitude * 2.5);
                found.add(new float[] {(x - px) / width, (y - py) / height, (x + px) / width, (y + py) / height});
            }
        }
        return found;
    }

    static boolean movable(String label) {
        return Arrays.asList("person", "car", "bus", "truck", "bicycle", "motorcycle",
                "bird", "cat", "dog", "horse", "sheep", "cow", "boat", "train").contains(label);
    }
}
