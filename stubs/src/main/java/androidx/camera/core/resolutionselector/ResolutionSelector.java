// CameraX's ResolutionSelector: a stand-in for CameraX on a camera device. The stand-in camera
// delivers frames at the size of its image files, so the settings are accepted and not kept.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final int PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION = 0;

    public static final class Builder {
        public Builder setResolutionStrategy(ResolutionStrategy resolutionStrategy) {
            return this;
        }

        public Builder setAllowedResolutionMode(int mode) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}
