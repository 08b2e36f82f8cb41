/*
 * Registers a back-invoked callback on a dialog's dispatcher; the callback wraps the dialog and
 * the given action.
 */
package app.ui;

import android.app.Dialog;

public abstract class BackCallbacks {
    public static void registerBackCallback(Dialog dialog, Runnable action) {
        dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackCallback(dialog, action));
    }
}
