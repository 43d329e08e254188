// Stand-in for ARCore's DepthPoint (com.google.ar.core). The stand-in's hits fall on its Plane, so
// it hands out no depth points.
package com.google.ar.core;

public class DepthPoint implements Trackable {
    private DepthPoint() { }

    @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }
}
