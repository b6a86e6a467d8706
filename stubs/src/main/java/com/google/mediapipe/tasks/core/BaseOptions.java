// Stand-in for MediaPipe's BaseOptions (tasks-core AAR): the model asset and the delegate of a task.
package com.google.mediapipe.tasks.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Opens the model asset, as the real task does, and refuses the GPU: this host has none. */
    public void check(Context context) {
        if (delegate == Delegate.GPU) throw new IllegalStateException("GPU delegate not supported on this device");
        try (InputStream model = context.getAssets().open(modelAssetPath)) {
            model.read();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open model asset " + modelAssetPath, e);
        }
    }

    public static class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(modelAssetPath, delegate);
        }
    }
}
