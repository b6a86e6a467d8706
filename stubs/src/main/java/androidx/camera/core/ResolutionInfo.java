// CameraX's ResolutionInfo: a stand-in for CameraX on a camera device; the size of the frames
// that FolderCamera delivers.
package androidx.camera.core;

import android.util.Size;

public final class ResolutionInfo {
    private final Size resolution;

    ResolutionInfo(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }
}
