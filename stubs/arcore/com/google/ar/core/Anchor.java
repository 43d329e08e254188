// Stand-in for ARCore's Anchor (com.google.ar.core): a fixed world pose, tracked until detached.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private volatile boolean detached;

    Anchor(Pose pose) { this.pose = pose; }

    public TrackingState getTrackingState() { return detached ? TrackingState.STOPPED : TrackingState.TRACKING; }
    public Pose getPose() { return pose; }
    public void detach() { detached = true; }
}
