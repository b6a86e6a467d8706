// CameraX's ResolutionStrategy: a stand-in for CameraX on a camera device (see ResolutionSelector).
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
    }
}
