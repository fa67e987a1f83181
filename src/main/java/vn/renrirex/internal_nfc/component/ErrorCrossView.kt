/*
 * Draws an animated error mark: a circle outline sweeps in, fills, and then two white diagonal
 * strokes form a cross, while three fading ripples repeat behind it. Animators created in
 * startAnimation write their current values into private fields and call invalidate. onDraw then
 * reads those fields and paints the layers in a fixed order. All geometry is built for a 600-unit
 * reference square centred on the origin and scaled to the real size by onSizeChanged and onDraw.
 * startAnimation runs once from init, and stopAnimation cancels everything, resets state and also
 * runs on detach.
 */
package vn.renrirex.internal_nfc.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

class ErrorCrossView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Stroke width 33 is in reference units, so it shrinks with the view; with radius 200 the ring
     * spans radii 183.5 to 216.5 before scaleCircle is applied.
     */
    private val circleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 33f
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#F46363")
    }

    private val circleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#F46363")
    }

    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Each line is 60 reference units wide, and the round caps extend it about 30 units past
        // each path end.
        strokeWidth = 60f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    /**
     * Its alpha is overwritten for each wave in drawRipples, so one paint serves all three waves.
     */
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#F46363")
    }

    // Animation values
    private var circleProgress = 0f
    /**
     * Progress values run from 0 to 1 and are written only by animator listeners or by reset; the
     * 0.9 scales are the starting size the circle and cross grow from up to 1.
     */
    private var fillAlpha = 0f
    private var crossLine1Progress = 0f
    private var crossLine2Progress = 0f
    private var scaleCircle = 0.9f
    private var scaleCross = 0.9f

    // Ripple animations
    private data class RippleWave(
        var scale: Float = 1f,
        var alpha: Float = 0f
    )

    /**
     * Fixed list of three waves that createRippleAnimator indexes with 0, 1 and 2, so adding a
     * wave needs both an entry here and another animator.
     */
    private val ripples = listOf(
        RippleWave(),
        RippleWave(),
        RippleWave()
    )

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    /**
     * In reference units, not pixels; the canvas scale in onDraw converts it.
     */
    private var circleRadius = 200f

    /**
     * Ratio of the shorter side to 600; for example, a 300-pixel view gives 0.5, so circleRadius
     * 200 draws at 100 pixels.
     */
    private var scale = 1f  // For the view bounds

    // Cross paths
    private val crossLine1Path = Path()
    private val crossLine2Path = Path()
    private val crossLine1Measure = PathMeasure()
    private val crossLine2Measure = PathMeasure()

    // Animation manager
    private var isAnimating = false
    /**
     * Holds every started animator so stopAnimation can cancel them; it is cleared on both start
     * and stop.
     */
    private val animators = mutableListOf<ValueAnimator>()

    /**
     * Override onMeasure to force square dimensions
     * This ensures the view is always a perfect square regardless of layout parameters
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Calculate the size to use (smallest dimension that's specified)
        val size = when {
            // Both dimensions are exact - use the smaller one
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY -> {
                minOf(widthSize, heightSize)
            }
            // Only width is exact - use width
            widthMode == MeasureSpec.EXACTLY -> widthSize
            // Only height is exact - use height
            heightMode == MeasureSpec.EXACTLY -> heightSize
            // Both are AT_MOST - use the smaller one
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST -> {
                minOf(widthSize, heightSize)
            }
            // Only width is AT_MOST - use width
            widthMode == MeasureSpec.AT_MOST -> widthSize
            // Only height is AT_MOST - use height
            heightMode == MeasureSpec.AT_MOST -> heightSize
            // Neither is specified (UNSPECIFIED) - use default
            else -> 600 // Default size in pixels
        }

        // Set both dimensions to the same size to ensure square shape
        setMeasuredDimension(size, size)
    }

    init {
        // The paths must be measured before startAnimation, because drawCross reads the measure
        // lengths on the first animated frame.
        setupCrossPaths()
        startAnimation()
    }

    private fun setupCrossPaths() {
        // Each line runs corner to corner of a 200-unit square around the origin, so each
        // PathMeasure length is about 282.8 units.
        val crossSize = 100f
        crossLine1Path.reset()
        crossLine2Path.reset()

        // Diagonal line 1: top-left to bottom-right
        crossLine1Path.moveTo(-crossSize, -crossSize)
        crossLine1Path.lineTo(crossSize, crossSize)
        crossLine1Measure.setPath(crossLine1Path, false)

        // Diagonal line 2: bottom-left to top-right
        crossLine2Path.moveTo(-crossSize, crossSize)
        crossLine2Path.lineTo(crossSize, -crossSize)
        crossLine2Measure.setPath(crossLine2Path, false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        radius = minOf(w, h) / 2f

        // Reference design: 600px canvas
        val baseSize = 600f
        scale = minOf(w, h) / baseSize

        // Stays 200 at every size, because resizing is done only through scale in onDraw.
        circleRadius = 200f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Moves the origin to the view centre and switches to reference units; the restore at the
        // end undoes both.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.scale(scale, scale)

        // Draw ripple waves
        drawRipples(canvas)

        // Draw circle stroke (animated)
        if (circleProgress > 0f) {
            drawCircleStroke(canvas)
        }

        // Draw circle fill
        if (fillAlpha > 0f) {
            drawCircleFill(canvas)
        }

        // Draw cross
        if (crossLine1Progress > 0f || crossLine2Progress > 0f) {
            drawCross(canvas)
        }

        canvas.restore()
    }

    private fun drawRipples(canvas: Canvas) {
        ripples.forEach { ripple ->
            if (ripple.alpha > 0f) {
                // Wave alpha 1 maps to 102 of 255, so ripples peak at 40 percent opacity; alpha
                // 0.5 gives 51.
                val alpha = (ripple.alpha * 102).toInt()
                ripplePaint.alpha = alpha
                // At full progress the scale is 1.5, giving radius 300, which reaches the edge of
                // the 600-unit reference square.
                val rippleRadius = circleRadius * ripple.scale
                canvas.drawCircle(0f, 0f, rippleRadius, ripplePaint)
            }
        }
    }

    private fun drawCircleStroke(canvas: Canvas) {
        val rect = RectF(
            -circleRadius,
            -circleRadius,
            circleRadius,
            circleRadius
        )

        // The arc starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 draws a
        // 90-degree quarter.
        val sweepAngle = 360f * circleProgress

        canvas.save()
        canvas.scale(scaleCircle, scaleCircle)
        canvas.drawArc(rect, -90f, sweepAngle, false, circleStrokePaint)
        canvas.restore()
    }

    private fun drawCircleFill(canvas: Canvas) {
        circleFillPaint.alpha = (fillAlpha * 255).toInt()

        canvas.save()
        canvas.scale(scaleCircle, scaleCircle)
        // The radius is 200 minus half of the 33 stroke, 183.5, so the fill meets the ring's inner
        // edge without covering the stroke.
        canvas.drawCircle(0f, 0f, circleRadius - circleStrokePaint.strokeWidth / 2, circleFillPaint)
        canvas.restore()
    }

    private fun drawCross(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleCross, scaleCross)

        // Draw line 1 (top-left to bottom-right)
        if (crossLine1Progress > 0f) {
            // The segment always starts at the path start, so the line grows from one end;
            // progress 0.5 draws about 141.4 of the 282.8 units.
            val length = crossLine1Measure.length * crossLine1Progress
            val pathSegment = Path()
            crossLine1Measure.getSegment(0f, length, pathSegment, true)
            canvas.drawPath(pathSegment, crossPaint)
        }

        // Draw line 2 (bottom-left to top-right)
        if (crossLine2Progress > 0f) {
            val length = crossLine2Measure.length * crossLine2Progress
            val pathSegment = Path()
            crossLine2Measure.getSegment(0f, length, pathSegment, true)
            canvas.drawPath(pathSegment, crossPaint)
        }

        canvas.restore()
    }

    fun startAnimation() {
        // This guard keeps a second call from creating duplicate animators while the first set
        // runs; only stopAnimation clears the flag.
        if (isAnimating) return
        isAnimating = true
        // Resetting first means a restart after stopAnimation begins from the hidden state.
        reset()
        animators.clear()

        // Create and start all animators
        createCircleStrokeAnimator().start()
        createCircleScaleAnimator().start()
        createFillAnimator().start()
        createCrossLine1Animator().start()
        createCrossLine2Animator().start()

        // Start ripple waves
        createRippleAnimator(0, 1267, 1333).start()
        createRippleAnimator(1, 2600, 2067).start()
        createRippleAnimator(2, 4700, 2067).start()
    }

    private fun createCircleStrokeAnimator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                circleProgress = it.animatedValue as Float
                invalidate()
            }
        }.also { animators.add(it) }
    }

    private fun createCircleScaleAnimator(): ValueAnimator {
        // With the last two values equal, the growth from 0.9 to 1 happens in the first half of
        // the 133 ms, and the scale then holds at 1.
        return ValueAnimator.ofFloat(0.9f, 1f, 1f).apply {
            duration = 133
            startDelay = 1000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                scaleCircle = it.animatedValue as Float
                invalidate()
            }
        }.also { animators.add(it) }
    }

    private fun createFillAnimator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 100
            startDelay = 1033
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                fillAlpha = it.animatedValue as Float
                invalidate()
            }
        }.also { animators.add(it) }
    }

    private fun createCrossLine1Animator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            startDelay = 1133
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                crossLine1Progress = it.animatedValue as Float
                scaleCross = if (crossLine1Progress < 0.1f) 0.9f + crossLine1Progress else 1f
                invalidate()
            }
        }.also { animators.add(it) }
    }

    private fun createCrossLine2Animator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            startDelay = 1267
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                crossLine2Progress = it.animatedValue as Float
                invalidate()
            }
        }.also { animators.add(it) }
    }

    private fun createRippleAnimator(index: Int, delay: Long, duration: Long): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            startDelay = delay
            interpolator = DecelerateInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART

            addUpdateListener {
                val progress = it.animatedValue as Float
                // Progress from 0 to 1 takes a wave from scale 1 and alpha 1 to scale 1.5 and
                // alpha 0, and RESTART then jumps it back to the start.
                ripples[index].scale = 1f + progress * 0.5f
                ripples[index].alpha = 1f - progress
                invalidate()
            }
        }.also { animators.add(it) }
    }

    fun stopAnimation() {
        // Cancelling stops further listener updates, and clearing the list lets startAnimation
        // build a fresh set.
        animators.forEach { it.cancel() }
        animators.clear()
        isAnimating = false
        // Resetting after the cancel makes the next onDraw show nothing, and invalidate requests
        // that redraw.
        reset()
        invalidate()
    }

    private fun reset() {
        circleProgress = 0f
        fillAlpha = 0f
        crossLine1Progress = 0f
        crossLine2Progress = 0f
        scaleCircle = 0.9f
        scaleCross = 0.9f
        ripples.forEach {
            it.scale = 1f
            it.alpha = 0f
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping on detach cancels the infinitely repeating ripple animators, which would
        // otherwise keep running and calling invalidate.
        stopAnimation()
    }
}
