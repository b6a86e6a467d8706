/*
 * Draws an analog clock face with a ring, four tick marks and hour, minute and second hands, all
 * in one color read from the view's styled attribute. A self-rescheduling runnable redraws the
 * view on each wall-clock second boundary. The loop is started when the view is attached or
 * becomes visible, and stopped when it is detached or hidden. Every draw reads the current time
 * into a single reused Calendar and scales all geometry from the smaller of the view's width and
 * height.
 */
package br.com.renlavio.ponto.View

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import br.com.renlavio.ponto.R
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class SyncedClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val handPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val calendar = Calendar.getInstance()
    /**
     * Redrawing and then rescheduling itself forms a loop that runs until removeCallbacks cancels
     * the pending post.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            invalidate()
            scheduleNextTick()
        }
    }

    private var clockColor: Int = Color.WHITE

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SyncedClockView)
        try {
            // White is used when the attribute is unset.
            clockColor = typedArray.getColor(R.styleable.SyncedClockView_clockColor, Color.WHITE)
        } finally {
            typedArray.recycle()
        }
        applyColor()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleNextTick()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tickRunnable)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            scheduleNextTick()
        } else {
            removeCallbacks(tickRunnable)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The smaller side is used so the circle fits either orientation; before layout the size
        // is zero and nothing is drawn.
        val size = min(width, height).toFloat()
        if (size <= 0f) return

        val centerX = width / 2f
        val centerY = height / 2f
        // A radius of 0.44 plus half the ring stroke (0.0225) stays under 0.5 of the size, so the
        // ring is not clipped.
        val radius = size * 0.44f

        circlePaint.strokeWidth = size * 0.045f
        tickPaint.strokeWidth = size * 0.035f

        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        drawTick(canvas, centerX, centerY, radius, 0f)
        drawTick(canvas, centerX, centerY, radius, 90f)
        drawTick(canvas, centerX, centerY, radius, 180f)
        drawTick(canvas, centerX, centerY, radius, 270f)

        calendar.timeInMillis = System.currentTimeMillis()
        // HOUR is the 12-hour field (0–11), so at 3:30 the hour hand sits at 3*30 + 30*0.5 = 105
        // degrees, between 3 and 4.
        val hour = calendar.get(Calendar.HOUR)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        drawHand(
            canvas = canvas,
            centerX = centerX,
            centerY = centerY,
            length = radius * 0.45f,
            angleDegrees = (hour * 30f) + (minute * 0.5f),
            strokeWidth = size * 0.055f
        )

        drawHand(
            canvas = canvas,
            centerX = centerX,
            centerY = centerY,
            length = radius * 0.70f,
            angleDegrees = minute * 6f,
            strokeWidth = size * 0.040f
        )

        drawHand(
            canvas = canvas,
            centerX = centerX,
            centerY = centerY,
            length = radius * 0.78f,
            angleDegrees = second * 6f,
            strokeWidth = size * 0.030f
        )

        canvas.drawCircle(centerX, centerY, size * 0.045f, centerPaint)
    }

    private fun applyColor() {
        circlePaint.color = clockColor
        tickPaint.color = clockColor
        handPaint.color = clockColor
        centerPaint.color = clockColor
    }

    private fun drawTick(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        angleDegrees: Float
    ) {
        // Subtracting 90 makes 0 degrees point to 12 o'clock, because canvas angle 0 points right
        // and y grows downward, so angles advance clockwise.
        val angleRad = Math.toRadians((angleDegrees - 90f).toDouble())
        // Ticks run from 86% to 98% of the radius, just inside the ring.
        val startX = centerX + (cos(angleRad) * (radius * 0.86f)).toFloat()
        val startY = centerY + (sin(angleRad) * (radius * 0.86f)).toFloat()
        val stopX = centerX + (cos(angleRad) * (radius * 0.98f)).toFloat()
        val stopY = centerY + (sin(angleRad) * (radius * 0.98f)).toFloat()
        canvas.drawLine(startX, startY, stopX, stopY, tickPaint)
    }

    private fun drawHand(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        length: Float,
        angleDegrees: Float,
        strokeWidth: Float
    ) {
        val angleRad = Math.toRadians((angleDegrees - 90f).toDouble())
        // The three hands share one paint, so the stroke width must be set before each line is
        // drawn.
        handPaint.strokeWidth = strokeWidth
        val stopX = centerX + (cos(angleRad) * length).toFloat()
        val stopY = centerY + (sin(angleRad) * length).toFloat()
        canvas.drawLine(centerX, centerY, stopX, stopY, handPaint)
    }

    private fun scheduleNextTick() {
        // Clearing first keeps attach and visibility changes from queuing duplicate runnables.
        removeCallbacks(tickRunnable)
        // If the current millisecond remainder is 250, the delay is 750, so the redraw lands on
        // the next whole second; the 16 ms floor avoids a near-zero delay.
        val delay = 1_000L - (System.currentTimeMillis() % 1_000L)
        postDelayed(tickRunnable, delay.coerceAtLeast(16L))
    }
}
