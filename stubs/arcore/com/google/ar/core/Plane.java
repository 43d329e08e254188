// Stand-in for ARCore's Plane (com.google.ar.core): the scene's wall, tracked as a vertical plane
// without edges (see Scene).
package com.google.ar.core;

public class Plane implements Trackable {
    private final Session session;

    Plane(Session session) { this.session = session; }

    @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }
    public boolean isPoseInPolygon(Pose pose) { return Math.abs(pose.tz() + session.scene.wall) < 0.01f; }
}
