/*
 * Runs setup when a dialog appears, and mode decides how target and payload are cast. Mode 0
 * registers the payload Runnable as the dialog's back callback. Any other mode stretches the
 * upload dialog's window to fill the screen and gives focus to the given text view.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	public final int mode; public final Object target; public final Object payload;
	public DialogShowListener(Object target, Object payload, int mode) {
		this.mode = mode; this.target = target; this.payload = payload; }
	@Override
	public final void onShow(DialogInterface dialog) {
		switch (mode) {
		case 0: BackCallbacks.registerBackCallback((Dialog) target, (Runnable) payload); return;
		default:
		{
		UploadDialog builder = (UploadDialog) target;
		PressTextView landscape = (PressTextView) payload;
		Window window = builder.dialog.getWindow();
		// getWindow can return null when the dialog has no window, and the resize is skipped in
		// that case.
		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		landscape.requestFocus(); return; }
		}
	}
}
