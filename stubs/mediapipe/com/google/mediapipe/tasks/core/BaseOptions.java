// Stand-in for MediaPipe's BaseOptions (com.google.mediapipe.tasks.core). The detector stand-in
// keeps the model path but reads no model.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    final String modelAssetPath;

    private BaseOptions(String modelAssetPath) { this.modelAssetPath = modelAssetPath; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }
        public BaseOptions build() { return new BaseOptions(modelAssetPath); }
    }
}
