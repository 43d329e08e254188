// Stand-in for ARCore's CameraConfigFilter (com.google.ar.core).
package com.google.ar.core;

import java.util.EnumSet;

public class CameraConfigFilter {
    private CameraConfig.FacingDirection facing = CameraConfig.FacingDirection.BACK;
    private EnumSet<CameraConfig.TargetFps> fps = EnumSet.allOf(CameraConfig.TargetFps.class);

    public CameraConfigFilter(Session session) { }

    public CameraConfigFilter setFacingDirection(CameraConfig.FacingDirection direction) { facing = direction; return this; }
    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> rates) { fps = rates; return this; }
    boolean accepts(CameraConfig c) { return c.facing() == facing && fps.contains(c.fps()); }
}
