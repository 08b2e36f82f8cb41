package app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Closing the region picker: it drops the picker's dialog and pending work, gives focus back to
 * the view that held it before the picker opened, and runs the follow-up that brings the weather
 * sheet back.
 */
public final class PickerDismissListener implements DialogInterface.OnDismissListener {
    public final RegionPicker picker;
    public final View previousFocus;
    public final Runnable onClosed;
    public final int kind;

    public PickerDismissListener(RegionPicker picker, View previousFocus, Runnable onClosed, int kind) {
        this.picker = picker;
        this.previousFocus = previousFocus;
        this.onClosed = onClosed;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        picker.hideKeyboard();
        picker.mainHandler.removeCallbacks(picker.timeoutTask);
        if (picker.searchFuture != null) {
            picker.searchFuture.cancel(true);
        }
        if (picker.popup != null) {
            picker.popup.dismiss();
            picker.popup = null;
        }
        picker.listAdapter = null;
        if (previousFocus != null && previousFocus.isAttachedToWindow()) {
            previousFocus.requestFocus();
        }
        onClosed.run();
    }
}
