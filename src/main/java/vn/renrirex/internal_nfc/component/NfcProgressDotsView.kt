/*
 * Shows how far the current NFC card-reading step has progressed, as a row of five dots that turn
 * green one by one. Callers report step names and percentages through updateStepWithProgress, or
 * through updateStep for zero progress. The update moves to the main thread, never lets the step
 * go backwards, freezes once DONE arrives, and then asks for a redraw. onSizeChanged computes the
 * dot radius and spacing from the width, and onDraw draws nothing until that has happened. The
 * step list only sets the order of steps and never changes how many dots appear.
 */
package vn.renrirex.internal_nfc.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class NfcProgressDotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Các giai đoạn NFC chính
    private val nfcSteps = listOf(
        "OPEN_CARD",       // Bắt đầu kết nối thẻ
        "OPEN_SERVICE",    // Mở service
        "PACE",            // PACE authentication
        "SELECT_APPLET",   // Chọn applet
        "READ_SOD",        // Đọc SOD
        "READ_DG1",        // Đọc DG1
        "READ_DG2",        // Đọc DG2 (ảnh)
        "READ_DG3",        // Đọc DG3
        "READ_DG13",       // Đọc DG13
        "READ_DG14",       // Đọc DG14
        "READ_DG15",       // Đọc DG15
        "CHIP_AUTH",       // Chip authentication
        "ACTIVE_AUTH",     // Active authentication
        "DONE"             // Hoàn thành
    )

    // Colors
    private val iosGreen = Color.parseColor("#34C759")
    private val iosDotGray = Color.parseColor("#D1D1D6")

    // State tracking
    private var currentStep: String = ""
    private var currentStepIndex: Int = -1 // Track current step index
    /**
     * drawSubStepDots compares this against 20, 40, 60, 80 and 100, so it is meant to run from 0
     * to 100; for example, 45.0 lights two dots.
     */
    private var currentStepProgress: Double = 0.0 // Progress of current step (0-100)

    // Responsive size calculation
    private var dotRadius = 0f
    private var dotSpacing = 0f
    /**
     * Stays false until the view has a positive width, which keeps onDraw from drawing with a zero
     * radius.
     */
    private var isInitialized = false

    // Animators
    private val dotAnimators = mutableMapOf<Int, ValueAnimator>()
    private val subDotAnimators = mutableMapOf<Int, ValueAnimator>()

    // Reading state
    private var isReading = false

    // Paint for sub-step dots
    private val subDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * If step is already the current step, this call sets its progress back to 0.
     */
    fun updateStep(step: String) {
        updateStepWithProgress(step, 0.0)
    }

    // Update step with smooth progress (0-100)
    fun updateStepWithProgress(step: String, percentage: Double) {
        // Ensure UI updates on main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts the same call to the main looper, so the state fields and invalidate are
            // only touched on the main thread, in the order the calls were posted.
            Handler(Looper.getMainLooper()).post {
                updateStepWithProgress(step, percentage)
            }
            return
        }

        // Ignore further updates once DONE
        if (currentStep == "DONE") {
            return
        }

        // Find step index
        val stepIndex = nfcSteps.indexOf(step)

        // An unknown step name leaves the state unchanged but still causes a redraw.
        if (stepIndex != -1) {
            // Always update if it's a new step or forward in sequence
            if (stepIndex > currentStepIndex || (stepIndex == currentStepIndex && step != currentStep)) {
                currentStepIndex = stepIndex
                currentStep = step
            }

            // Update progress if same step
            if (stepIndex == currentStepIndex) {
                currentStepProgress = percentage
            }
        }

        invalidate()
    }

    /**
     * Returns to the no-step state, in which no dots are drawn, and lets updates through again
     * after DONE.
     */
    fun reset() {
        currentStep = ""
        currentStepIndex = -1
        currentStepProgress = 0.0
        dotAnimators.values.forEach { it.cancel() }
        dotAnimators.clear()
        subDotAnimators.values.forEach { it.cancel() }
        subDotAnimators.clear()
        invalidate()
    }
    
    fun setReadingState(reading: Boolean) {
        isReading = reading
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        calculateResponsiveSizes()
    }

    private fun calculateResponsiveSizes() {
        if (width <= 0) return

        // Chia đều 5 dots trên toàn bộ chiều rộng
        val availableWidth = width.toFloat()

        // Dot size với giới hạn để không quá nhỏ (chỉ dùng cho sub-step dots)
        val minDotRadius = 6f
        val maxDotRadius = 16f

        // Tính dot radius dựa trên available width
        val calculatedRadius = availableWidth * 0.03f // 3% của width cho mỗi dot
        // Radius is 3% of the width, kept within 6 to 16: a width of 400 gives 12, 100 gives 3
        // raised to 6, and 1000 gives 30 capped at 16.
        dotRadius = calculatedRadius.coerceIn(minDotRadius, maxDotRadius)

        // Tính spacing để chia đều
        val totalDotWidth = 5 * (dotRadius * 2) // 5 dot diameters
        val remainingWidth = availableWidth - totalDotWidth
        // With a width of 400 and radius 12, the dots take 120, so the spacing is 280 / 6 ≈ 46.7.
        dotSpacing = remainingWidth / 6f // 6 spaces: left edge, 4 between dots, right edge

        // Nếu spacing quá nhỏ, điều chỉnh lại
        val minSpacing = dotRadius * 1.5f
        // If the dots would be crowded, the spacing is raised to 1.5 radii and the radius is
        // recomputed over ten, for five diameters. At a width of 100, the spacing of 6.67 becomes
        // 9, and 46 / 10 = 4.6 is raised back to 6.
        if (dotSpacing < minSpacing) {
            dotSpacing = minSpacing
            // Tính lại dot size nếu cần
            val totalSpacingWidth = dotSpacing * 6f // 6 spaces
            val availableForDots = availableWidth - totalSpacingWidth
            val newDotRadius = (availableForDots / 10f).coerceIn(minDotRadius, maxDotRadius)
            if (newDotRadius >= minDotRadius) {
                dotRadius = newDotRadius
            }
        }

        isInitialized = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isInitialized) return
        
        drawSubStepDots(canvas)
    }

    // Draw 5 sub-step dots showing progress of the current step
    private fun drawSubStepDots(canvas: Canvas) {
        // Draws nothing until a known step has been accepted.
        if (currentStepIndex < 0 || !isInitialized) return
        
        val centerY = height / 2f
        val totalWidth = dotRadius * 2 * 5 + dotSpacing * 4
        // Centres five dots with only four gaps, so the edge space is shared equally; at a width
        // of 400 the row is about 306.7 wide and the first centre falls near 58.7.
        val startX = (width - totalWidth) / 2f + dotRadius
        for (i in 0 until 5) {
            val dotX = startX + i * (dotRadius * 2 + dotSpacing)

            // Each sub-dot represents 20% progress
            val requiredProgress = (i + 1) * 20.0

            // Fill dots based on current progress
            val dotColor = if (currentStepProgress >= requiredProgress) {
                iosGreen
            } else {
                iosDotGray
            }
            subDotPaint.color = dotColor
            subDotPaint.alpha = 255

            canvas.drawCircle(dotX, centerY, dotRadius, subDotPaint)
        }
    }

    /**
     * Cancels and drops any animators in both maps; unlike reset, this keeps the step and progress
     * state.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dotAnimators.values.forEach { it.cancel() }
        dotAnimators.clear()
        subDotAnimators.values.forEach { it.cancel() }
        subDotAnimators.clear()
    }
}
