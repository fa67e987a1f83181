package vn.renrirex.internal_nfc

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.renrirex.ekyc.capture.base.BaseBottomSheetDialogFragment
import vn.renrirex.ekyc.core.RenrirexSDKConfig
import vn.renrirex.ekyc.core.R as CoreR
import vn.renrirex.ekyc.core.extension.toKLPLanguage
import vn.renrirex.ekyc.core.nfc.result.NfcErrorType
import vn.renrirex.ekyc.core.nfc.result.NfcResult
import vn.renrirex.internal_nfc.component.NfcReadingIndicatorView
import vn.renrirex.internal_nfc.databinding.FragmentNfcReadingBottomSheetBinding

/**
 * Bottom sheet that shows NFC chip reading progress: the caller shows it with showUp, then pushes
 * reader states through changeState and step progress through updateStepWithProgress, and both
 * calls are dropped while the fragment is not added or its view has been destroyed.
 */
internal class NfcReadingBottomSheet : BaseBottomSheetDialogFragment<FragmentNfcReadingBottomSheetBinding>(
    FragmentNfcReadingBottomSheetBinding::inflate
) {

    /**
     * Read from the arguments in onCreate; when null, customizeViews leaves the layout's default
     * colors and background untouched.
     */
    private var sdkUiConfig: RenrirexSDKConfig.Appearance? = null

    /**
     * Invoked when the indicator's success animation ends, just before the sheet dismisses itself.
     */
    var onSuccessAnimationCompleteCallback: (() -> Unit)? = null
    /**
     * Set in onDestroyView and cleared again in setupViews, because the same instance can get a
     * new view; it stops state updates from touching binding while no view exists.
     */
    internal var isViewDestroyed = false

    companion object {
        private const val ARG_SDK_UI_CONFIG = "sdk_ui_config"

        fun newInstance(sdkUiConfig: RenrirexSDKConfig.Appearance? = null): NfcReadingBottomSheet =
            NfcReadingBottomSheet().apply {
                arguments = Bundle().apply {
                    // The config is kept as a Serializable argument so it is restored if the
                    // fragment is recreated; null is stored when no config is given.
                    putSerializable(ARG_SDK_UI_CONFIG, sdkUiConfig)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and above use the typed getSerializable; older releases use the untyped form with
        // a safe cast, so a value of another type yields null.
        sdkUiConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(
                ARG_SDK_UI_CONFIG, RenrirexSDKConfig.Appearance::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            arguments?.getSerializable(ARG_SDK_UI_CONFIG) as? RenrirexSDKConfig.Appearance
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet view is looked up in the show listener because the design_bottom_sheet
        // container exists only once the dialog is shown.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            bottomSheetDialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.let { bottomSheet ->
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    // Opens fully expanded, and skipCollapsed makes a downward drag hide the sheet
                    // instead of stopping at the peek height.
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.skipCollapsed = true
                    // A transparent container lets the rounded background set on clRootContainer
                    // in customizeViews show through.
                    bottomSheet.setBackgroundResource(android.R.color.transparent)
                }
        }
        return dialog
    }

    override fun setupViews() {
        isViewDestroyed = false
        with(binding) {
            nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.IDLE)
            progressDots.setReadingState(false)
        }

        // With cancelable off and outside touches ignored, only the cancel button or the end of
        // the success animation closes the sheet.
        isCancelable = false

        binding.nfcIndicator.setOnAnimationCompleteListener(object :
            NfcReadingIndicatorView.OnAnimationCompleteListener {
            override fun onSuccessAnimationComplete() {
                onSuccessAnimationCompleteCallback?.invoke()

                // The dismissal is launched on the main dispatcher in lifecycleScope, so it runs
                // after the callback has returned and does not run if that scope has already been
                // cancelled.
                lifecycleScope.launch(Dispatchers.Main) {
                    dismissAllowingStateLoss()
                }
            }
        })

        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun customizeViews() {
        super.customizeViews()

        sdkUiConfig?.let { config ->
            with(binding) {
                // Color.parseColor throws IllegalArgumentException on a malformed string, so every
                // color in the config must parse, for example "#RRGGBB".
                tvTitle.setTextColor(Color.parseColor(config.promptTextColor))
                tvStatus.setTextColor(Color.parseColor(config.promptTextColor))
                btnCancel.setTextColor(Color.parseColor(config.secondaryButtonTextColor))

                ContextCompat.getDrawable(requireContext(), R.drawable.ios_button_background)
                    ?.let { drawable ->
                        if (drawable is StateListDrawable) {
                            // mutate gives this button its own drawable state, so the stroke
                            // change does not alter other views that load the same resource; only
                            // the drawable for the current state gets the stroke.
                            val stateListDrawable = drawable.mutate() as StateListDrawable
                            // Apply dynamic color to the secondary button stroke
                            (stateListDrawable.current as? GradientDrawable)?.let { gradientStroke ->
                                gradientStroke.setStroke(
                                    1.dpToPx(requireContext()),
                                    Color.parseColor(config.secondaryButtonBackgroundColor)
                                )
                            }
                            btnCancel.background = stateListDrawable
                        }
                    }
                clRootContainer.background = GradientDrawable().apply {
                    setColor(Color.parseColor(config.promptBackgroundColor))
                    // Radii come as four x/y pairs in the order top-left, top-right, bottom-right,
                    // bottom-left, so only the top corners are rounded; at density 2.0 each radius
                    // is 60 px.
                    cornerRadii = floatArrayOf(
                        30.dpToPx(requireContext()).toFloat(),
                        30.dpToPx(requireContext()).toFloat(),
                        30.dpToPx(requireContext()).toFloat(),
                        30.dpToPx(requireContext()).toFloat(),
                        0f,
                        0f,
                        0f,
                        0f,
                    )
                }

                nfcIndicator.setColor(Color.parseColor(config.mainColor))
            }
        }
    }

    override fun setupActions() {
        binding.btnCancel.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    fun changeState(result: NfcResult) {
        // Updates can come in after the sheet has closed; without this check, binding would be
        // read when no view exists.
        if (!isAdded || isViewDestroyed) return

        when (result) {
            // Available and Idling render the same ready screen: cancel button, idle indicator and
            // the first prompt message.
            NfcResult.Available -> {
                showCancelButton()

                binding.tvStatus.visibility = View.VISIBLE

                binding.progressDots.reset()
                binding.nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.IDLE)

                binding.tvTitle.text = getString(CoreR.string.klp_nfc_reading_title_ready).toKLPLanguage()
                binding.tvStatus.text = getString(CoreR.string.klp_nfc_reading_message_1).toKLPLanguage()
            }

            NfcResult.Idling -> {
                showCancelButton()

                binding.tvStatus.visibility = View.VISIBLE

                binding.progressDots.reset()
                binding.nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.IDLE)

                binding.tvTitle.text = getString(CoreR.string.klp_nfc_reading_title_ready).toKLPLanguage()
                binding.tvStatus.text = getString(CoreR.string.klp_nfc_reading_message_1).toKLPLanguage()
            }

            is NfcResult.Failure -> {
                setDismissBecauseOfResult(true)

                showCancelButton()

                binding.tvStatus.visibility = View.VISIBLE

                binding.progressDots.reset()
                binding.tvStatus.text = result.error.getMessage()

                binding.tvTitle.text = getString(CoreR.string.klp_error_occurred_title).toKLPLanguage()
                binding.nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.ERROR)
            }

            is NfcResult.StartProcess -> {
                showDots()

                // INVISIBLE rather than GONE keeps the status line's space, so the layout does not
                // shift while reading.
                binding.tvStatus.visibility = View.INVISIBLE

                binding.progressDots.setReadingState(true)
                binding.nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.READING)

                binding.tvTitle.text =
                    getString(CoreR.string.klp_nfc_reading_title_reading).toKLPLanguage()
            }

            is NfcResult.Success -> {
                // Success hides every control; the sheet then closes itself once the FINISH
                // animation completes, through the listener set in setupViews.
                setDismissBecauseOfResult(true)
                binding.progressDots.setReadingState(false)
                binding.progressDots.reset()
                binding.btnCancel.visibility = View.INVISIBLE
                binding.progressDots.visibility = View.INVISIBLE
                binding.tvStatus.visibility = View.INVISIBLE
                binding.nfcIndicator.setState(NfcReadingIndicatorView.NfcReadingState.FINISH)

                binding.tvTitle.text = getString(CoreR.string.klp_nfc_read_successfully).toKLPLanguage()
            }
        }
    }

    /**
     * Forwards the step label and percentage to the progress dots, with the same guard as
     * changeState.
     */
    fun updateStepWithProgress(step: String, percentage: Double) {
        if (!isAdded || isViewDestroyed) return

        binding.progressDots.updateStepWithProgress(step, percentage)
    }

    override fun onDestroyView() {
        // The flag is set before super so that calls arriving during teardown are dropped, and the
        // dismiss callback registered through the base class is cleared.
        isViewDestroyed = true
        setOnDismissCallback(null)
        super.onDestroyView()
    }

    /**
     * An extension on the nullable error type, so the else branch covers null;
     * SUCCESS_WITH_WARNING maps to the success text even though it is shown through the failure
     * branch.
     */
    private fun NfcErrorType?.getMessage(): String = when (this) {
        NfcErrorType.CARD_NOT_FOUND -> resources.getString(CoreR.string.klp_nfc_error_wrong_id_card)
            .toKLPLanguage()

        NfcErrorType.CANNOT_OPEN_DEVICE -> resources.getString(CoreR.string.klp_nfc_not_support)
            .toKLPLanguage()

        NfcErrorType.WRONG_CCCDID -> resources.getString(CoreR.string.klp_error_nfc_mrz_and_chip_not_match)
            .toKLPLanguage()

        NfcErrorType.CARD_LOST_CONNECTION -> resources.getString(CoreR.string.klp_nfc_error_card_lost_connection)
            .toKLPLanguage()

        NfcErrorType.SUCCESS_WITH_WARNING -> resources.getString(CoreR.string.klp_nfc_read_successfully)
            .toKLPLanguage()

        NfcErrorType.UNKNOWN -> resources.getString(CoreR.string.klp_error_unknown).toKLPLanguage()

        else -> resources.getString(CoreR.string.klp_error_unknown).toKLPLanguage()
    }

    /**
     * Converts dp to px by multiplying by the display density and truncating the result, so 30 dp
     * at density 2.75 gives 82.5, which becomes 82 px.
     */
    private fun Int.dpToPx(context: Context): Int {
        val scale = context.resources.displayMetrics.density
        return (this * scale).toInt()
    }

    fun showUp(fragmentManager: FragmentManager) {
        val TAG_NFC_READING = "NfcReadingBottomSheet"

        // If a fragment with this tag is already added, the method returns at once, so repeated
        // calls never stack a second sheet.
        fragmentManager.findFragmentByTag(
            TAG_NFC_READING
        )?.let {
            if (it.isAdded) {
                return
            }
        }

        try {
            if (!isAdded) {
                // Once the manager's state is saved, show would throw, so the sheet is added with
                // commitAllowingStateLoss instead; an IllegalStateException from either path is
                // caught and the sheet is not shown.
                if (!fragmentManager.isStateSaved) {
                    show(fragmentManager, TAG_NFC_READING)
                } else {
                    fragmentManager.beginTransaction().add(this, TAG_NFC_READING)
                        .commitAllowingStateLoss()
                }
            }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The cancel button and the progress dots share the same spot, and this helper and showDots
     * switch between them by setting both visibility and alpha.
     */
    private fun showCancelButton() {
        binding.btnCancel.visibility = View.VISIBLE
        binding.progressDots.visibility = View.INVISIBLE

        binding.btnCancel.alpha = 1f
        binding.progressDots.alpha = 0f

        // Stops the dots' reading state whenever the cancel button takes over the spot.
        binding.progressDots.setReadingState(false)
    }

    private fun showDots() {
        binding.btnCancel.visibility = View.INVISIBLE
        binding.progressDots.visibility = View.VISIBLE

        binding.btnCancel.alpha = 0f
        binding.progressDots.alpha = 1f
    }
}
