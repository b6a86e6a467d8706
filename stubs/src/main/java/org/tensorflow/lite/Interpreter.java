// Stand-in for TensorFlow Lite's Interpreter (tensorflow-lite, whose natives run only on Android).
// It does not parse the model: run() computes the embedding from the input tensor itself, by
// average pooling of the float32 input into as many cells as the output row has, centred on zero,
// so the same face gives the same vector and different faces give different ones.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Interpreter {
    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        ByteBuffer bytes = (ByteBuffer) input;
        FloatBuffer values = bytes.duplicate().order(bytes.order()).rewind().asFloatBuffer();
        float[] embedding = ((float[][]) output)[0];
        int n = values.capacity();
        int[] count = new int[embedding.length];
        java.util.Arrays.fill(embedding, 0f);
        for (int i = 0; i < n; i++) {
            int cell = (int) ((long) i * embedding.length / n);
            embedding[cell] += values.get(i);
            count[cell]++;
        }
        float mean = 0f;
        for (int c = 0; c < embedding.length; c++) {
            embedding[c] /= Math.max(count[c], 1);
            mean += embedding[c] / embedding.length;
        }
        for (int c = 0; c < embedding.length; c++) embedding[c] -= mean;
    }

    public void close() {
    }

    public static class Options {
        private int numThreads = -1;

        public int getNumThreads() {
            return numThreads;
        }

        public void setNumThreads(int numThreads) {
            this.numThreads = numThreads;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
