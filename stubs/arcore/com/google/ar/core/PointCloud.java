// Stand-in for ARCore's PointCloud (com.google.ar.core): world points as x, y, z, confidence.
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PointCloud implements AutoCloseable {
    private final long timestamp;
    private final FloatBuffer points;

    PointCloud(long timestamp, float[] values) {
        this.timestamp = timestamp;
        points = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        points.put(values).rewind();
    }

    public long getTimestamp() { return timestamp; }
    public FloatBuffer getPoints() { return points; }
    /**
     * Frees nothing, so the points stay readable after close; ARCore releases the cloud's native
     * memory here.
     */
    @Override public void close() { }
}
