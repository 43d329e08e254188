/*
 * Decides whether one 16-bit depth pixel is reliable. Its confidence must be at least 180 and its
 * depth 250..5000. At least two of its four in-bounds neighbours must have nonzero depth,
 * confidence 128 or more, and depth close to it.
 */
package al.meshyandi;

import java.nio.ByteBuffer;

final class DepthQuality {
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DY = {0, 0, -1, 1};

    static boolean accept(ByteBuffer depth, ByteBuffer confidence, int x, int y,
            int width, int height, int depthRowBytes, int depthPixelBytes,
            int confidenceRowBytes, int confidencePixelBytes) {
        int confidenceAt = y * confidenceRowBytes + x * confidencePixelBytes;
        if ((confidence.get(confidenceAt) & 0xff) < 180) return false;
        int depthAt = y * depthRowBytes + x * depthPixelBytes;
        int center = depth.getShort(depthAt) & 0xffff;
        if (center < 250 || center > 5000) return false;
        int agreement = 0;
        // Tolerance grows with depth: 2000 gives max(40, 50) = 50, while 1000 stays at 40.
        int limit = Math.max(40, center / 40);
        for (int k = 0; k < 4; k++) {
            int nx = x + DX[k], ny = y + DY[k];
            if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
            int nearAt = ny * depthRowBytes + nx * depthPixelBytes;
            int near = depth.getShort(nearAt) & 0xffff;
            if (near == 0 || (confidence.get(ny * confidenceRowBytes + nx * confidencePixelBytes) & 0xff) < 128) continue;
            if (Math.abs(near - center) <= limit) agreement++;
        }
        return agreement >= 2;
    }
}
