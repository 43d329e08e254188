// Stand-in for ARCore's Session (com.google.ar.core); see Scene for the synthetic world it shows.
// Each update() advances 33 ms of camera time along the scene's camera path. Tracking is PAUSED for
// the first few frames, then TRACKING.
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {
    static final long START_NS = 10_000_000_000L, FRAME_NS = 33_000_000L;
    static final int WARM_UP_FRAMES = 6;

    final Scene scene = new Scene();
    final Plane wall = new Plane(this);
    private final List<CameraConfig> configs = new ArrayList<>();
    private CameraConfig config;
    Config.DepthMode depthMode = Config.DepthMode.DISABLED;
    private boolean resumed, closed, geometryChanged;
    private int frames, viewWidth = 1, viewHeight = 1;

    public Session(Context context) {
        configs.add(new CameraConfig("0", CameraConfig.StereoCameraUsage.DO_NOT_USE, CameraConfig.DepthSensorUsage.DO_NOT_USE));
        configs.add(new CameraConfig("0", CameraConfig.StereoCameraUsage.DO_NOT_USE, CameraConfig.DepthSensorUsage.REQUIRE_AND_USE));
        config = configs.get(0);
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        List<CameraConfig> result = new ArrayList<>();
        for (CameraConfig c : configs) if (filter.accepts(c)) result.add(c);
        return result;
    }

    public void setCameraConfig(CameraConfig chosen) {
        if (resumed) throw new IllegalStateException("Camera config can only be set while paused");
        if (!configs.contains(chosen)) throw new IllegalArgumentException("Unsupported camera config");
        config = chosen;
    }

    public CameraConfig getCameraConfig() { return config; }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED || Scene.depthSupported();
    }

    public void configure(Config next) {
        // ARCore reports an unsupported configuration with UnsupportedConfigurationException, not
        // IllegalArgumentException.
        if (!isDepthModeSupported(next.depthMode)) throw new IllegalArgumentException("Depth mode not supported");
        depthMode = next.depthMode;
    }

    public void resume() { if (closed) throw new IllegalStateException("Session closed"); resumed = true; }
    public void pause() { resumed = false; }
    public void close() { resumed = false; closed = true; }
    /**
     * Ignores the name; ARCore writes each camera frame into this GL texture.
     */
    public void setCameraTextureName(int name) { }

    /**
     * The rotation is ignored here, while ARCore uses it for the display transform.
     */
    public void setDisplayGeometry(int rotation, int width, int height) {
        if (width != viewWidth || height != viewHeight) geometryChanged = true;
        viewWidth = width; viewHeight = height;
    }

    public Frame update() {
        // ARCore throws SessionPausedException here, not IllegalStateException.
        if (!resumed) throw new IllegalStateException("Session paused");
        int index = frames++;
        boolean tracking = index >= WARM_UP_FRAMES;
        Frame frame = new Frame(this, START_NS + index * FRAME_NS, Scene.cameraPose(index * FRAME_NS / 1e9),
                tracking, geometryChanged, viewWidth, viewHeight);
        geometryChanged = false;
        return frame;
    }

    public Anchor createAnchor(Pose pose) { return new Anchor(pose); }
}
