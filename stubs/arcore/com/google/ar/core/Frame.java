// Stand-in for ARCore's Frame (com.google.ar.core); see Scene. The camera image (YUV_420_888
// 640x480), the raw depth (DEPTH16 160x120, little-endian axial millimetres), its confidence (Y8)
// and the feature points are rendered from this frame's camera pose when first acquired. The view
// shows the whole camera image unrotated.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Session session;
    private final long timestamp;
    private final Camera camera;
    private final boolean geometryChanged;
    private final int viewWidth, viewHeight;
    private byte[] luma, chromaU, chromaV, depth, confidence;

    Frame(Session session, long timestamp, Pose pose, boolean tracking, boolean geometryChanged, int viewWidth, int viewHeight) {
        this.session = session; this.timestamp = timestamp; this.geometryChanged = geometryChanged;
        this.viewWidth = viewWidth; this.viewHeight = viewHeight;
        camera = new Camera(pose, tracking);
    }

    public long getTimestamp() { return timestamp; }
    public boolean hasDisplayGeometryChanged() { return geometryChanged; }
    public Camera getCamera() { return camera; }

    public void transformCoordinates2d(Coordinates2d from, float[] input, Coordinates2d to, float[] output) {
        for (int i = 0; i + 1 < input.length; i += 2) {
            float[] p = convert(from, to, input[i], input[i + 1]);
            output[i] = p[0]; output[i + 1] = p[1];
        }
    }

    /** Reads from the input's position and writes from the output's, moving neither. */
    public void transformCoordinates2d(Coordinates2d from, FloatBuffer input, Coordinates2d to, FloatBuffer output) {
        int in = input.position(), out = output.position();
        for (int i = 0; i + 1 < input.remaining(); i += 2) {
            float[] p = convert(from, to, input.get(in + i), input.get(in + i + 1));
            output.put(out + i, p[0]); output.put(out + i + 1, p[1]);
        }
    }

    /**
     * VIEW_NORMALIZED and TEXTURE_NORMALIZED both fall to the default branches and are taken as
     * the image's own 0..1 coordinates, with no rotation or crop. ARCore maps view coordinates
     * through the display geometry set on the session.
     */
    private static float[] convert(Coordinates2d from, Coordinates2d to, float x, float y) {
        float u, v;
        switch (from) {
            case IMAGE_PIXELS: u = x / Scene.WIDTH; v = y / Scene.HEIGHT; break;
            case OPENGL_NORMALIZED_DEVICE_COORDINATES: u = (x + 1) / 2; v = (1 - y) / 2; break;
            default: u = x; v = y;
        }
        switch (to) {
            case IMAGE_PIXELS: return new float[] {u * Scene.WIDTH, v * Scene.HEIGHT};
            case OPENGL_NORMALIZED_DEVICE_COORDINATES: return new float[] {u * 2 - 1, 1 - v * 2};
            default: return new float[] {u, v};
        }
    }

    /**
     * The image is always rendered and returned, whereas ARCore's acquireCameraImage can throw
     * NotYetAvailableException when no image is ready.
     */
    public Image acquireCameraImage() {
        renderCamera();
        return new FrameImage(ImageFormat.YUV_420_888, Scene.WIDTH, Scene.HEIGHT, timestamp,
                new FrameImage.FramePlane(luma, Scene.WIDTH, 1),
                new FrameImage.FramePlane(chromaU, Scene.WIDTH / 2, 1),
                new FrameImage.FramePlane(chromaV, Scene.WIDTH / 2, 1));
    }

    public Image acquireRawDepthImage16Bits() {
        renderDepth();
        return new FrameImage(ImageFormat.DEPTH16, Scene.DEPTH_WIDTH, Scene.DEPTH_HEIGHT, timestamp,
                new FrameImage.FramePlane(depth, Scene.DEPTH_WIDTH * 2, 2));
    }

    public Image acquireRawDepthConfidenceImage() {
        renderDepth();
        return new FrameImage(ImageFormat.Y8, Scene.DEPTH_WIDTH, Scene.DEPTH_HEIGHT, timestamp,
                new FrameImage.FramePlane(confidence, Scene.DEPTH_WIDTH, 1));
    }

    private synchronized void renderCamera() {
        if (luma != null) return;
        int w = Scene.WIDTH, h = Scene.HEIGHT;
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        Pose pose = camera.getPose();
        for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) {
            float[] p = session.scene.hit(pose, col, row, Scene.FOCAL, w / 2f, h / 2f);
            int rgb = p == null ? 0 : Scene.color(p[0], p[1]);
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            // BT.601 video range, the inverse of what a phone's camera pipeline delivers.
            y[row * w + col] = (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
            if (row % 2 == 0 && col % 2 == 0) {
                int i = row / 2 * (w / 2) + col / 2;
                u[i] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
                v[i] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
            }
        }
        chromaU = u; chromaV = v; luma = y;
    }

    private synchronized void renderDepth() {
        if (session.depthMode != Config.DepthMode.AUTOMATIC) throw new IllegalStateException("Depth mode is disabled");
        if (camera.getTrackingState() != TrackingState.TRACKING) throw new NotYetAvailableException("Depth not yet available");
        if (depth != null) return;
        int w = Scene.DEPTH_WIDTH, h = Scene.DEPTH_HEIGHT;
        byte[] d = new byte[w * h * 2], c = new byte[w * h];
        ByteBuffer out = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        float f = Scene.FOCAL * w / Scene.WIDTH;
        for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) {
            float[] p = session.scene.hit(camera.getPose(), col, row, f, w / 2f, h / 2f);
            int mm = p == null ? 0 : Math.min(65535, Math.round(p[3] * 1000));
            out.putShort((row * w + col) * 2, (short) mm);
            // Confidence is only 0 or 255, set by the 0.25–8 m range, whereas ARCore's raw depth
            // confidence spans the whole 0–255 scale.
            c[row * w + col] = (byte) (mm >= 250 && mm <= 8000 ? 255 : 0);
        }
        confidence = c; depth = d;
    }

    /** Wall points on a 4 cm lattice that lie inside this frame's image, as x, y, z, confidence. */
    public PointCloud acquirePointCloud() {
        if (camera.getTrackingState() != TrackingState.TRACKING) return new PointCloud(timestamp, new float[0]);
        Pose pose = camera.getPose(), toCamera = pose.inverse();
        float minX = Float.POSITIVE_INFINITY, maxX = -minX, minY = minX, maxY = -minX;
        for (int corner = 0; corner < 4; corner++) {
            float[] p = session.scene.hit(pose, corner % 2 * Scene.WIDTH, corner / 2 * Scene.HEIGHT, Scene.FOCAL, Scene.WIDTH / 2f, Scene.HEIGHT / 2f);
            if (p == null) continue;
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]); minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        List<Float> values = new ArrayList<>();
        float[] local = new float[3];
        for (int i = (int) Math.ceil(minX / .04f); i * .04f <= maxX; i++) for (int j = (int) Math.ceil(minY / .04f); j * .04f <= maxY; j++) {
            float[] world = {i * .04f, j * .04f, -session.scene.wall};
            toCamera.transformPoint(world, 0, local, 0);
            if (local[2] >= 0) continue;
            float u = Scene.WIDTH / 2f + Scene.FOCAL * local[0] / -local[2], v = Scene.HEIGHT / 2f - Scene.FOCAL * local[1] / -local[2];
            if (u < 0 || v < 0 || u >= Scene.WIDTH || v >= Scene.HEIGHT) continue;
            // A feature's confidence depends on the texture around it: fixed for that wall point.
            int hash = (i * 73856093) ^ (j * 19349663);
            values.add(world[0]); values.add(world[1]); values.add(world[2]);
            values.add(0.2f + 0.8f * ((hash >>> 8) & 1023) / 1023f);
        }
        float[] points = new float[values.size()];
        for (int k = 0; k < points.length; k++) points[k] = values.get(k);
        return new PointCloud(timestamp, points);
    }

    /** The ray through view pixel (x, y) meets the wall, a tracked plane. */
    public List<HitResult> hitTest(float x, float y) {
        if (camera.getTrackingState() != TrackingState.TRACKING) return Collections.emptyList();
        Pose pose = camera.getPose();
        float[] p = session.scene.hit(pose, x / viewWidth * Scene.WIDTH, y / viewHeight * Scene.HEIGHT,
                Scene.FOCAL, Scene.WIDTH / 2f, Scene.HEIGHT / 2f);
        if (p == null) return Collections.emptyList();
        float dx = p[0] - pose.tx(), dy = p[1] - pose.ty(), dz = p[2] - pose.tz();
        float s = (float) Math.sqrt(0.5);
        // A vertical plane's pose has its Y axis along the wall normal (+Z).
        Pose hit = new Pose(new float[] {p[0], p[1], p[2]}, new float[] {s, 0, 0, s});
        // At most one hit, on the wall, is returned. ARCore can return several hits on planes,
        // feature points and depth points, sorted by distance.
        return Collections.singletonList(new HitResult(session.wall, (float) Math.sqrt(dx * dx + dy * dy + dz * dz), hit));
    }
}
