// Stand-in for MediaPipe's FaceLandmarker (tasks-vision AAR with native code, which runs only on a
// device): finds the face with the FaceDetector stand-in (OpenCV Haar cascade) and returns a
// 478-point mesh. The points read here (nose tip 1, eye corners 33/133/263/362, mouth corners
// 61/291) are placed in the face box where an upright frontal face has them (the ArcFace
// five-point template fitted to the box); every other point is the box centre.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceLandmarker {
    /** Landmark index, then x and y as fractions of the face box. */
    private static final float[][] POINTS = {
            {1, 0.5f, 0.587f},
            {33, 0.257f, 0.38f}, {133, 0.377f, 0.38f},
            {263, 0.743f, 0.38f}, {362, 0.623f, 0.38f},
            {61, 0.351f, 0.8f}, {291, 0.652f, 0.8f}
    };

    private final FaceDetector detector;

    private FaceLandmarker(FaceDetector detector) {
        this.detector = detector;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        options.baseOptions.check(context);
        return new FaceLandmarker(FaceDetector.createFromOptions(context,
                FaceDetector.FaceDetectorOptions.builder().setBaseOptions(options.baseOptions).build()));
    }

    public FaceLandmarkerResult detect(MPImage image) {
        RectF box = null;
        for (Detection d : detector.detect(image).detections()) {
            if (box == null || d.boundingBox().width() > box.width()) box = d.boundingBox();
        }
        if (box == null) return new FaceLandmarkerResult(Collections.emptyList());
        float w = image.getBitmap().getWidth();
        float h = image.getBitmap().getHeight();
        List<NormalizedLandmark> mesh = new ArrayList<>(
                Collections.nCopies(478, new NormalizedLandmark(box.centerX() / w, box.centerY() / h)));
        for (float[] p : POINTS) {
            mesh.set((int) p[0], new NormalizedLandmark(
                    (box.left + p[1] * box.width()) / w, (box.top + p[2] * box.height()) / h));
        }
        return new FaceLandmarkerResult(Collections.singletonList(mesh));
    }

    public void close() {
    }

    public static class FaceLandmarkerOptions {
        private final BaseOptions baseOptions;

        private FaceLandmarkerOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setOutputFaceBlendshapes(boolean value) {
                return this;
            }

            public Builder setOutputFacialTransformationMatrixes(boolean value) {
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(baseOptions);
            }
        }
    }
}
