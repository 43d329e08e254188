// Stand-in for MediaPipe's MPImage (com.google.mediapipe.framework.image), which no registry reached
// here serves: the bitmap handed to the object-detector stand-in.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage implements AutoCloseable {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }

    @Override public void close() { }
}
