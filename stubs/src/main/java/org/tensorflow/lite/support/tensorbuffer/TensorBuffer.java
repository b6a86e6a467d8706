// Stand-in for TensorFlow Lite Support's TensorBuffer (tensorflow-lite-support AAR): a float tensor.
package org.tensorflow.lite.support.tensorbuffer;

import org.tensorflow.lite.DataType;

public abstract class TensorBuffer {
    private final int[] shape;
    private float[] values;

    TensorBuffer(int[] shape) {
        this.shape = shape.clone();
        int size = 1;
        for (int d : shape) size *= d;
        values = new float[size];
    }

    /**
     * dataType is ignored and the buffer is always float, unlike TensorFlow Lite Support, which
     * gives a UINT8 buffer for UINT8.
     */
    public static TensorBuffer createFixedSize(int[] shape, DataType dataType) {
        return new TensorBufferFloat(shape);
    }

    public int[] getShape() {
        return shape.clone();
    }

    public float[] getFloatArray() {
        return values.clone();
    }

    public void loadArray(float[] src) {
        if (src.length != values.length) throw new IllegalArgumentException("Size mismatch");
        values = src.clone();
    }
}
