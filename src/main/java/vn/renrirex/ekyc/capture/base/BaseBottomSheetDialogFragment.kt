package vn.renrirex.ekyc.capture.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheetDialogFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : BottomSheetDialogFragment() {

    private var _binding: VB? = null

    /**
     * Valid between onCreateView and onDestroyView.
     */
    protected val binding: VB get() = _binding!!

    private var dismissBecauseOfResult = false
    private var onDismissCallback: (() -> Unit)? = null

    abstract fun setupViews()

    open fun customizeViews() {}

    abstract fun setupActions()

    /**
     * Marks the coming dismissal as caused by a result, so the dismiss callback does not run.
     */
    fun setDismissBecauseOfResult(value: Boolean) {
        dismissBecauseOfResult = value
    }

    /**
     * Runs when the sheet is dismissed other than by a result, such as by the user.
     */
    fun setOnDismissCallback(callback: (() -> Unit)?) {
        onDismissCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        customizeViews()
        setupActions()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!dismissBecauseOfResult) onDismissCallback?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
