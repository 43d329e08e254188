/*
 * Reads one pixel of a camera YUV image as opaque ARGB, using integer video-range conversion.
 */
package al.meshyandi;

import android.media.Image;

final class CameraColor {
    static int sample(Image image, int x, int y) {
        // Coordinates outside the image give opaque grey instead of a buffer index error.
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return 0xff808080;
        return sample(image.getPlanes(), x, y);
    }
    // YUV (video range) to ARGB; chroma planes are subsampled by two
    static int sample(Image.Plane[] p, int x, int y) {
        int Y = value(p[0], x, y), U = value(p[1], x / 2, y / 2) - 128, V = value(p[2], x / 2, y / 2) - 128;
        int c = Math.max(0, Y - 16);
        // Coefficients are scaled by 256, and +128 rounds before the shift. Example: Y=235 with
        // U=V=128 gives (298·219+128)>>8 = 255, which is white.
        int r = clamp((298 * c + 409 * V + 128) >> 8);
        int g = clamp((298 * c - 100 * U - 208 * V + 128) >> 8);
        int b = clamp((298 * c + 516 * U + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
    private static int value(Image.Plane plane, int x, int y) {
        // The absolute index comes from the row and pixel strides, so both planar and interleaved
        // chroma layouts work. `& 0xff` reads the byte as unsigned.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
