// CameraX's CameraControl: a stand-in for CameraX on a camera device. The stand-in camera has a
// fixed focus, so focus and metering requests change nothing.
package androidx.camera.core;

public interface CameraControl {
    void startFocusAndMetering(FocusMeteringAction action);
}
