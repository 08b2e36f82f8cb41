/*
 * Cancel handler for a diagnostics sheet: every kind clears the owner's pending flag, and kind 0
 * first cancels the "tv" entry in the store.
 */
package app.ui;

import android.content.DialogInterface;

public final class SheetCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final DiagnosticsController owner;

    public SheetCancelListener(DiagnosticsController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        switch (kind) {
            case 0:
                owner.store.cancel("tv", true);
                owner.pending = false;
                return;
            default:
                owner.pending = false;
                return;
        }
    }
}
