/*
 * Draws and animates a success badge: a ring that sweeps around, a disc that fades in inside it, a
 * checkmark that draws itself, and three fading ripple discs. All shapes are laid out in a 600x600
 * design space that onDraw scales to the view's real size. startAnimation resets the progress
 * fields and starts one ValueAnimator per effect with staggered delays; each update listener
 * writes a field and calls invalidate, and onDraw paints whatever those fields hold. Construction
 * starts the animation at once, and detaching from the window stops and resets it.
 */
package vn.renrirex.internal_nfc.component

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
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

class SuccessCheckmarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnAnimationCompleteListener {
        fun onAnimationComplete()
    }

    /**
     * Called from the end listener of the ripple at index 2, which ends last, at about 4667 ms
     * (2600 delay plus 2067 duration). Cancelling a started ValueAnimator also sends
     * onAnimationEnd, so stopAnimation can trigger this too.
     */
    private var animationCompleteListener: OnAnimationCompleteListener? = null

    fun setOnAnimationCompleteListener(listener: OnAnimationCompleteListener?) {
        this.animationCompleteListener = listener
    }

    /**
     * Stroke width is in design units, so a 300-pixel view (scale 0.5) draws the ring 16.5 pixels
     * wide.
     */
    private val circleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 33f
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#2ED477")
    }

    private val circleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#2ED477")
    }

    /**
     * Round caps and joins give the checkmark's ends and corner round shapes while the partial
     * segment grows.
     */
    private val checkmarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 60f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#2ED477")  // Nếu muốn màu khác, đổi tại đây
    }

    // Animation properties
    private var circleProgress = 0f
    /**
     * Progress values run from 0 to 1, and onDraw skips a shape while its value is still 0.
     */
    private var fillAlpha = 0f
    private var checkmarkProgress = 0f
    /**
     * 0.9 is the starting size of the ring and checkmark; reset puts these back to 0.9.
     */
    private var scaleCircle = 0.9f
    private var scaleCheckmark = 0.9f

    // Ripple waves
    private data class RippleWave(
        var scale: Float = 1f,
        var alpha: Float = 0f
    )

    /**
     * Fixed at three entries because createRippleAnimator is called with indexes 0, 1 and 2.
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
     * Design-space radius; canvas scaling, not this value, adapts it to the view size.
     */
    private var circleRadius = 200f
    private var scale = 1f  // Scale factor for responsive sizing

    // Checkmark path
    private val checkmarkPath = Path()
    private val checkmarkMeasure = PathMeasure()

    private var isAnimating = false
    /**
     * Holds every animator of the current run so stopAnimation can cancel them together.
     */
    private val animators = mutableListOf<ValueAnimator>()

    init {
        setupCheckmarkPath()
        startAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Produces a square edge. For example, width EXACTLY 800 with height AT_MOST 500 matches
        // the width-exact branch and gives 800x800. With both UNSPECIFIED, the design size 600 is
        // used.
        val size = when {
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY ->
                minOf(widthSize, heightSize)
            widthMode == MeasureSpec.EXACTLY -> widthSize
            heightMode == MeasureSpec.EXACTLY -> heightSize
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST ->
                minOf(widthSize, heightSize)
            widthMode == MeasureSpec.AT_MOST -> widthSize
            heightMode == MeasureSpec.AT_MOST -> heightSize
            else -> 600 // Default size
        }

        setMeasuredDimension(size, size)
    }

    private fun setupCheckmarkPath() {
        // Open checkmark path centered around the origin
        checkmarkPath.apply {
            // Points are in design units around the origin, which onDraw moves to the view center.
            // The path runs down-right to the corner at (-30, 141), then up-right.
            moveTo(-144f, 27f)
            lineTo(-30f, 141f)
            lineTo(150.5f, -85f)
        }
        // Passing false leaves the path open, so the measured length covers only the two strokes
        // and not a closing edge.
        checkmarkMeasure.setPath(checkmarkPath, false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        radius = minOf(w, h) / 2f

        // Dynamic scaling based on view size (design size is 600x600)
        val originalSize = 600f
        val currentSize = minOf(w, h).toFloat()
        // Maps design units to pixels. For a 300x400 view, scale is 300/600 = 0.5, so circleRadius
        // 200 draws at 100 pixels.
        scale = currentSize / originalSize
        circleRadius = 200f // Keep original proportions
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Translating to the center and then scaling lets every draw method work in origin-centred
        // design units. The restore at the end undoes both.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.scale(scale, scale)

        // Vẽ ripple waves
        drawRipples(canvas)

        // Vẽ circle stroke với animation
        if (circleProgress > 0) {
            drawCircleStroke(canvas)
        }

        // Vẽ circle fill
        if (fillAlpha > 0) {
            drawCircleFill(canvas)
        }

        // Vẽ checkmark với animation
        if (checkmarkProgress > 0) {
            drawCheckmark(canvas)
        }

        canvas.restore()
    }

    private fun drawRipples(canvas: Canvas) {
        for (ripple in ripples) {
            if (ripple.alpha > 0) {
                // Alpha 1 maps to 102 of 255, so a ripple is at most about 40% opaque. Halfway
                // through, alpha 0.5 gives 51 and scale 1.25 gives a radius of 250. At scale 1.5
                // the radius reaches 300, the edge of the 600 design square.
                ripplePaint.alpha = (ripple.alpha * 102).toInt()
                val waveRadius = circleRadius * ripple.scale

                canvas.drawCircle(0f, 0f, waveRadius, ripplePaint)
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

        // The sweep starts at -90 degrees (the top) and grows clockwise. Progress 0.25 gives 90
        // degrees, a quarter ring.
        val sweepAngle = 360f * circleProgress

        canvas.save()
        canvas.scale(scaleCircle, scaleCircle, 0f, 0f)
        canvas.drawArc(rect, -90f, sweepAngle, false, circleStrokePaint)
        canvas.restore()
    }

    private fun drawCircleFill(canvas: Canvas) {
        circleFillPaint.alpha = (255 * fillAlpha).toInt()
        canvas.save()
        canvas.scale(scaleCircle, scaleCircle, 0f, 0f)
        // Subtracting half the stroke width (200 - 16.5 = 183.5) ends the fill at the inner edge
        // of the ring's stroke.
        canvas.drawCircle(0f, 0f, circleRadius - circleStrokePaint.strokeWidth / 2, circleFillPaint)
        canvas.restore()
    }

    private fun drawCheckmark(canvas: Canvas) {
        val pathLength = checkmarkMeasure.length
        // A new Path is filled each frame with the first distance units of the checkmark. The
        // startWithMoveTo flag true makes the segment begin with its own moveTo.
        val distance = pathLength * checkmarkProgress

        val segmentPath = Path()
        checkmarkMeasure.getSegment(0f, distance, segmentPath, true)

        canvas.save()
        canvas.scale(scaleCheckmark, scaleCheckmark, 0f, 0f)

        canvas.drawPath(segmentPath, checkmarkPaint)
        canvas.restore()
    }

    fun startAnimation() {
        // isAnimating is cleared when the checkmark animator ends (at about 1633 ms) or by
        // stopAnimation, so calls before then are ignored.
        if (isAnimating) return

        isAnimating = true
        reset()

        // Cancel and clear previous animators; their listeners go first, so the abandoned run
        // neither reports completion nor clears isAnimating.
        animators.forEach { it.removeAllListeners(); it.cancel() }
        animators.clear()

        // Circle stroke animation (grow from 0 to 360 degrees)
        createCircleStrokeAnimator().start()

        // Circle scale in animation (0.9 -> 1.0 -> 1.0)
        createCircleScaleAnimator().start()

        // Circle fill animation
        createFillAnimator().start()

        // Checkmark animation
        createCheckmarkAnimator().start()

        // Ripple 1
        createRippleAnimator(0, 1267, 1333).start()

        // Ripple 2
        createRippleAnimator(1, 2067, 2067).start()

        // Ripple 3
        createRippleAnimator(2, 2600, 2067).start()
    }

    private fun createCircleStrokeAnimator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                circleProgress = it.animatedValue as Float
                invalidate()
            }
            animators.add(this)
        }
    }

    private fun createCircleScaleAnimator(): ValueAnimator {
        // The values 0.9 → 1 → 1 spend the first half of the 133 ms rising and then hold at 1.
        return ValueAnimator.ofFloat(0.9f, 1f, 1f).apply {
            duration = 133
            startDelay = 1000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                scaleCircle = it.animatedValue as Float
                invalidate()
            }
            animators.add(this)
        }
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
            animators.add(this)
        }
    }

    private fun createCheckmarkAnimator(): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500
            startDelay = 1133
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                checkmarkProgress = it.animatedValue as Float
                // scaleCheckmark: 0.9 -> 1.0 -> 1.0
                scaleCheckmark = if (checkmarkProgress < 0.1f) 0.9f + checkmarkProgress else 1.0f
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isAnimating = false
                }
            })
            animators.add(this)
        }
    }

    private fun createRippleAnimator(index: Int, delay: Long, duration: Long): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            startDelay = delay
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val progress = it.animatedValue as Float
                // Each ripple grows outward while fading, so it is invisible (alpha 0) when it
                // reaches full size.
                ripples[index].scale = 1f + (0.5f * progress) // Scale từ 1.0 đến 1.5
                ripples[index].alpha = 1f - progress
                invalidate()
            }
            // Notify the listener when the third ripple ends
            if (index == 2) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animationCompleteListener?.onAnimationComplete()
                    }
                })
            }
            animators.add(this)
        }
    }

    fun stopAnimation() {
        // The list is cleared after cancelling so a later startAnimation begins with an empty
        // list.
        animators.forEach { it.cancel() }
        animators.clear()
        isAnimating = false
        // Resetting the fields and then invalidating redraws an empty view. Without this, the last
        // animated frame would stay on screen.
        reset()
        invalidate()
    }

    private fun reset() {
        circleProgress = 0f
        fillAlpha = 0f
        checkmarkProgress = 0f
        scaleCircle = 0.9f
        scaleCheckmark = 0.9f
        for (ripple in ripples) {
            ripple.scale = 1f
            ripple.alpha = 0f
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping here keeps running animators from calling invalidate on a view that is no
        // longer attached.
        stopAnimation()
    }
}
