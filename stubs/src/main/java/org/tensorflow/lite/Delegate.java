// Stand-in for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite, whose interpreter needs
// Android-only natives): a hardware back end handed to the interpreter.
package org.tensorflow.lite;

public interface Delegate {
}
