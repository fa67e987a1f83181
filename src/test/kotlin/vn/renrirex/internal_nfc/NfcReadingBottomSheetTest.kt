/*
 * Checks NfcReadingBottomSheet under Robolectric at xhdpi: showing the sheet, how appearance
 * colours reach the views, the texts and indicator layer for each NfcResult, the progress dots,
 * closing on success and on cancel, the language table, dropped updates and the indicator's square
 * size. Each test shows a sheet on a fresh activity's fragment manager and drives it with
 * changeState and updateStepWithProgress, idling the main looper wherever the views should reflect
 * time passing. Results are read back through the generated binding, through which indicator child
 * is visible, and by drawing views to bitmaps and checking pixel colours. The shared languageTexts
 * map is cleared after every test so that entries cannot leak into another test.
 */
package vn.renrirex.internal_nfc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vn.renrirex.ekyc.core.RenrirexSDKConfig
import vn.renrirex.ekyc.core.nfc.result.NfcErrorType
import vn.renrirex.ekyc.core.nfc.result.NfcResult
import vn.renrirex.internal_nfc.component.ErrorCrossView
import vn.renrirex.internal_nfc.component.NfcTapAnimationView
import vn.renrirex.internal_nfc.component.RippleView
import vn.renrirex.internal_nfc.component.SuccessCheckmarkView
import vn.renrirex.internal_nfc.databinding.FragmentNfcReadingBottomSheetBinding
import vn.renrirex.ekyc.core.R as CoreR

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class NfcReadingBottomSheetTest {

    /**
     * Each test method gets its own instance, so this activity and its fragment manager are never
     * shared between tests.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fragmentManager = activity.supportFragmentManager

    /**
     * Every colour here differs from the layout's defaults, which are checked in the test without
     * appearance, so each assertion shows which field reached which view.
     */
    private val appearance = RenrirexSDKConfig.Appearance(
        mainColor = "#FF9500",
        promptTextColor = "#112233",
        promptBackgroundColor = "#FFF4E0",
        secondaryButtonTextColor = "#AA0000",
        secondaryButtonBackgroundColor = "#00AA00",
    )

    @After
    fun clearLanguageTexts() = RenrirexSDKConfig.languageTexts.clear()

    /** Runs what is due on the main looper; Robolectric runs the animations started meanwhile to their end. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The idle after showUp runs the queued show, so the sheet's view exists by the time a test
     * reads views.
     */
    private fun show(appearance: RenrirexSDKConfig.Appearance? = null): NfcReadingBottomSheet =
        NfcReadingBottomSheet.newInstance(appearance).also {
            it.showUp(fragmentManager)
            idle()
        }

    /**
     * Binds again on each access against the live view; requireView throws once the view is
     * destroyed, so this is only read while the sheet is shown.
     */
    private val NfcReadingBottomSheet.views
        get() = FragmentNfcReadingBottomSheetBinding.bind(requireView())

    private fun text(id: Int) = activity.getString(id)

    /** Changes the state and lets the indicator's transition run, as time passes between a reader's results. */
    private fun NfcReadingBottomSheet.change(result: NfcResult) {
        changeState(result)
        idle()
    }

    /** The indicator's layer that shows. */
    private fun NfcReadingBottomSheet.indicatorLayer(): Class<out View> {
        val indicator = views.nfcIndicator
        // single throws unless exactly one child is VISIBLE, so a transition left with two layers
        // showing fails the test instead of yielding one of them.
        return (0 until indicator.childCount).map { indicator.getChildAt(it) }
            .single { it.visibility == View.VISIBLE }.javaClass
    }

    /** Runs the action on the first frame the given time from now, while the looper idles. */
    private fun afterMillis(millis: Long, action: () -> Unit) {
        // The callback re-posts itself every frame until uptime shows the given millis have passed
        // since start; the idle at the end runs those frames, so the action has already run when
        // afterMillis returns.
        val start = SystemClock.uptimeMillis()
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (SystemClock.uptimeMillis() - start < millis) {
                    Choreographer.getInstance().postFrameCallback(this)
                } else {
                    action()
                }
            }
        })
        idle()
    }

    private fun pixels(view: View): IntArray {
        // Draws the view at its laid-out size; the array is row-major, so pixel (x, y) sits at
        // index y * width + x.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(view.width * view.height).also {
            bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height)
        }
    }

    /** Counts the runs of the given colour along the middle row of the view. */
    private fun dotsOf(view: View, color: Int): Int {
        // Takes the middle row and counts the positions where a run of the colour starts, meaning
        // the pixel matches and its left neighbour does not; a row of green, green, gray, green
        // gives 2 green runs. Two dots of one colour that touch count as one.
        val row = pixels(view).toList().chunked(view.width)[view.height / 2]
        return row.indices.count { row[it] == color && (it == 0 || row[it - 1] != color) }
    }

    /**
     * The lit and unlit dot colours the dot tests expect on sheets shown without an appearance.
     */
    private val green = Color.parseColor("#34C759")
    private val gray = Color.parseColor("#D1D1D6")

    @Test
    fun showUpShowsOneExpandedSheetThatBackAndOutsideTouchDoNotClose() {
        val sheet = show()
        val dialog = sheet.dialog as BottomSheetDialog

        assertTrue(dialog.isShowing)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, dialog.behavior.state)
        assertEquals(NfcTapAnimationView::class.java, sheet.indicatorLayer())

        // Back and a click on the Material dialog's touch_outside view are both tried, and the
        // dialog must still be showing after idling.
        dialog.onBackPressed()
        dialog.findViewById<View>(com.google.android.material.R.id.touch_outside)!!.performClick()
        idle()
        assertTrue(dialog.isShowing)

        // A second sheet shown on the same manager must not be added, so the fragment list still
        // holds only the first sheet.
        NfcReadingBottomSheet.newInstance().showUp(fragmentManager)
        idle()
        assertEquals(listOf(sheet), fragmentManager.fragments)
    }

    @Test
    fun appearanceColoursReachTheTextsButtonBackgroundAndIndicator() {
        val views = show(appearance).views

        assertEquals(Color.parseColor("#112233"), views.tvTitle.currentTextColor)
        assertEquals(Color.parseColor("#112233"), views.tvStatus.currentTextColor)
        assertEquals(Color.parseColor("#AA0000"), views.btnCancel.currentTextColor)
        // The button's background is checked by drawing the button, so one pixel of #00AA00
        // anywhere in it is enough.
        assertTrue(Color.parseColor("#00AA00") in pixels(views.btnCancel))
        assertEquals(
            Color.parseColor("#FFF4E0"),
            (views.clRootContainer.background as GradientDrawable).color!!.defaultColor
        )
        // The drawn indicator must contain mainColor and no pixel of the layout's default #34A2FC,
        // so no part of it keeps the default.
        val indicator = pixels(views.nfcIndicator)
        assertTrue(Color.parseColor("#FF9500") in indicator)
        assertFalse(Color.parseColor("#34A2FC") in indicator)
    }

    @Test
    fun withoutAppearanceTheLayoutColoursStay() {
        val views = show().views

        assertEquals(Color.parseColor("#1C1C1E"), views.tvTitle.currentTextColor)
        assertEquals(Color.parseColor("#007AFF"), views.btnCancel.currentTextColor)
        // Without an appearance, the root background's fill stays white.
        assertEquals(Color.WHITE, (views.clRootContainer.background as GradientDrawable).color!!.defaultColor)
        assertTrue(Color.parseColor("#34A2FC") in pixels(views.nfcIndicator))
    }

    @Test
    fun availableAndIdlingShowTheReadyTextsWithTheCancelButton() {
        val sheet = show()
        for (result in listOf(NfcResult.Available, NfcResult.Idling)) {
            // Each ready state is entered from StartProcess, so the test proves it restores the
            // ready texts and the cancel button after the reading layout, not just that they were
            // there from the start.
            sheet.change(NfcResult.StartProcess)
            sheet.change(result)

            val views = sheet.views
            assertEquals(text(CoreR.string.klp_nfc_reading_title_ready), views.tvTitle.text.toString())
            assertEquals(text(CoreR.string.klp_nfc_reading_message_1), views.tvStatus.text.toString())
            assertEquals(View.VISIBLE, views.tvStatus.visibility)
            assertEquals(View.VISIBLE, views.btnCancel.visibility)
            assertEquals(View.INVISIBLE, views.progressDots.visibility)
            assertEquals(NfcTapAnimationView::class.java, sheet.indicatorLayer())
        }
    }

    @Test
    fun startProcessShowsTheReadingTitleAndDotsThatProgressFills() {
        val sheet = show()
        // The reading starts again after the card was lost, with the ripple already laid out once.
        sheet.change(NfcResult.StartProcess)
        sheet.change(NfcResult.Idling)
        var rippleReach = 0f
        // This change has no idle of its own; the ripple is sampled 1.5 s later inside
        // afterMillis.
        sheet.changeState(NfcResult.StartProcess)
        afterMillis(1500) {
            val ripple = sheet.views.nfcIndicator.getChildAt(0)
            val row = pixels(ripple).toList().chunked(ripple.width)[ripple.height / 2]
            // Distance from the ripple's centre to the first non-transparent pixel of the middle
            // row, scaled to design units by width / 600. For example, a 600 px view whose row
            // first shows alpha at x 120 gives (300 − 120) / 1 = 180.
            rippleReach = (ripple.width / 2 - row.indexOfFirst { Color.alpha(it) > 0 }) / (ripple.width / 600f)
        }
        // This update arrives after the idle inside afterMillis, so it lands on a sheet that is
        // already settled in reading.
        sheet.updateStepWithProgress("READ_DG1", 60.0)

        val views = sheet.views
        assertEquals(text(CoreR.string.klp_nfc_reading_title_reading), views.tvTitle.text.toString())
        assertEquals(View.INVISIBLE, views.tvStatus.visibility)
        assertEquals(View.INVISIBLE, views.btnCancel.visibility)
        assertEquals(View.VISIBLE, views.progressDots.visibility)
        assertEquals(RippleView::class.java, sheet.indicatorLayer())
        // READ_DG1 at 60.0 is expected to light 3 dots and leave 2 unlit, 5 in all.
        assertEquals(3, dotsOf(views.progressDots, green))
        assertEquals(2, dotsOf(views.progressDots, gray))
        // The first wave, 1.2 s into its 3 s growth from 120 to 300 design units, has passed 170.
        assertTrue(rippleReach > 170f)
    }

    @Test
    fun thePhoneCornersAreSingleArcs() {
        // The view is measured and laid out by hand at 600 × 600 px, outside any sheet, so its
        // picture does not depend on the dialog's size.
        val phone = NfcTapAnimationView(activity)
        phone.measure(0, 0)
        phone.layout(0, 0, 600, 600)
        // Each call redraws the whole view and indexes row-major, at y * 600 + x.
        val alphaAt = { x: Int, y: Int -> Color.alpha(pixels(phone)[y * 600 + x]) }

        // The top-left corner's arc is centred at (-53.7, -107.7) + 80 in design units, drawn at
        // (246, 272): the arc shows, and nothing is stroked inside it.
        assertTrue(alphaAt(235, 261) > 0)
        // The two probes lie on the diagonal, 11 px and 6 px up and to the left of (246, 272).
        assertEquals(0, alphaAt(240, 266))
    }

    @Test
    fun eachFailureShowsItsMessageUnderTheErrorTitle() {
        val sheet = show()
        val messages = mapOf(
            NfcErrorType.CARD_NOT_FOUND to CoreR.string.klp_nfc_error_wrong_id_card,
            NfcErrorType.CANNOT_OPEN_DEVICE to CoreR.string.klp_nfc_not_support,
            NfcErrorType.WRONG_CCCDID to CoreR.string.klp_error_nfc_mrz_and_chip_not_match,
            NfcErrorType.CARD_LOST_CONNECTION to CoreR.string.klp_nfc_error_card_lost_connection,
            NfcErrorType.SUCCESS_WITH_WARNING to CoreR.string.klp_nfc_read_successfully,
            NfcErrorType.UNKNOWN to CoreR.string.klp_error_unknown,
            null to CoreR.string.klp_error_unknown,
        )
        // A map holding every enum value plus null must have values().size + 1 entries, so this
        // fails if NfcErrorType gains a value the map lacks.
        assertEquals(NfcErrorType.values().size + 1, messages.size)
        // A failure within the indicator's 300 ms fade to reading still shows the cross alone.
        sheet.changeState(NfcResult.StartProcess)
        // The failure is sent without idling after StartProcess, which is the case the comment
        // above describes.
        sheet.change(NfcResult.Failure(NfcErrorType.UNKNOWN))
        assertEquals(ErrorCrossView::class.java, sheet.indicatorLayer())
        for ((error, message) in messages) {
            // A fresh StartProcess before each failure means every pass moves from the reading
            // layout to the error layout.
            sheet.change(NfcResult.StartProcess)
            sheet.change(NfcResult.Failure(error))

            val views = sheet.views
            assertEquals(text(CoreR.string.klp_error_occurred_title), views.tvTitle.text.toString())
            assertEquals(text(message), views.tvStatus.text.toString())
            assertEquals(View.VISIBLE, views.tvStatus.visibility)
            assertEquals(View.VISIBLE, views.btnCancel.visibility)
            assertEquals(ErrorCrossView::class.java, sheet.indicatorLayer())
        }
    }

    @Test
    fun successShowsTheCheckThenRunsTheCallbackAndClosesTheSheet() {
        val sheet = show()
        var layerWhenDone: Class<out View>? = null
        var dismissCallbacks = 0
        // layerWhenDone stays null until the callback runs, so it proves the callback came only
        // after the idle and records which layer was visible at that moment.
        sheet.onSuccessAnimationCompleteCallback = { layerWhenDone = sheet.indicatorLayer() }
        sheet.setOnDismissCallback { dismissCallbacks++ }
        sheet.change(NfcResult.StartProcess)
        // There is no idle here: the title and button are expected to change at once, while the
        // callback waits for the animation.
        sheet.changeState(NfcResult.Success)

        assertEquals(text(CoreR.string.klp_nfc_read_successfully), sheet.views.tvTitle.text.toString())
        assertEquals(View.INVISIBLE, sheet.views.btnCancel.visibility)
        assertEquals(null, layerWhenDone)

        idle()
        assertEquals(SuccessCheckmarkView::class.java, layerWhenDone)
        assertFalse(sheet.isAdded)
        // The sheet closed but the dismiss callback never ran, because a dismissal caused by a
        // result skips it.
        assertEquals(0, dismissCallbacks)
    }

    @Test
    fun restartingTheCheckBeforeItsRipplesEndReportsCompletionOnce() {
        var completions = 0
        // The check view is never attached to a window; afterMillis restarts its animation 2 s in,
        // and the listener must fire once in total, not once per start.
        val check = SuccessCheckmarkView(activity)
        check.setOnAnimationCompleteListener(object : SuccessCheckmarkView.OnAnimationCompleteListener {
            override fun onAnimationComplete() {
                completions++
            }
        })
        afterMillis(2000) { check.startAnimation() }

        assertEquals(1, completions)
    }

    @Test
    fun cancelClosesTheSheetAndRunsTheDismissCallbackUnlessAResultCameFirst() {
        // null means cancelling a sheet that was only just shown; a Failure first makes the
        // dismissal count as caused by a result, so the expected callback count drops from 1 to 0.
        for (result in listOf(null, NfcResult.Failure(NfcErrorType.UNKNOWN))) {
            val sheet = show()
            var dismissCallbacks = 0
            sheet.setOnDismissCallback { dismissCallbacks++ }
            // result?.let skips changeState when result is null.
            result?.let(sheet::changeState)

            sheet.views.btnCancel.performClick()
            idle()

            assertFalse(sheet.isAdded)
            assertEquals(if (result == null) 1 else 0, dismissCallbacks)
        }
    }

    @Test
    fun aTextSetInTheLanguageTableShowsInPlaceOfTheStringsOwn() {
        // The entry is keyed by the resolved string itself, the same key toKLPLanguage looks up;
        // only the ready title has an entry, so the status keeps its resource text.
        RenrirexSDKConfig.languageTexts[text(CoreR.string.klp_nfc_reading_title_ready)] = "Sẵn sàng quét"
        val sheet = show()
        sheet.changeState(NfcResult.Available)

        assertEquals("Sẵn sàng quét", sheet.views.tvTitle.text.toString())
        assertEquals(text(CoreR.string.klp_nfc_reading_message_1), sheet.views.tvStatus.text.toString())
    }

    @Test
    fun progressDotsNeverGoBackFreezeAtDoneIgnoreUnknownStepsAndResetOnReady() {
        val sheet = show()
        // StartProcess with no idle; before any step arrives, no unlit dot is drawn.
        sheet.changeState(NfcResult.StartProcess)
        val dots = sheet.views.progressDots
        val lit = { dotsOf(dots, green) }

        assertEquals(0, dotsOf(dots, gray))
        // Traced: READ_DG2 at 45 lights 2 dots; PACE at 100 and an unknown step both leave 2; DONE
        // at 20 gives 1; DONE at 100 then leaves 1.
        sheet.updateStepWithProgress("READ_DG2", 45.0)
        assertEquals(2, lit())
        sheet.updateStepWithProgress("PACE", 100.0)
        assertEquals(2, lit())
        sheet.updateStepWithProgress("NOT_A_STEP", 100.0)
        assertEquals(2, lit())
        sheet.updateStepWithProgress("DONE", 20.0)
        assertEquals(1, lit())
        sheet.updateStepWithProgress("DONE", 100.0)
        assertEquals(1, lit())

        // Available clears the row so no dots are drawn at all; OPEN_CARD at 100 afterwards lights
        // all 5, so earlier counts do not carry over.
        sheet.changeState(NfcResult.Available)
        assertEquals(0, lit() + dotsOf(dots, gray))
        sheet.updateStepWithProgress("OPEN_CARD", 100.0)
        assertEquals(5, lit())
    }

    @Test
    fun updatesBeforeTheSheetIsAddedOrAfterItsViewIsGoneAreDropped() {
        // The test asserts almost nothing: it passes by reaching its end without the sheet that
        // was never shown, or the dismissed one, throwing.
        val notShown = NfcReadingBottomSheet.newInstance()
        notShown.changeState(NfcResult.StartProcess)
        notShown.updateStepWithProgress("PACE", 50.0)

        val sheet = show()
        sheet.dismiss()
        idle()
        sheet.changeState(NfcResult.Failure(NfcErrorType.UNKNOWN))
        sheet.updateStepWithProgress("PACE", 50.0)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun theIndicatorMeasuresSquare() {
        val indicator = show().views.nfcIndicator
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        val atMost = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST) }
        // 200 dp in pixels: at xhdpi the density is 2, so 200 × 2 = 400.
        val maxSize = (200 * indicator.resources.displayMetrics.density).toInt()

        // EXACTLY 400 × 300 gives a 300 × 300 square, the smaller side.
        indicator.measure(exactly(400), exactly(300))
        assertEquals(listOf(300, 300), listOf(indicator.measuredWidth, indicator.measuredHeight))
        // AT_MOST 2000 × 1500 is capped at maxSize, 400, on both sides.
        indicator.measure(atMost(2000), atMost(1500))
        assertEquals(listOf(maxSize, maxSize), listOf(indicator.measuredWidth, indicator.measuredHeight))
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // With no limit at all, the indicator falls back to maxSize as well.
        indicator.measure(unspecified, unspecified)
        assertEquals(listOf(maxSize, maxSize), listOf(indicator.measuredWidth, indicator.measuredHeight))
    }

    @Test
    fun bindingFailsNamingTheFirstViewTheTreeLacks() {
        val root = activity.layoutInflater.inflate(R.layout.fragment_nfc_reading_bottom_sheet, null) as ViewGroup
        // Removing tvStatus from a freshly inflated layout makes bind fail with a
        // NullPointerException whose message ends in the missing view's id name.
        root.removeView(root.findViewById(R.id.tvStatus))

        val error = runCatching { FragmentNfcReadingBottomSheetBinding.bind(root) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        assertTrue(error!!.message!!.endsWith("id/tvStatus"))
    }
}
