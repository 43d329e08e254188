// Part of the ARCore stand-in: the android.media.Image that a Frame hands out, over pixels that the
// frame rendered once. Each acquisition gets its own ByteBuffers over the same bytes.
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * close() releases nothing, so the planes stay readable after it; an ARCore camera image frees its
 * buffers on close, and later calls throw IllegalStateException.
 */
final class FrameImage extends Image {
    private final int format, width, height;
    private final long timestamp;
    private final Plane[] planes;

    FrameImage(int format, int width, int height, long timestamp, Plane... planes) {
        this.format = format; this.width = width; this.height = height; this.timestamp = timestamp; this.planes = planes;
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { }

    static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        FramePlane(byte[] bytes, int rowStride, int pixelStride) {
            buffer = ByteBuffer.wrap(bytes); this.rowStride = rowStride; this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
