/*
 * A back-press callback, enabled from construction, that closes the host's picker dialog when
 * there is one, clearing pickerOpen first and flushing pending KeyTracker input afterwards.
 */
package app.ui;

import android.app.Dialog;

/** Dismisses the picker dialog when invoked. */
public final class DismissDialogCallback extends androidx.activity.OnBackPressedCallback {
    public final WallpaperScreen host;

    public DismissDialogCallback(WallpaperScreen host) {
        super(true);
        this.host = host;
    }

    @Override
    public final void handleOnBackPressed() {
        WallpaperScreen host = this.host;
        Dialog picker = host.picker;
        // The callback stays enabled, so when there is no picker the press is still consumed and
        // nothing happens.
        if (picker == null) return;
        host.pickerOpen = false;
        picker.dismiss();
        KeyTracker.flushPending();
    }
}
