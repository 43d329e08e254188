// Stand-in for MediaPipe's Category (com.google.mediapipe.tasks.components.containers).
package com.google.mediapipe.tasks.components.containers;

public class Category {
    private final float score;
    private final String name;

    private Category(float score, String name) { this.score = score; this.name = name; }

    /**
     * MediaPipe's create also takes an index and a display name.
     */
    public static Category create(float score, String name) { return new Category(score, name); }
    public float score() { return score; }
    public String categoryName() { return name; }
}
