// Stand-in for TensorFlow Lite's GpuDelegate (tensorflow-lite-gpu, Android-only natives). Never
// used here: CompatibilityList reports no GPU.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate(Options options) {
    }

    public void close() {
    }

    public static class Options {
    }
}
