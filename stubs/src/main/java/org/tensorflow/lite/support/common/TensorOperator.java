// Stand-in for TensorFlow Lite Support's TensorOperator (tensorflow-lite-support AAR).
package org.tensorflow.lite.support.common;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public interface TensorOperator {
    TensorBuffer apply(TensorBuffer input);
}
