// Stand-in for MediaPipe's Detection (tasks-components AAR): one face box in input-image pixels.
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

public class Detection {
    private final RectF boundingBox;

    public Detection(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    public RectF boundingBox() {
        return boundingBox;
    }
}
