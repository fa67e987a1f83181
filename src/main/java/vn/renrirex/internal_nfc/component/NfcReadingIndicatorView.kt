package vn.renrirex.internal_nfc.component

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

/**
 * NFC Reading Indicator component that combines multiple animations using state pattern
 */
class NfcReadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TRANSITION_DURATION = 300L
        private const val SCALE_FROM = 0.8f
        private const val SCALE_TO = 1.0f
    }

    /**
     * Each state maps to one child view: IDLE to the tap view, READING to the ripple, FINISH to
     * the checkmark, and ERROR to the cross.
     */
    enum class NfcReadingState {
        IDLE,
        READING,
        ERROR,
        FINISH
    }

    interface OnAnimationCompleteListener {
        fun onSuccessAnimationComplete()
    }

    /**
     * Called only when the checkmark animation reports completion. The ERROR state does not call
     * it.
     */
    private var animationCompleteListener: OnAnimationCompleteListener? = null

    fun setOnAnimationCompleteListener(listener: OnAnimationCompleteListener?) {
        this.animationCompleteListener = listener
    }

    private var currentNfcReadingState = NfcReadingState.IDLE

    // The fade-out or fade-in of the latest transition
    private var transitionAnimator: AnimatorSet? = null
    
    // Child views
    private val nfcTapAnimationView: NfcTapAnimationView
    private val rippleView: RippleView
    private val successView: SuccessCheckmarkView
    private val errorView: ErrorCrossView

    /**
     * Children are added bottom to top (ripple, tap, success, error), so later views draw over
     * earlier ones when two are visible during a transition.
     */
    init {
        // Create ripple view (bottom layer)
        rippleView = RippleView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }
        addView(rippleView)

        // Create NFC tap animation view (above the ripple layer)
        nfcTapAnimationView = NfcTapAnimationView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            visibility = View.VISIBLE
        }
        addView(nfcTapAnimationView)

        // Create success view (overlay layer)
        successView = SuccessCheckmarkView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }
        addView(successView)

        // Create error view (overlay layer)
        errorView = ErrorCrossView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }
        addView(errorView)

        // Set up success animation listener
        successView.setOnAnimationCompleteListener(object : SuccessCheckmarkView.OnAnimationCompleteListener {
            override fun onAnimationComplete() {
                animationCompleteListener?.onSuccessAnimationComplete()
            }
        })

        // Set initial state
        updateViewsForState(NfcReadingState.IDLE)
    }

    /**
     * Set the NFC reading state
     */
    fun setState(newNfcReadingState: NfcReadingState) {
        // Setting the current state again is a no-op, so the state's animation is not restarted.
        if (currentNfcReadingState == newNfcReadingState) return
        
        val oldNfcReadingState = currentNfcReadingState
        currentNfcReadingState = newNfcReadingState
        
        // A transition still running is cancelled first, so a quick second setState never lets the
        // first one later show its own target beside the new one.
        transitionAnimator?.cancel()
        animateStateTransition(oldNfcReadingState, newNfcReadingState)
    }

    /**
     * Fade and scale out a view, hide it, then run onComplete
     */
    private fun fadeOutView(view: View, onComplete: () -> Unit = {}) {
        // A view that is GONE (for example right after init or updateViewsForState) skips the 300
        // ms fade and the target appears at once.
        if (view.visibility != View.VISIBLE) {
            onComplete()
            return
        }

        val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        val scaleDown = ObjectAnimator.ofFloat(view, "scaleX", SCALE_TO, SCALE_FROM)
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", SCALE_TO, SCALE_FROM)

        transitionAnimator = AnimatorSet().apply {
            playTogether(fadeOut, scaleDown, scaleDownY)
            duration = TRANSITION_DURATION
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Visibility and transforms are restored only after the fade ends, so the view
                    // is ready at full alpha and scale 1 the next time it is shown directly.
                    view.visibility = View.GONE
                    view.alpha = 1f
                    view.scaleX = 1f
                    view.scaleY = 1f
                    onComplete()
                }
            })
            start()
        }
    }

    internal fun fadeInView(view: View, withOvershoot: Boolean = false) {
        // Reset view properties before showing
        view.alpha = 0f
        view.scaleX = SCALE_FROM
        view.scaleY = SCALE_FROM
        view.visibility = View.VISIBLE

        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val scaleUp = ObjectAnimator.ofFloat(view, "scaleX", SCALE_FROM, SCALE_TO)
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", SCALE_FROM, SCALE_TO)

        transitionAnimator = AnimatorSet().apply {
            playTogether(fadeIn, scaleUp, scaleUpY)
            duration = TRANSITION_DURATION
            interpolator = if (withOvershoot) {
                // Tension 1.2 overshoots a little past SCALE_TO before settling at 1.0.
                OvershootInterpolator(1.2f)
            } else {
                AccelerateDecelerateInterpolator()
            }
            start()
        }
    }

    /**
     * Animate state transition with fade out/in effects
     */
    private fun animateStateTransition(oldNfcReadingState: NfcReadingState, newNfcReadingState: NfcReadingState) {
        // Get current visible view
        val currentView = when (oldNfcReadingState) {
            NfcReadingState.IDLE -> nfcTapAnimationView
            NfcReadingState.READING -> rippleView
            NfcReadingState.FINISH -> successView
            NfcReadingState.ERROR -> errorView
        }

        // Get target view
        val targetView = when (newNfcReadingState) {
            NfcReadingState.IDLE -> nfcTapAnimationView
            NfcReadingState.READING -> rippleView
            NfcReadingState.FINISH -> successView
            NfcReadingState.ERROR -> errorView
        }

        // Stop all animations before transition
        nfcTapAnimationView.stopAnimation()
        rippleView.stopAnimation()
        successView.stopAnimation()
        errorView.stopAnimation()

        // Fade out current view, then fade in target view
        fadeOutView(currentView) {
            // A fade-out cancelled by a newer setState ends here too; its target is stale then.
            if (currentNfcReadingState != newNfcReadingState) return@fadeOutView
            // Start the target view's animation
            when (newNfcReadingState) {
                // The target's own animation starts before it becomes visible, so its first
                // visible frame already shows motion.
                NfcReadingState.IDLE -> nfcTapAnimationView.startAnimation()
                NfcReadingState.READING -> rippleView.startAnimation()
                NfcReadingState.FINISH -> successView.startAnimation()
                NfcReadingState.ERROR -> errorView.startAnimation()
            }
            
            // Fade in target view
            val useOvershoot = newNfcReadingState == NfcReadingState.FINISH || newNfcReadingState == NfcReadingState.ERROR
            fadeInView(targetView, useOvershoot)
        }
    }

    /**
     * Set colors for animation views
     */
    fun setColor(color: Int) {
        // successView and errorView keep their own colors.
        rippleView.setRippleColor(color)
        nfcTapAnimationView.setNfcColor(color)
    }

    /**
     * Measure as a square, falling back to 200dp when not constrained
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Default size when not specified (200dp converted to pixels)
        val density = resources.displayMetrics.density
        // Example: at density 2.75, 200 * 2.75 gives 550 px.
        val defaultSizePx = (200 * density).toInt()

        // Calculate the size based on MeasureSpec
        val size = when {
            // Both dimensions exactly specified - use the smaller one
            widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY -> {
                // With both sides EXACTLY, the smaller one wins. For 400x300 the view measures
                // 300x300, so a non-square parent gets a square result.
                minOf(widthSize, heightSize)
            }
            // One dimension exactly specified - use that one
            widthMode == MeasureSpec.EXACTLY -> widthSize
            heightMode == MeasureSpec.EXACTLY -> heightSize

            // Both at most - use smaller but respect maximum
            widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST -> {
                // With AT_MOST, the view never grows past 200dp even when more space is offered.
                // For example, AT_MOST 1000x800 at density 2 gives 400.
                minOf(widthSize, heightSize, defaultSizePx)
            }
            // One at most - use smaller of that and default
            widthMode == MeasureSpec.AT_MOST -> minOf(widthSize, defaultSizePx)
            heightMode == MeasureSpec.AT_MOST -> minOf(heightSize, defaultSizePx)

            // Unspecified - use default
            else -> defaultSizePx
        }

        // Apply the calculated size to all child views
        val childWidthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        // Each child gets exactly size x size, so all layers overlap in the same square.
        measureChildren(childWidthSpec, childHeightSpec)

        // Width and height are always equal.
        setMeasuredDimension(size, size)
    }

    /**
     * Reset all views and show only the one for the given state, without transition
     */
    private fun updateViewsForState(nfcReadingState: NfcReadingState) {
        // Stop all animations and hide all views
        nfcTapAnimationView.stopAnimation()
        rippleView.stopAnimation()
        successView.stopAnimation()
        errorView.stopAnimation()

        nfcTapAnimationView.visibility = View.GONE
        rippleView.visibility = View.GONE
        successView.visibility = View.GONE
        errorView.visibility = View.GONE

        // Reset all views to default transform state
        val views = listOf(nfcTapAnimationView, rippleView, successView, errorView)
        views.forEach { view ->
            view.alpha = 1f
            view.scaleX = 1f
            view.scaleY = 1f
        }

        // Show and start appropriate view based on state
        when (nfcReadingState) {
            NfcReadingState.IDLE -> {
                nfcTapAnimationView.visibility = View.VISIBLE
                nfcTapAnimationView.startAnimation()
            }
            NfcReadingState.READING -> {
                rippleView.visibility = View.VISIBLE
                rippleView.startAnimation()
            }
            NfcReadingState.FINISH -> {
                successView.visibility = View.VISIBLE
                successView.startAnimation()
            }
            NfcReadingState.ERROR -> {
                errorView.visibility = View.VISIBLE
                errorView.startAnimation()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-showing the current state on attach restarts its animation, since detach stopped all
        // of them. This also covers a setState call made while detached, whose fade animations may
        // not have finished.
        updateViewsForState(currentNfcReadingState)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clean up animations when view is detached
        nfcTapAnimationView.stopAnimation()
        rippleView.stopAnimation()
        successView.stopAnimation()
        errorView.stopAnimation()
    }
}
