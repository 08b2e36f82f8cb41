/*
 * A horizontal feedback row. A two-line, ellipsized note takes the remaining width, followed by a
 * fixed-width sync area with a small loader icon and a single-line label. The icon spins only
 * while the view is marked attached, shown, holding window focus, and animations are not disabled.
 * Visibility and window-focus callbacks re-check these conditions through updateSpinner, and
 * detach stops spinning outright.
 */
package app.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PreviewFeedbackView extends LinearLayout {
    public final boolean compact;
    public final LinearLayout syncRow;
    public final LoadingIndicatorView syncSpinner;
    public final TextView syncLabel;
    public final TextView noteView;
    public boolean attached;

    public PreviewFeedbackView(HostActivity activity) {
        super(activity);
        this.compact = activity.isPrimaryPage();
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.TOP);
        setFocusable(false);
        setTag("preview-feedback");
        setMinimumHeight(activity.toPixels(30.0f));
        noteView = activity.createDimmedText("", 12);
        noteView.setTag("preview-note");
        noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 11.5f);
        noteView.setMaxLines(2);
        noteView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the note take whatever space the 84-unit sync row leaves.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.rightMargin = activity.toPixels(12.0f);
        addView(noteView, layoutParams);
        syncRow = activity.createRow();
        syncRow.setTag("preview-sync");
        // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL.
        syncRow.setGravity(21);
        syncRow.setFocusable(false);
        // Blocks focus on the sync row and its children, so D-pad navigation never lands inside
        // it.
        syncRow.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        LoadingIndicatorView spinner = new LoadingIndicatorView(activity);
        spinner.content = new VectorIcon("loader-circle");
        spinner.setFocusable(false);
        syncSpinner = spinner;
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(activity.toPixels(10.0f), activity.toPixels(10.0f));
        spinnerParams.rightMargin = activity.toPixels(5.0f);
        syncRow.addView(syncSpinner, spinnerParams);
        syncLabel = activity.createTextView("", 12);
        syncLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 11.5f);
        syncLabel.setSingleLine();
        syncRow.addView(syncLabel, new LinearLayout.LayoutParams(-2, -2));
        addView(syncRow, new LinearLayout.LayoutParams(activity.toPixels(84.0f), -2));
        // The icon is hidden from accessibility; the label next to it carries the readable status.
        syncSpinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void updateSpinner() {
        // All four conditions must hold. Losing any one of them, such as window focus while a
        // dialog is shown, stops the spinning.
        boolean show = attached && isShown() && hasWindowFocus() && !QuietTvUtils.animationsDisabled();
        syncSpinner.setSpinning(show);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        syncSpinner.setSpinning(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The View constructor can call onVisibilityChanged before syncSpinner is assigned, so the
        // null check avoids a crash during construction.
        if (syncSpinner != null) {
            updateSpinner();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSpinner();
    }
}
