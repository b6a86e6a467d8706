// CameraX's CameraInfo: a stand-in for CameraX on a camera device (see FolderCamera).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<CameraState> getCameraState();
}
