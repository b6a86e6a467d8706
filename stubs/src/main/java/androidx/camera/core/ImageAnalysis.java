// CameraX's ImageAnalysis: a stand-in for CameraX on a camera device. FolderCamera hands each
// frame to the analyzer on its executor as an RGBA_8888 ImageProxy, and, as with
// STRATEGY_KEEP_ONLY_LATEST and a queue depth of 1, skips frames until the last one is closed.
// Resolution, rotation, strategy, format and queue depth are those of the device, so the
// builder's settings are accepted and not kept.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    volatile Executor executor;
    volatile Analyzer analyzer;
    /** True from a frame's delivery until its close(). */
    final AtomicBoolean frameOpen = new AtomicBoolean();

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public Builder setImageQueueDepth(int depth) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
