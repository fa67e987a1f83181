/*
 * Draws four concentric filled circles in a square view and, while animated, grows each one from a
 * fixed radius toward a fixed maximum, both scaled to the view, while fading it out, each on its
 * own staggered, repeating timer. setupRippleWaves builds the shared wave list: the ValueAnimator
 * listeners change it and onDraw reads it. startAnimation and stopAnimation own the animators.
 * setRippleColor derives the four wave colours from one base colour.
 */
package vn.renrirex.internal_nfc.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Custom View vẽ hiệu ứng ripple/waves background với 4 lớp sóng animation
 */
class RippleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    /**
     * State of one circle: the animator writes radius and alpha, onDraw reads them, and
     * setRippleColor may replace baseColor in place.
     */
    private data class RippleWave(var radius: Float, var alpha: Int, val maxRadius: Float, val startDelay: Long, val duration: Long, var baseColor: Int)
    
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    private val rippleWaves = mutableListOf<RippleWave>()
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Ratio of the smaller side to a 600px reference, applied to the whole canvas in onDraw and
     * set only in onSizeChanged.
     */
    private var scale = 1f
    private var isAnimating = false
    private val animators = mutableListOf<ValueAnimator>()
    
    private var rippleColors = listOf(
        0xFFC8E5FC.toInt(),
        0xFFA6D5F7.toInt(),
        0xFF64B6F7.toInt(),
        0xFF2196F3.toInt()
    )
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        
        // Forces a square: the smaller side when both sides are constrained, otherwise the one
        // constrained side, and 600px when neither is; e.g. EXACTLY 400 wide with AT_MOST 900 tall
        // measures 400x400.
        val size = when {
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY -> min(widthSize, heightSize)
            widthMode == MeasureSpec.EXACTLY -> widthSize
            heightMode == MeasureSpec.EXACTLY -> heightSize
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST -> min(widthSize, heightSize)
            widthMode == MeasureSpec.AT_MOST -> widthSize
            heightMode == MeasureSpec.AT_MOST -> heightSize
            else -> 600
        }
        
        setMeasuredDimension(size, size)
    }
    
    private fun setupRippleWaves() {
        rippleWaves.clear()
        
        val circleRadius = 200f
        // Both radii are in design units that onDraw scales to the view, so the waves grow from
        // 120 to 300 units at any size; a 300px view draws them at 60 to 150px.
        val maxRadius = circleRadius * 1.5f
        val baseRadius = 120f
        
        // Fainter, lighter waves come first and are drawn underneath; the opaque base colour is
        // drawn last and has the shortest cycle.
        rippleWaves.add(RippleWave(baseRadius, 76, maxRadius, 0L, 3033L, rippleColors[0]))
        rippleWaves.add(RippleWave(baseRadius, 102, maxRadius, 500L, 2633L, rippleColors[1]))
        rippleWaves.add(RippleWave(baseRadius, 153, maxRadius, 1000L, 2233L, rippleColors[2]))
        rippleWaves.add(RippleWave(baseRadius, 204, maxRadius, 1583L, 1750L, rippleColors[3]))
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        
        val baseSize = 600f
        scale = minOf(w, h) / baseSize
        
        if (isAnimating) {
            startAnimation()
        }
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.scale(scale, scale)
        
        rippleWaves.forEach { wave ->
            paint.color = wave.baseColor
            // Must follow the colour, because setting the colour also replaces alpha; this way the
            // wave's alpha wins over the colour's own alpha channel.
            paint.alpha = wave.alpha
            canvas.drawCircle(0f, 0f, wave.radius, paint)
        }
        
        canvas.restore()
    }
    
    fun startAnimation() {
        // Returns early only when the view is both animating and sized, so a call made before
        // layout runs again and rebuilds the waves.
        if (isAnimating && width > 0 && height > 0) {
            return
        }
        
        isAnimating = true
        setupRippleWaves()
        
        // The old listeners hold wave objects that setupRippleWaves has just dropped, and they
        // would keep calling invalidate.
        animators.forEach { it.cancel() }
        animators.clear()
        
        rippleWaves.forEachIndexed { index, wave ->
            val animator = ValueAnimator.ofFloat(wave.radius, wave.maxRadius).apply {
                duration = wave.duration
                // Staggers only the first cycle (0, 500, 1000, 1583 ms), since ValueAnimator does
                // not reapply the delay on repeats; until then the wave stays at radius 120 with
                // its initial alpha.
                startDelay = wave.startDelay
                interpolator = LinearInterpolator()
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { animation ->
                    wave.radius = animation.animatedValue as Float
                    val progress = animation.animatedFraction
                    // Fade out from the wave's initial alpha as it expands
                    wave.alpha = ((1f - progress) * when (index) {
                        0 -> 76
                        1 -> 102
                        2 -> 153
                        3 -> 204
                        else -> 100
                    }).toInt()
                    invalidate()
                }
            }
            animators.add(animator)
            animator.start()
        }
    }
    
    fun stopAnimation() {
        isAnimating = false
        animators.forEach { it.cancel() }
        animators.clear()
        // Resets the waves to their starting radius and alpha, so a stopped view still shows
        // stacked circles.
        setupRippleWaves()
        invalidate()
    }
    
    fun setRippleColor(color: Int) {
        val alpha = (color shr 24 and 0xFF)
        val red = (color shr 16 and 0xFF)
        val green = (color shr 8 and 0xFF)
        val blue = (color and 0xFF)
        
        // Each channel moves 80% of the way to 255 (55% and 30% below); red 33 becomes 33 + 222 *
        // 0.8 = 210. Alpha is kept, though onDraw overrides it.
        val lightestRed = (red + (255 - red) * 0.8f).toInt().coerceIn(0, 255)
        val lightestGreen = (green + (255 - green) * 0.8f).toInt().coerceIn(0, 255)
        val lightestBlue = (blue + (255 - blue) * 0.8f).toInt().coerceIn(0, 255)
        
        val lightestColor = (
            (alpha shl 24) or
            (lightestRed shl 16) or
            (lightestGreen shl 8) or
            lightestBlue
        )
        
        val lighterRed = (red + (255 - red) * 0.55f).toInt().coerceIn(0, 255)
        val lighterGreen = (green + (255 - green) * 0.55f).toInt().coerceIn(0, 255)
        val lighterBlue = (blue + (255 - blue) * 0.55f).toInt().coerceIn(0, 255)
        
        val lighterColor = (
            (alpha shl 24) or
            (lighterRed shl 16) or
            (lighterGreen shl 8) or
            lighterBlue
        )
        
        val lightRed = (red + (255 - red) * 0.3f).toInt().coerceIn(0, 255)
        val lightGreen = (green + (255 - green) * 0.3f).toInt().coerceIn(0, 255)
        val lightBlue = (blue + (255 - blue) * 0.3f).toInt().coerceIn(0, 255)
        
        val lightColor = (
            (alpha shl 24) or
            (lightRed shl 16) or
            (lightGreen shl 8) or
            lightBlue
        )
        
        rippleColors = listOf(lightestColor, lighterColor, lightColor, color)
        
        // While the animation runs, the new colours go into the existing wave objects, because the
        // animators update those exact objects.
        if (isAnimating && rippleWaves.size == 4) {
            rippleWaves.forEachIndexed { index, wave ->
                wave.baseColor = rippleColors[index]
            }
        } else {
            setupRippleWaves()
        }
        
        invalidate()
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This also clears isAnimating, so the ripple starts again only when startAnimation is
        // called.
        stopAnimation()
    }
}
