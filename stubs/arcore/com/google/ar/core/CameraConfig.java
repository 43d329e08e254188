// Stand-in for ARCore's CameraConfig (com.google.ar.core): one of the Session's back cameras at 30 fps.
package com.google.ar.core;

/**
 * Holds only an id plus stereo and depth usage; ARCore's CameraConfig also reports image size, fps
 * range and facing direction.
 */
public class CameraConfig {
    public enum FacingDirection { BACK, FRONT }
    public enum TargetFps { TARGET_FPS_30, TARGET_FPS_60 }
    public enum StereoCameraUsage { REQUIRE_AND_USE, DO_NOT_USE }
    public enum DepthSensorUsage { REQUIRE_AND_USE, DO_NOT_USE }

    private final String cameraId;
    private final StereoCameraUsage stereo;
    private final DepthSensorUsage depth;

    CameraConfig(String cameraId, StereoCameraUsage stereo, DepthSensorUsage depth) {
        this.cameraId = cameraId; this.stereo = stereo; this.depth = depth;
    }

    public String getCameraId() { return cameraId; }
    public StereoCameraUsage getStereoCameraUsage() { return stereo; }
    public DepthSensorUsage getDepthSensorUsage() { return depth; }
}
