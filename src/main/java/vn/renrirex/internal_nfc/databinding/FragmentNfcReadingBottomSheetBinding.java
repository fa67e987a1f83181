/*
 * Gives typed access to the views of the NFC reading bottom-sheet layout so callers need no ID
 * lookups of their own. Both inflate overloads build the view tree from the layout resource and
 * pass its root to bind. bind looks up each required child in a fixed order and stops at the first
 * one not found, throwing with that view's resource name. The root, cast to ConstraintLayout, is
 * returned by getRoot and also stored as clRootContainer.
 */
package vn.renrirex.internal_nfc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.renrirex.internal_nfc.R;
import vn.renrirex.internal_nfc.component.NfcProgressDotsView;
import vn.renrirex.internal_nfc.component.NfcReadingIndicatorView;

/**
 * View binding class for {@link R.layout.fragment_nfc_reading_bottom_sheet}.
 */
public final class FragmentNfcReadingBottomSheetBinding implements ViewBinding {

    /**
     * Held so getRoot can return it; bind sets it to the same object as clRootContainer.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout bottomPlaceholder;

    @NonNull
    public final AppCompatButton btnCancel;

    /**
     * Not a looked-up child: bind passes the root view itself, so this and getRoot() are the same
     * instance.
     */
    @NonNull
    public final ConstraintLayout clRootContainer;

    @NonNull
    public final View handleBar;

    @NonNull
    public final NfcReadingIndicatorView nfcIndicator;

    @NonNull
    public final NfcProgressDotsView progressDots;

    @NonNull
    public final AppCompatTextView tvStatus;

    @NonNull
    public final AppCompatTextView tvTitle;

    private FragmentNfcReadingBottomSheetBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull FrameLayout bottomPlaceholder,
            @NonNull AppCompatButton btnCancel,
            @NonNull ConstraintLayout clRootContainer,
            @NonNull View handleBar,
            @NonNull NfcReadingIndicatorView nfcIndicator,
            @NonNull NfcProgressDotsView progressDots,
            @NonNull AppCompatTextView tvStatus,
            @NonNull AppCompatTextView tvTitle) {
        this.rootView = rootView;
        this.bottomPlaceholder = bottomPlaceholder;
        this.btnCancel = btnCancel;
        this.clRootContainer = clRootContainer;
        this.handleBar = handleBar;
        this.nfcIndicator = nfcIndicator;
        this.progressDots = progressDots;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNfcReadingBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach, so the caller must add the returned root to
        // a view hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNfcReadingBottomSheetBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false keeps the returned view as the layout's own root
        // rather than the parent, which bind needs; attaching happens separately below.
        View root = inflater.inflate(R.layout.fragment_nfc_reading_bottom_sheet, parent, false);
        // When attachToParent is true, parent must be non-null, or the addView call throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentNfcReadingBottomSheetBinding bind(@NonNull View rootView) {
        // id always holds the ID currently being looked up. When a lookup returns null, the nested
        // ifs fall through with id unchanged, and the error below reports it. For example, if
        // handle_bar is absent, id is still R.id.handle_bar when the error is built.
        int id = R.id.bottom_placeholder;
        FrameLayout bottomPlaceholder = ViewBindings.findChildViewById(rootView, id);
        if (bottomPlaceholder != null) {
            id = R.id.btnCancel;
            AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel != null) {
                // Throws ClassCastException if the layout root is not a ConstraintLayout; this is
                // only reached after the first two lookups succeed.
                ConstraintLayout clRoot = (ConstraintLayout) rootView;
                id = R.id.handle_bar;
                View handleBar = ViewBindings.findChildViewById(rootView, id);
                if (handleBar != null) {
                    id = R.id.nfc_indicator;
                    NfcReadingIndicatorView nfcIndicator = ViewBindings.findChildViewById(rootView, id);
                    if (nfcIndicator != null) {
                        id = R.id.progress_dots;
                        NfcProgressDotsView progressDots = ViewBindings.findChildViewById(rootView, id);
                        if (progressDots != null) {
                            id = R.id.tvStatus;
                            AppCompatTextView tvStatus = ViewBindings.findChildViewById(rootView, id);
                            if (tvStatus != null) {
                                id = R.id.tvTitle;
                                AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                                if (tvTitle != null) {
                                    // Reached only when all seven lookups found a view, so every
                                    // field passed here is non-null, matching the NonNull field
                                    // annotations.
                                    return new FragmentNfcReadingBottomSheetBinding(
                                            (ConstraintLayout) rootView,
                                            bottomPlaceholder,
                                            btnCancel,
                                            clRoot,
                                            handleBar,
                                            nfcIndicator,
                                            progressDots,
                                            tvStatus,
                                            tvTitle);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the full package:type/entry form of the missing ID, which is
        // appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
