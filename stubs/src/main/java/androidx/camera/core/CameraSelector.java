// CameraX's CameraSelector: a stand-in for CameraX on a camera device. The device has one camera,
// facing front (FolderCamera).
package androidx.camera.core;

import java.util.Collections;
import java.util.List;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;

    private final Integer lensFacing;

    private CameraSelector(Integer lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Every camera here faces front, so the list passes whole or not at all. */
    public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
        return lensFacing == null || lensFacing == LENS_FACING_FRONT ? cameraInfos : Collections.emptyList();
    }

    public static final class Builder {
        private Integer lensFacing;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
