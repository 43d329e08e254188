// Stand-in for ARCore's Camera (com.google.ar.core): the pose and tracking state of one frame, and
// the intrinsics of the scene's 640x480 camera (see Scene).
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final boolean tracking;

    Camera(Pose pose, boolean tracking) { this.pose = pose; this.tracking = tracking; }

    public TrackingState getTrackingState() { return tracking ? TrackingState.TRACKING : TrackingState.PAUSED; }
    public TrackingFailureReason getTrackingFailureReason() {
        return tracking ? TrackingFailureReason.NONE : TrackingFailureReason.INSUFFICIENT_FEATURES;
    }
    public Pose getPose() { return pose; }
    public void getViewMatrix(float[] matrix, int offset) { pose.inverse().toMatrix(matrix, offset); }

    /** OpenGL projection of the camera image filling the view, column-major. */
    public void getProjectionMatrix(float[] m, int offset, float near, float far) {
        CameraIntrinsics k = getImageIntrinsics();
        float w = k.getImageDimensions()[0], h = k.getImageDimensions()[1];
        for (int i = 0; i < 16; i++) m[offset + i] = 0;
        m[offset] = 2 * k.getFocalLength()[0] / w;
        m[offset + 5] = 2 * k.getFocalLength()[1] / h;
        m[offset + 8] = 1 - 2 * k.getPrincipalPoint()[0] / w;
        m[offset + 9] = 2 * k.getPrincipalPoint()[1] / h - 1;
        m[offset + 10] = -(far + near) / (far - near);
        m[offset + 11] = -1;
        m[offset + 14] = -2 * far * near / (far - near);
    }

    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics(Scene.FOCAL, Scene.WIDTH / 2f, Scene.HEIGHT / 2f, Scene.WIDTH, Scene.HEIGHT);
    }
    public CameraIntrinsics getTextureIntrinsics() { return getImageIntrinsics(); }
}
