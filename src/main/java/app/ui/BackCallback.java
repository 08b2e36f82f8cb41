/*
 * Adapts the platform back-invocation hook for a dialog: on back it runs the supplied action, then
 * calls KeyTracker.flushPending.
 */
package app.ui;

import android.app.Dialog;
import android.window.OnBackInvokedCallback;

public final class BackCallback implements OnBackInvokedCallback {
    public final Dialog dialog;
    public final Runnable onBack;

    public BackCallback(Dialog dialogValue, Runnable onBackValue) {
        onBack = onBackValue;
        dialog = dialogValue;
    }

    @Override
    public final void onBackInvoked() {
        Runnable action = onBack;
        Dialog ownerDialog = dialog;
        action.run();
        ownerDialog.getContext();
        KeyTracker.flushPending();
    }
}
