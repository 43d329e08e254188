// Stand-in for ARCore's HitResult (com.google.ar.core): where a view ray met a trackable.
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final float distance;
    private final Pose pose;

    HitResult(Trackable trackable, float distance, Pose pose) { this.trackable = trackable; this.distance = distance; this.pose = pose; }

    public Trackable getTrackable() { return trackable; }
    public float getDistance() { return distance; }
    public Pose getHitPose() { return pose; }
}
