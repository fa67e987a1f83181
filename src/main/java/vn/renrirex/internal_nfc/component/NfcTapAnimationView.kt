/*
 * A square custom View that draws a phone outline tapping in and out of a circle, on a 600-unit
 * design grid centred in the view. onMeasure forces a square size, and onSizeChanged derives the
 * centre and scale that onDraw applies before drawing the circle and then the phone parts clipped
 * to it. startAnimation runs a ValueAnimator whose progress updateAnimationState turns into shared
 * mutable geometry fields, and onDraw reads those fields on each invalidate. stopAnimation, also
 * called on detach, cancels the animator, restores the base geometry and redraws.
 */
package vn.renrirex.internal_nfc.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * NFC Tap Animation View - Looping animation showing a phone tapping inside a circle
 */
class NfcTapAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // NFC color - #34A2FC (primary blue)
    private val nfcColor = Color.parseColor("#34A2FC")

    /**
     * Stroke widths here and in the other paints are in design units, so the canvas scale in
     * onDraw scales them too: 8 becomes 4 px when scale is 0.5.
     */
    private val phonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = nfcColor
    }

    private val screenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = nfcColor
    }

    /**
     * Alpha is rewritten on every glowing frame in drawScreen from screenGlowAlpha, so the 0 here
     * only holds until the first glow.
     */
    private val screenFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = nfcColor
        alpha = 0 // Khởi tạo alpha ban đầu
    }

    /**
     * Like screenFillPaint, its alpha is overwritten per frame from the screen shine opacity, up
     * to 100 of 255.
     */
    private val screenShinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
        alpha = 0 // Khởi tạo alpha ban đầu
    }

    private val speakerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = nfcColor
    }

    /**
     * Alpha 82 out of 255 gives the diagonal stripe its translucency, and setNfcColor has to
     * reapply it.
     */
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = nfcColor
        alpha = 82 // ~32% opacity
    }

    /**
     * Drawn at a fixed radius of 200 design units, which is also the radius of the clip mask in
     * onDraw.
     */
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
        color = nfcColor
    }

    // Phone dimensions
    private val phoneWidth = 138f
    /**
     * phoneWidth is the rest width of the animated top and bottom edges, and the width of the
     * shine clip rectangle.
     */
    private val phoneHeight = 246f
    private val phoneCornerRadius = 15.3f

    // Animation properties
    private var animationProgress = 0f
    /**
     * Shifts the phone 80 units below the circle centre, and onDraw offsets the clip mask by
     * -phoneY to cancel it.
     */
    private var phoneY = 80f

    // Current animated values of the top edge
    private var phoneTopY = -123f        // Top edge Y position
    /**
     * These initial values must match the progress-zero values in updateAnimationState and the
     * values in reset, or the first frame and the stopped frame would differ.
     */
    private var phoneTopWidth = phoneWidth  // Top edge outer width
    private var phoneTopInnerWidth = 107.382f  // Top edge inner width
    private var phoneTopCornerY = -107.691f    // Top corner (left/right vertices) Y position

    // Bottom edge
    private var phoneBottomY = 123f      // Bottom edge Y position
    private var phoneBottomWidth = phoneWidth  // Bottom edge outer width
    private var phoneBottomInnerWidth = 107.382f // Bottom edge inner width
    private var phoneBottomCornerY = 107.691f    // Bottom corner (left/right vertices) Y position

    // Screen line
    private var screenY = -96.598f       // Screen center Y position
    private var screenWidth = 132.471f   // Screen width
    private var screenStrokeWidth = 8f   // Screen line stroke width

    // Speaker line
    private var speakerY = -110.25f      // Speaker center Y position
    private var speakerWidth = 42.551f   // Speaker width
    private var speakerStrokeWidth = 6f  // Speaker line stroke width

    // Shine animation - diagonal stripe moving across the phone
    private var shineProgress = 0f

    // Screen light animation
    private var screenGlowAlpha = 0f

    // Shine animation along screen - moves from left to right
    private var screenShineProgress = 0f

    // Shine path for the diagonal stripe
    private val shinePath = Path()

    // Center position
    private var centerX = 0f
    /**
     * Both stay 0 until the first onSizeChanged, so a draw before layout is centred at the view
     * origin.
     */
    private var centerY = 0f

    // Scale factor
    private var scale = 1f

    /**
     * Null whenever no loop is running; startAnimation always replaces it after stopping the
     * previous one.
     */
    private var animator: ValueAnimator? = null

    /**
     * Always measures a square. For example, EXACTLY 400×300 gives 300, width EXACTLY 500 with
     * height AT_MOST 300 gives 500, and UNSPECIFIED in both gives 600, the design size, so the
     * scale is 1.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Determine final size based on constraints
        val size = when {
            // Both EXACTLY - use the smaller to maintain aspect ratio
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY -> {
                minOf(widthSize, heightSize)
            }
            // Width EXACTLY
            widthMode == MeasureSpec.EXACTLY -> widthSize
            // Height EXACTLY
            heightMode == MeasureSpec.EXACTLY -> heightSize
            // Both AT_MOST
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST -> {
                minOf(widthSize, heightSize)
            }
            // Width AT_MOST
            widthMode == MeasureSpec.AT_MOST -> widthSize
            // Height AT_MOST
            heightMode == MeasureSpec.AT_MOST -> heightSize
            else -> 600
        }

        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // Scale to fit while maintaining aspect ratio
        val designSize = 600f
        // Example: a 300×300 view gives scale 0.5, so the 200-unit circle is drawn at a 100 px
        // radius and fits inside the view.
        scale = minOf(w, h).toFloat() / designSize
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The outer save/restore undoes the translate and scale; the inner pair further down
        // removes only the circle clip.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.scale(scale, scale)

        // Draw circle first (background)
        drawCircle(canvas)

        // Translate to phone position
        canvas.translate(0f, phoneY)

        // Clip the phone to the inside of the circle
        canvas.save()
        // The mask is centred at -phoneY to undo the phone translation, so it lines up with the
        // circle drawn at the view centre; its radius of 200 matches drawCircle.
        val circleMaskPath = Path()
        circleMaskPath.addCircle(0f, -phoneY, 200f, Path.Direction.CW)
        canvas.clipPath(circleMaskPath)

        // Draw shine effect first (clipped to phone bounds)
        if (shineProgress > 0f) {
            // The stripe is drawn before the body so the outline stroke covers its ends.
            drawShine(canvas)
        }

        drawPhoneBody(canvas)
        drawScreen(canvas)
        drawSpeaker(canvas)

        canvas.restore()

        canvas.restore()
    }

    private fun drawCircle(canvas: Canvas) {
        // Draw circle with fixed radius
        val circleRadius = 200f
        canvas.drawCircle(0f, 0f, circleRadius, circlePaint)
    }

    private fun drawPhoneBody(canvas: Canvas) {
        // Create phone body path with animated top edge and fixed bottom edge
        val path = Path()

        // Cap corner radius to avoid path self-intersection when outer corner is too close to inner corner
        val topGap = (phoneTopWidth - phoneTopInnerWidth) / 2f
        // With the values updateAnimationState uses, the gap stays (138 - 107.382) / 2 = 15.309,
        // because both widths shrink by the same 20, so the 15.3 radius is kept. The cap takes
        // effect only if those rates diverge.
        val effectiveTopRadius = phoneCornerRadius.coerceAtMost(topGap)

        // Start from top edge inner corner (right side)
        path.moveTo(phoneTopInnerWidth / 2, phoneTopY)

        // Top edge: from right inner corner to left inner corner
        path.lineTo(-phoneTopInnerWidth / 2, phoneTopY)
        // Each corner arc starts at the current point and sweeps toward the next edge. With the
        // base values the arc ends at the oval's left point (-68.991, -107.7), which nearly meets
        // the outer vertex (-69, -107.691), and because topY and cornerY both move by 26.812, they
        // still meet at full ease: (-58.991, -80.888) against (-59, -80.879).
        path.arcTo(RectF(-phoneTopInnerWidth / 2 - effectiveTopRadius, phoneTopY,
                         -phoneTopInnerWidth / 2 + effectiveTopRadius, phoneTopY + effectiveTopRadius * 2),
                   270f, -90f, false)

        // Left outer edge going down to bottom-left corner
        path.lineTo(-phoneTopWidth / 2, phoneTopCornerY)
        // The bottom fields are reset to constants every frame, so only the top end changes. The
        // outline becomes a trapezoid that narrows and drops at the top while the bottom stays
        // put.
        path.lineTo(-phoneBottomWidth / 2, phoneBottomCornerY)

        // Bottom-left inner corner
        path.arcTo(RectF(-phoneBottomInnerWidth / 2 - phoneCornerRadius, phoneBottomY - phoneCornerRadius * 2,
                         -phoneBottomInnerWidth / 2 + phoneCornerRadius, phoneBottomY),
                   180f, -90f, false)

        // Bottom edge to bottom-right inner corner
        path.lineTo(-phoneBottomInnerWidth / 2, phoneBottomY)
        path.lineTo(phoneBottomInnerWidth / 2, phoneBottomY)

        // Bottom-right inner corner
        path.arcTo(RectF(phoneBottomInnerWidth / 2 - phoneCornerRadius, phoneBottomY - phoneCornerRadius * 2,
                         phoneBottomInnerWidth / 2 + phoneCornerRadius, phoneBottomY),
                   90f, -90f, false)

        // Right outer edge going up to top corner
        path.lineTo(phoneBottomWidth / 2, phoneBottomCornerY)
        path.lineTo(phoneTopWidth / 2, phoneTopCornerY)

        // Top-right outer corner - back to start
        path.arcTo(RectF(phoneTopInnerWidth / 2 - effectiveTopRadius, phoneTopY,
                         phoneTopInnerWidth / 2 + effectiveTopRadius, phoneTopY + effectiveTopRadius * 2),
                   0f, -90f, false)

        // The closed path is stroked, not filled, so the shine drawn earlier shows through the
        // interior.
        path.close()
        canvas.drawPath(path, phonePaint)
    }

    private fun drawScreen(canvas: Canvas) {
        // Draw screen line at center with animated width and y position
        val startX = -screenWidth / 2
        val endX = screenWidth / 2

        // Screen light effect
        if (screenGlowAlpha > 0f) {
            canvas.save()
            // Draw glow rectangle behind (larger)
            val glowRect = RectF(startX, screenY - screenStrokeWidth / 2 - 10f,
                                  endX, screenY + screenStrokeWidth / 2 + 10f)
            // Glow alpha peaks at 40 of 255: screenGlowAlpha 0.5 gives 20.
            screenFillPaint.alpha = (screenGlowAlpha * 40).toInt()  // Very subtle glow effect
            canvas.drawRoundRect(glowRect, 2f, 2f, screenFillPaint)
            canvas.restore()
        }

        // Shine animation along screen - moves from left to right
        if (screenShineProgress > 0f) {
            canvas.save()
            // Interpolates across the current screen line: at progress 0.5 the highlight sits at x
            // = 0, whatever the width.
            val shineX = startX + (endX - startX) * screenShineProgress
            val shineWidth = 8f

            // Calculate opacity based on progress (fade in at start, fade out at end)
            val opacity = when {
                // Example: progress 0.15 gives opacity 0.5 and alpha 50, and 0.85 also gives 0.5,
                // so the highlight fades symmetrically at both ends of the sweep.
                screenShineProgress < 0.3f -> screenShineProgress / 0.3f // Fade in
                screenShineProgress > 0.7f -> (1f - screenShineProgress) / 0.3f // Fade out
                else -> 1f // Full opacity in middle
            }

            // Draw rounded rectangle for smooth edges
            val shineRect = RectF(
                shineX - shineWidth / 2,
                screenY - screenStrokeWidth / 2 - 8f,
                shineX + shineWidth / 2,
                screenY + screenStrokeWidth / 2 + 8f
            )
            // Calculate alpha: 0 to 100 range
            val alpha = (opacity * 100).toInt()
            screenShinePaint.alpha = alpha
            canvas.drawRoundRect(shineRect, 2f, 2f, screenShinePaint)
            canvas.restore()
        }

        // Draw actual screen line on top
        screenPaint.strokeWidth = screenStrokeWidth
        // The stroke width is set on the paint just before drawing, because it changes every frame
        // while the paint object is shared.
        canvas.drawLine(startX, screenY, endX, screenY, screenPaint)
    }

    /**
     * Speaker uses round caps, so each end extends by half the stroke width beyond speakerWidth /
     * 2.
     */
    private fun drawSpeaker(canvas: Canvas) {
        // Draw speaker line with animated width, y position and stroke width
        speakerPaint.strokeWidth = speakerStrokeWidth
        val speakerStartX = -speakerWidth / 2
        val speakerEndX = speakerWidth / 2
        canvas.drawLine(speakerStartX, speakerY, speakerEndX, speakerY, speakerPaint)
    }

    private fun drawShine(canvas: Canvas) {
        // Create one diagonal stripe moving across the phone
        shinePath.reset()

        // Width grows from 2 to 5 units as shineProgress goes from 0 to 1.
        val lineWidth = 2f + shineProgress * 3f  // 2px to 5px

        // Start point moves from left to right
        val startX = -62.682f + shineProgress * 129.682f  // -62.682 to 67
        // Start point moves down
        val startY = -138f + shineProgress * 48.192f  // -138 to -89.808

        // The end stays fixed while the start slides toward it; at shineProgress 1 the start is
        // (67, -89.808), almost on the end point, so the stripe shrinks to nearly nothing.
        val endX = 67f
        val endY = -90f

        // Draw the stripe as one closed path
        shinePath.moveTo(startX, startY)
        // The four points form a parallelogram whose second edge is the first shifted right by
        // lineWidth.
        shinePath.lineTo(endX, endY)
        shinePath.lineTo(endX + lineWidth, endY)
        shinePath.lineTo(startX + lineWidth, startY)
        shinePath.close()

        // Clip to phone bounds - use phone body dimensions for clipping
        canvas.save()
        val clipPath = Path()
        // With base values the rectangle spans x from -65 to 65 and y from -127 to 127, following
        // the animated top Y but the fixed phoneWidth.
        val phoneClipRect = RectF(
            -phoneWidth / 2 + 4,
            phoneTopY - 4,
            phoneWidth / 2 - 4,
            phoneBottomY + 4
        )
        clipPath.addRoundRect(phoneClipRect, phoneCornerRadius, phoneCornerRadius, Path.Direction.CW)
        // This clip intersects with the circle clip already active from onDraw.
        canvas.clipPath(clipPath)

        // Draw shine path
        canvas.drawPath(shinePath, shinePaint)
        canvas.restore()
    }

    /**
     * Start smooth looping animation
     */
    fun startAnimation() {
        // Stopping first means repeated calls never leave two animators running, and each start
        // begins from the reset geometry.
        stopAnimation()

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000  // 2 second loop
            repeatCount = ValueAnimator.INFINITE
            // The interpolator shapes every repeat, so progress moves fast early and slow late.
            // The phase thresholds in updateAnimationState are on this interpolated value, not on
            // elapsed time.
            interpolator = DecelerateInterpolator()

            addUpdateListener { animation ->
                animationProgress = animation.animatedValue as Float
                updateAnimationState()
                // Each update redraws, so onDraw always reflects the fields just written by
                // updateAnimationState.
                invalidate()
            }

            start()
        }
    }

    /**
     * Turns progress p into a triangle wave (0 → 1 → 0), eases it, and writes every geometry
     * field; the glow uses the raw triangle without easing. Example: p = 0.25 or 0.75 gives 0.5,
     * eased to 0.5, so phoneTopY = -123 + 13.406 = -109.594. Because the wave is 0 at both p = 0
     * and p = 1, the repeat wraps without a jump.
     */
    private fun updateAnimationState() {
        // Zigzag animation: 0 -> 1 -> 0 for smooth backward and forward movement
        val normalizedProgress = if (animationProgress < 0.5f) {
            // First half: 0 -> 1 (phone moving inward)
            animationProgress * 2f
        } else {
            // Second half: 1 -> 0 (phone moving outward)
            2f - animationProgress * 2f
        }

        // Apply easing for smooth movement at both ends
        val easedProgress = easeInOutCustom(normalizedProgress)

        // Y position - keep constant
        phoneY = 80f

        // Top edge moves down and narrows
        phoneTopY = -123f + easedProgress * 26.812f
        // Outer and inner widths shrink by the same 20 so the corner gap used for the radius cap
        // stays constant.
        phoneTopWidth = phoneWidth - easedProgress * 20f
        phoneTopInnerWidth = 107.382f - easedProgress * 20f
        phoneTopCornerY = -107.691f + easedProgress * 26.812f

        // Bottom edge is fixed
        phoneBottomY = 123f
        phoneBottomWidth = phoneWidth
        phoneBottomInnerWidth = 107.382f
        phoneBottomCornerY = 107.691f

        // Screen follows the top edge - moves down and shrinks
        screenY = -96.598f + easedProgress * 21.875f
        // At full ease the screen sits at y -74.723 with width 123.722.
        screenWidth = 132.471f - easedProgress * 8.749f
        screenStrokeWidth = 8f - easedProgress * 4f                       // Stroke width: from 8 to 4

        // Speaker follows the top edge
        speakerY = -110.25f + easedProgress * 22.75f
        speakerWidth = 42.551f - easedProgress * 12.242f
        speakerStrokeWidth = 6f - easedProgress * 2f                      // Stroke width: from 6 to 4

        // Shine animation: runs only in the middle part of the loop
        shineProgress = when {
            // Example: p = 0.5455 gives (0.2045) / 0.409 = 0.5. At p = 0.75 it drops from about 1
            // to 0, where the stripe has already shrunk to a sliver.
            animationProgress < 0.341f -> 0f  // No shine (progress 0.0-0.341)
            animationProgress < 0.75f -> (animationProgress - 0.341f) / 0.409f  // Shine runs (0.341-0.75 normalized to 0-1)
            else -> 0f  // No shine (progress 0.75-1.0)
        }

        // Screen light effect: lights up from 0 to 0.5, then fades back from 0.5 to 1
        screenGlowAlpha = if (animationProgress < 0.5f) {
            // First half: 0 -> 1 (phone hitting)
            animationProgress * 2f
        } else {
            // Second half: 1 -> 0 (phone leaving)
            2f - animationProgress * 2f
        }

        // Screen shine animation: runs from progress 0.25 to 0.667
        screenShineProgress = when {
            animationProgress < 0.25f -> 0f  // No shine
            // Example: p = 0.4585 gives 0.5. Near 0.667 the opacity in drawScreen is close to 0,
            // so the cutoff back to 0 is barely visible.
            animationProgress < 0.667f -> (animationProgress - 0.25f) / 0.417f  // Runs during hit phase
            else -> 0f  // No shine
        }
    }

    /**
     * Quadratic ease: t = 0.25 gives 0.125, t = 0.5 gives 0.5 from both branches, and t = 0.75
     * gives 0.875.
     */
    private fun easeInOutCustom(t: Float): Float {
        // Quadratic ease-in-out
        return if (t < 0.5f) {
            2f * t * t
        } else {
            1f - 2f * (1f - t) * (1f - t)
        }
    }

    /**
     * With no animator the cancel is skipped, but the geometry still resets and redraws.
     */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
        reset()
        invalidate()
    }

    /**
     * Every value here repeats the field initializers and the progress-zero output of
     * updateAnimationState.
     */
    private fun reset() {
        // Reset to base positions
        animationProgress = 0f
        phoneY = 80f

        // Reset phone edges to base positions
        phoneTopY = -123f
        phoneTopWidth = phoneWidth
        phoneTopInnerWidth = 107.382f
        phoneTopCornerY = -107.691f

        phoneBottomY = 123f
        phoneBottomWidth = phoneWidth
        phoneBottomInnerWidth = 107.382f
        phoneBottomCornerY = 107.691f

        screenY = -96.598f

        screenWidth = 132.471f
        screenStrokeWidth = 8f

        speakerY = -110.25f
        speakerWidth = 42.551f
        speakerStrokeWidth = 6f

        // Reset shine
        shineProgress = 0f

        // Reset screen effects
        screenGlowAlpha = 0f
        screenShineProgress = 0f
    }

    /**
     * Stopping on detach ends the infinite animator's invalidations; after re-attaching,
     * startAnimation must be called again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    /**
     * screenFillPaint and screenShinePaint are left alone, so the glow keeps the initial colour
     * and the sweep stays white.
     */
    fun setNfcColor(color: Int) {
        phonePaint.color = color
        screenPaint.color = color
        speakerPaint.color = color
        circlePaint.color = color
        shinePaint.color = color
        // Setting a colour also replaces the paint's alpha with the colour's own, so the stripe's
        // 82 is restored here.
        shinePaint.alpha = 82
        invalidate()
    }
}
