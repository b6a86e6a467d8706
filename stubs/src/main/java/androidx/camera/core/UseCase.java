// CameraX's UseCase: a stand-in for CameraX on a camera device. Holds the camera that the use
// case is bound to (null when unbound) and the size of its latest frame.
package androidx.camera.core;

import android.util.Size;

public abstract class UseCase {
    volatile FolderCamera camera;
    volatile Size resolution;

    public ResolutionInfo getResolutionInfo() {
        Size size = resolution;
        return camera == null || size == null ? null : new ResolutionInfo(size);
    }
}
