// CameraX's Preview: a stand-in for CameraX on a camera device. The stand-in draws no preview:
// the surface provider is accepted and the target rotation ignored (frames are upright).
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
