// Stand-in for MediaPipe's ObjectDetectorResult (com.google.mediapipe.tasks.vision.objectdetector).
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public class ObjectDetectorResult {
    private final List<Detection> detections;

    /**
     * Holds detections only; MediaPipe's result also reports timestampMs.
     */
    ObjectDetectorResult(List<Detection> detections) { this.detections = detections; }

    public List<Detection> detections() { return detections; }
}
