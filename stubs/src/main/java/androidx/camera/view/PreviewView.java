// CameraX's PreviewView (androidx.camera:camera-view): a stand-in for CameraX on a camera device.
// A plain view that shows no picture (see Preview); it has a view port once it is laid out.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER, FIT_START, FIT_CENTER, FIT_END }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleType getScaleType() {
        return ScaleType.FILL_CENTER;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public ViewPort getViewPort() {
        return getDisplay() == null || getWidth() == 0 || getHeight() == 0 ? null : new ViewPort();
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory();
    }
}
