// CameraX's ImageCaptureException: a stand-in for CameraX on a camera device (see ImageCapture).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
