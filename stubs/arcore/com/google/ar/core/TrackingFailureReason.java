// Stand-in for ARCore's TrackingFailureReason (com.google.ar.core): why a camera is not tracking.
package com.google.ar.core;

public enum TrackingFailureReason { NONE, INSUFFICIENT_FEATURES }
