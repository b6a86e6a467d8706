// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision, an Android-only AAR with
// native code): holds the bitmap that the stand-in detectors read.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    private final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
