// Stand-in for TensorFlow Lite's CompatibilityList (tensorflow-lite-gpu): this host has no GPU.
package org.tensorflow.lite.gpu;

public class CompatibilityList {
    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }
}
