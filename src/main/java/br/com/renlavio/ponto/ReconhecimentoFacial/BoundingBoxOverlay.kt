/*
 * Draws an overlay for detected faces: corner brackets around each prediction's box, its label
 * above the box and, while the scanner is enabled, a line sweeping inside the box. Both public
 * setters change state, then start or stop the shared animator through updateScanAnimation and
 * request a redraw. The animator writes scanProgress, which onDraw reads.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class BoundingBoxOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var scanAnimator: ValueAnimator? = null
    /**
     * Fraction from 0 to 1 of the box height where the scan line sits. It is reset to 0 whenever
     * the animation stops.
     */
    private var scanProgress = 0f
    private val paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4.0f
        isAntiAlias = true
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 2.0f
        textSize = 30f
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val scanPaint = Paint().apply {
        color = Color.argb(220, 80, 210, 255)
        style = Paint.Style.STROKE
        strokeWidth = 5.0f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    /**
     * Cleared and refilled on each update, so later changes to the caller's list do not reach
     * drawing.
     */
    private val predictions = ArrayList<ReconhecimentoFacialFragment.Prediction>(4)
    private var scannerEnabled = true

    fun setScannerEnabled(enabled: Boolean) {
        // Skips restarting or redrawing when the state is unchanged.
        if (scannerEnabled == enabled) return
        scannerEnabled = enabled
        updateScanAnimation()
        postInvalidateOnAnimation()
    }

    fun updatePredictions(newPredictions: List<ReconhecimentoFacialFragment.Prediction>) {
        predictions.clear()
        predictions.addAll(newPredictions)
        updateScanAnimation()
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (prediction in predictions) {
            val box = prediction.bbox
            // Arms are a quarter of the box width on both axes, so a 200 px wide box gets 50 px
            // arms, even vertically.
            val cornerLength = box.width() / 4f

            // Linhas nas quatro pontas do bounding box detectado.
            canvas.drawLine(box.left, box.top, box.left + cornerLength, box.top, paint)
            canvas.drawLine(box.right - cornerLength, box.top, box.right, box.top, paint)
            canvas.drawLine(box.left, box.bottom, box.left + cornerLength, box.bottom, paint)
            canvas.drawLine(box.right - cornerLength, box.bottom, box.right, box.bottom, paint)

            canvas.drawLine(box.left, box.top, box.left, box.top + cornerLength, paint)
            canvas.drawLine(box.left, box.bottom - cornerLength, box.left, box.bottom, paint)
            canvas.drawLine(box.right, box.top, box.right, box.top + cornerLength, paint)
            canvas.drawLine(box.right, box.bottom - cornerLength, box.right, box.bottom, paint)

            if (scannerEnabled) {
                // For a box with top 100 and height 300, a scanProgress of 0.5 puts the line at y
                // = 250.
                val y = box.top + (box.height() * scanProgress)
                // The line is inset from each side by 0.35 of the arm length, which is 17.5 px for
                // 50 px arms.
                canvas.drawLine(
                    box.left + cornerLength * 0.35f,
                    y,
                    box.right - cornerLength * 0.35f,
                    y,
                    scanPaint
                )
            }

            // The baseline sits 10 px above the box top, so the label is drawn outside the box.
            canvas.drawText(prediction.label, box.left, box.top - 10, textPaint)
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops update callbacks from invalidating a detached view.
        stopScanAnimation()
        super.onDetachedFromWindow()
    }

    private fun updateScanAnimation() {
        if (predictions.isEmpty() || !scannerEnabled) {
            stopScanAnimation()
        } else {
            startScanAnimation()
        }
    }

    private fun startScanAnimation() {
        // This guard keeps a single animator, so repeated prediction updates do not stack new
        // ones.
        if (scanAnimator?.isStarted == true) return
        scanAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500L
            // Reversing without end moves the line from top to bottom in 1.5 s and back, until it
            // is cancelled.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                scanProgress = it.animatedValue as Float
                postInvalidateOnAnimation()
            }
            start()
        }
    }

    private fun stopScanAnimation() {
        scanAnimator?.cancel()
        scanAnimator = null
        scanProgress = 0f
    }
}
