/*
 * Draws a translucent layer over the whole view with a clear ellipse in its centre. onDraw
 * rebuilds the path from the current view size on every draw. Both axes start at 0, so until
 * setOvalDimensions runs the hole is empty and the layer covers everything.
 */
package futura.android.util.br.customizacoes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Máscara escurecida sobre a câmera com um oval transparente no centro, onde o rosto deve ficar.
 */
public class OvalOverlayView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mOval = new RectF();
    private float mHorizontalAxis;
    private float mVerticalAxis;

    public OvalOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB black with alpha 0x99 (153 of 255, about 60%), so what is behind shows through
        // dimmed.
        mPaint.setColor(0x99000000);
    }

    /**
     * Largura e altura totais do oval, em pixels.
     */
    public void setOvalDimensions(float horizontalAxis, float verticalAxis) {
        mHorizontalAxis = horizontalAxis;
        mVerticalAxis = verticalAxis;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mOval.set(cx - mHorizontalAxis / 2f, cy - mVerticalAxis / 2f, cx + mHorizontalAxis / 2f, cy + mVerticalAxis / 2f);
        mPath.reset();
        // With EVEN_ODD, the oval lies inside the rectangle and is covered twice, so it is left
        // unpainted.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addOval(mOval, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
    }
}
