// Stand-in for ARCore's CameraIntrinsics (com.google.ar.core): focal length and principal point in
// pixels of an image of the given size.
package com.google.ar.core;

public class CameraIntrinsics {
    private final float focal, cx, cy;
    private final int width, height;

    CameraIntrinsics(float focal, float cx, float cy, int width, int height) {
        this.focal = focal; this.cx = cx; this.cy = cy; this.width = width; this.height = height;
    }

    public int[] getImageDimensions() { return new int[] {width, height}; }
    public float[] getFocalLength() { return new float[] {focal, focal}; }
    public float[] getPrincipalPoint() { return new float[] {cx, cy}; }
}
