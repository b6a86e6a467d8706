// CameraX's ImageCapture: a stand-in for CameraX on a camera device. takePicture writes
// FolderCamera's current frame as a JPEG to the given file and reports on the given executor.
// Capture mode and rotation are accepted and not kept (frames are upright).
package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    /**
     * This stub ignores the rotation, unlike CameraX, where the target rotation set here decides
     * the orientation of later captures.
     */
    public void setTargetRotation(int rotation) {
    }

    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        FolderCamera bound = camera;
        executor.execute(() -> {
            if (bound == null) {
                callback.onError(new ImageCaptureException("Not bound to a valid Camera", null));
                return;
            }
            try (OutputStream out = new FileOutputStream(outputFileOptions.file)) {
                if (!bound.currentFrame().compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Failed to write " + outputFileOptions.file + ": " + e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        /**
         * This stub ignores the mode, unlike CameraX, where it trades capture latency against
         * image quality.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
