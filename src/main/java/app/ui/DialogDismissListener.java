/*
 * Handles a dialog closing on the child mode panel. It clears the panel's timerDialog only if that
 * field still points at the dialog stored in the shared state. Then, if the panel is active, it
 * moves focus back by one of two routes chosen by restoreOnDismiss.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	public final ChildModePanel host; public final DesktopBackupManager state; public final boolean restoreOnDismiss;
	public DialogDismissListener(ChildModePanel host, DesktopBackupManager state, boolean restoreOnDismiss) {
		this.host = host;
		this.state = state;
		this.restoreOnDismiss = restoreOnDismiss;
	}
	@Override
	public final void onDismiss(DialogInterface ignored) {
		ChildModePanel panel = this.host;
		FocusAwareDialog stored = (FocusAwareDialog) this.state.store;
		// The identity check keeps a newer dialog, opened since this one, from being forgotten.
		if (panel.timerDialog == stored) {
			panel.timerDialog = null;
		}
		if (panel.active) {
			if (this.restoreOnDismiss) {
				panel.focusRowFrom(3);
			} else {
				panel.focusPreviousRow(4);
			}
		}
	}
}
