// Part of the ARCore stand-in (no registry reached here serves ARCore; a phone's camera and
// tracking cannot run on the JVM). It is the synthetic world that the stand-in's camera sees: a
// flat wall at z = -D world metres with a fixed grey texture and one saturated dark red square,
// and a camera that starts at the origin looking down -Z and drifts slowly along a fixed path.
// Every image, depth map, point and hit is computed here from the camera pose of its frame.
//
// Settings (Java system properties):
//   stub.arcore.wall   wall distance D in metres (default 1.5)
//   stub.arcore.depth  "false" turns the Depth API off, so the app takes feature points instead
package com.google.ar.core;

import java.util.Random;

final class Scene {
    static final int WIDTH = 640, HEIGHT = 480, DEPTH_WIDTH = 160, DEPTH_HEIGHT = 120;
    static final float FOCAL = 500f;
    /**
     * The dark red square on the wall: centre and half side in wall metres. Its luma (about 24)
     * sits far enough below the grey around it for the app's 2D edge rule to trace its outline.
     */
    static final float SQUARE_X = 0.10f, SQUARE_Y = -0.05f, SQUARE_HALF = 0.10f;
    private static final int SQUARE_RGB = 0x500000;
    private static final int TEXELS = 2048;
    private static final float TEXEL = 0.003f;
    private static byte[] texture;

    final float wall;

    Scene() {
        wall = Float.parseFloat(System.getProperty("stub.arcore.wall", "1.5"));
        if (!(wall > 0.3f && wall < 8f)) throw new IllegalArgumentException("stub.arcore.wall: 0.3–8 m");
    }

    static boolean depthSupported() { return !"false".equals(System.getProperty("stub.arcore.depth")); }

    /** The camera path: a few cm/s and about 1°/s, starting at the origin. */
    static Pose cameraPose(double t) {
        double two = 2 * Math.PI;
        float x = (float) (0.10 * Math.sin(two * t / 30)), y = (float) (0.035 * Math.sin(two * t / 21)),
                z = (float) (0.05 * (1 - Math.cos(two * t / 26)));
        double yaw = Math.toRadians(4 * Math.sin(two * t / 25)), pitch = Math.toRadians(2.5 * Math.sin(two * t / 19));
        Pose turn = new Pose(new float[3], new float[] {0, (float) Math.sin(yaw / 2), 0, (float) Math.cos(yaw / 2)});
        Pose tilt = new Pose(new float[3], new float[] {(float) Math.sin(pitch / 2), 0, 0, (float) Math.cos(pitch / 2)});
        Pose rotation = turn.compose(tilt);
        return new Pose(new float[] {x, y, z}, rotation.getRotationQuaternion());
    }

    /**
     * Where the camera ray through image point (u, v) of a camera with focal length f and
     * principal point (cx, cy) meets the wall: {x, y, z, axial depth}, or null when it misses.
     */
    float[] hit(Pose camera, float u, float v, float f, float cx, float cy) {
        float[] origin = camera.getTranslation(), direction = new float[3];
        float[] ray = {(u - cx) / f, -(v - cy) / f, -1};
        camera.transformPoint(ray, 0, direction, 0);
        for (int i = 0; i < 3; i++) direction[i] -= origin[i];
        if (direction[2] > -1e-6f) return null;
        float t = (-wall - origin[2]) / direction[2];
        if (t <= 0) return null;
        return new float[] {origin[0] + t * direction[0], origin[1] + t * direction[1], -wall, t};
    }

    /** RGB colour of the wall at (x, y). */
    static int color(float x, float y) {
        if (Math.abs(x - SQUARE_X) <= SQUARE_HALF && Math.abs(y - SQUARE_Y) <= SQUARE_HALF) return SQUARE_RGB;
        int grey = grey(x, y);
        return grey << 16 | grey << 8 | grey;
    }

    /** Bilinear lookup in the tiled texture of 3 mm texels. */
    static int grey(float x, float y) {
        byte[] t = texture();
        float fx = x / TEXEL, fy = y / TEXEL;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy);
        float ax = fx - ix, ay = fy - iy;
        int x0 = ix & (TEXELS - 1), y0 = iy & (TEXELS - 1), x1 = (x0 + 1) & (TEXELS - 1), y1 = (y0 + 1) & (TEXELS - 1);
        float top = (t[y0 * TEXELS + x0] & 255) * (1 - ax) + (t[y0 * TEXELS + x1] & 255) * ax;
        float bottom = (t[y1 * TEXELS + x0] & 255) * (1 - ax) + (t[y1 * TEXELS + x1] & 255) * ax;
        return Math.round(top * (1 - ay) + bottom * ay);
    }

    /**
     * Tileable value noise in octaves of 6 mm to 77 cm lattice, like a plastered wall: a fine grain
     * that keeps photos sharp from about 1 m, and blotches of a few cm that overlapping views share.
     */
    private static synchronized byte[] texture() {
        if (texture != null) return texture;
        float[] sum = new float[TEXELS * TEXELS];
        Random random = new Random(20260801L);
        int[] cells = {1024, 512, 256, 128, 64, 32, 16, 8};
        float[] amplitude = {9, 6, 10, 20, 30, 30, 16, 10};
        for (int o = 0; o < cells.length; o++) {
            int n = cells[o], size = TEXELS / n;
            float[] lattice = new float[n * n];
            for (int i = 0; i < lattice.length; i++) lattice[i] = random.nextFloat() * 2 - 1;
            for (int y = 0; y < TEXELS; y++) {
                int ly = y / size; float ay = smooth((y % size) / (float) size);
                for (int x = 0; x < TEXELS; x++) {
                    int lx = x / size; float ax = smooth((x % size) / (float) size);
                    float a = lattice[ly * n + lx], b = lattice[ly * n + (lx + 1) % n];
                    float c = lattice[(ly + 1) % n * n + lx], d = lattice[(ly + 1) % n * n + (lx + 1) % n];
                    sum[y * TEXELS + x] += amplitude[o] * ((a * (1 - ax) + b * ax) * (1 - ay) + (c * (1 - ax) + d * ax) * ay);
                }
            }
        }
        byte[] grey = new byte[sum.length];
        for (int i = 0; i < sum.length; i++) grey[i] = (byte) Math.max(20, Math.min(235, Math.round(128 + sum[i])));
        texture = grey;
        return grey;
    }

    private static float smooth(float a) { return a * a * (3 - 2 * a); }
}
