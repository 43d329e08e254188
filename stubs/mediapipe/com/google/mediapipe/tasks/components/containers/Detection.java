// Stand-in for MediaPipe's Detection (com.google.mediapipe.tasks.components.containers): a box in
// the image's pixels and its categories, best first.
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

import java.util.List;

public class Detection {
    private final List<Category> categories;
    private final RectF box;

    private Detection(List<Category> categories, RectF box) { this.categories = categories; this.box = box; }

    public static Detection create(List<Category> categories, RectF box) { return new Detection(categories, box); }
    public List<Category> categories() { return categories; }
    public RectF boundingBox() { return box; }
}
