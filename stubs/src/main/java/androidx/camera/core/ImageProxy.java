// CameraX's ImageProxy: a stand-in for CameraX on a camera device. FolderCamera's frames are
// RGBA_8888 in one plane of tightly packed rows (width * 4 bytes a row).
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
