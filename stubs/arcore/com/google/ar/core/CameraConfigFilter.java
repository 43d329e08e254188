// Stand-in for ARCore's CameraConfigFilter (com.google.ar.core).
package com.google.ar.core;

import java.util.EnumSet;

public class CameraConfigFilter {
    private CameraConfig.FacingDirection facing = CameraConfig.FacingDirection.BACK;
    private EnumSet<CameraConfig.TargetFps> fps = EnumSet.allOf(CameraConfig.TargetFps.class);

    public CameraConfigFilter(Session session) { }

    public CameraConfigFilter setFacingDirection(CameraConfig.FacingDirection direction) { facing = direction; return this; }
    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> rates) { fps = rates; return this; }
    /** Every config of the stand-in is a back camera at 30 fps. */
    boolean accepts(CameraConfig c) { return facing == CameraConfig.FacingDirection.BACK && fps.contains(CameraConfig.TargetFps.TARGET_FPS_30); }
}
