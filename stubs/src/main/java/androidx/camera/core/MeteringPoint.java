// CameraX's MeteringPoint: a stand-in for CameraX on a camera device (fixed focus: no coordinates kept).
package androidx.camera.core;

public class MeteringPoint {
}
