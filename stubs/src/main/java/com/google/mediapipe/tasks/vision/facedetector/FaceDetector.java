// Stand-in for MediaPipe's FaceDetector (tasks-vision AAR with native code, which runs only on a
// device): it hands on to OpenCV's Haar frontal-face cascade, shipped in the org.bytedeco opencv jar.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private final CascadeClassifier cascade;

    private FaceDetector(CascadeClassifier cascade) {
        this.cascade = cascade;
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        options.baseOptions.check(context);
        try {
            String xml = "/org/bytedeco/opencv/" + Loader.getPlatform() + "/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
            CascadeClassifier cascade = new CascadeClassifier(Loader.cacheResource(opencv_java.class, xml).getAbsolutePath());
            if (cascade.empty()) throw new IllegalStateException("Haar cascade not loaded");
            return new FaceDetector(cascade);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public FaceDetectorResult detect(MPImage image) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        MatOfRect faces = new MatOfRect();
        try {
            Utils.bitmapToMat(image.getBitmap(), rgba);
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.equalizeHist(gray, gray);
            double minSide = Math.max(24, Math.min(gray.cols(), gray.rows()) / 8);
            cascade.detectMultiScale(gray, faces, 1.1, 5, 0, new Size(minSide, minSide), new Size());
            List<Detection> detections = new ArrayList<>();
            for (Rect r : faces.toArray()) {
                // Each detection here carries only its box, while MediaPipe's also carries
                // categories with scores and keypoints.
                detections.add(new Detection(new RectF(r.x, r.y, r.x + r.width, r.y + r.height)));
            }
            return new FaceDetectorResult(detections);
        } finally {
            rgba.release();
            gray.release();
            faces.release();
        }
    }

    /**
     * Does nothing in this stub, unlike MediaPipe, whose close() frees the task's native
     * resources.
     */
    public void close() {
    }

    public static class FaceDetectorOptions {
        private final BaseOptions baseOptions;

        private FaceDetectorOptions(BaseOptions baseOptions) {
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

            /**
             * The running mode is dropped in this stub, unlike MediaPipe, which stores it and lets
             * detect() run only in IMAGE mode.
             */
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public FaceDetectorOptions build() {
                return new FaceDetectorOptions(baseOptions);
            }
        }
    }
}
