// Stand-in for MediaPipe's BitmapExtractor (com.google.mediapipe.framework.image): how the
// detector stand-in reads the pixels of an MPImage.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() { }

    public static Bitmap extract(MPImage image) { return image.bitmap; }
}
