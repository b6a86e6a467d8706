// CameraX's Camera, as bindToLifecycle returns it: a stand-in for CameraX on a camera device
// (see FolderCamera, the one camera of this stand-in).
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
