// Fills a gap of the host, Robolectric: its YuvImage.compressToJpeg encodes nothing and returns
// false. This shadow (named in robolectric.properties, test class path only) converts the NV21
// pixels of the rectangle to RGB and writes them as a JPEG with javax.imageio.
package al.meshyandi.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    /**
     * Android's YuvImage throws IllegalArgumentException for a rectangle outside the image or a
     * quality outside 0 to 100; neither is checked here.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Only NV21 is encoded; Android's YuvImage also compresses YUY2 data, which gets false
        // here.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight(), luma = real.getStrides()[0], chroma = real.getStrides()[1];
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) for (int x = rectangle.left; x < rectangle.right; x++) {
            int c = Math.max(0, (yuv[y * luma + x] & 255) - 16);
            int at = luma * height + y / 2 * chroma + x / 2 * 2;
            int v = (yuv[at] & 255) - 128, u = (yuv[at + 1] & 255) - 128;
            int r = clamp((298 * c + 409 * v + 128) >> 8), g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8),
                    b = clamp((298 * c + 516 * u + 128) >> 8);
            image.setRGB(x - rectangle.left, y - rectangle.top, r << 16 | g << 8 | b);
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(stream)) {
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), parameters);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
