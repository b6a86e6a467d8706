// Stand-in for TensorFlow Lite's DataType (tensorflow-lite, Android-only natives).
package org.tensorflow.lite;

public enum DataType {
    FLOAT32
}
