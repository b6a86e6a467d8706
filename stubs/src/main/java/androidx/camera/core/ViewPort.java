// CameraX's ViewPort: a stand-in for CameraX on a camera device. The stand-in's frames are not
// cropped to the view, so the view port only marks that the preview has a size.
package androidx.camera.core;

public final class ViewPort {
}
