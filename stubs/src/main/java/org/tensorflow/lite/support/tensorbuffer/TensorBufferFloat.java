// Stand-in for TensorFlow Lite Support's TensorBufferFloat (tensorflow-lite-support AAR).
package org.tensorflow.lite.support.tensorbuffer;

public class TensorBufferFloat extends TensorBuffer {
    TensorBufferFloat(int[] shape) {
        super(shape);
    }
}
