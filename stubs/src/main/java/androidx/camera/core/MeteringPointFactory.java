// CameraX's MeteringPointFactory: a stand-in for CameraX on a camera device (fixed focus, see CameraControl).
package androidx.camera.core;

public class MeteringPointFactory {
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
