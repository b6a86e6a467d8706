// CameraX's ImageInfo: a stand-in for CameraX on a camera device (see FolderCamera).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
