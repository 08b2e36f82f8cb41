/*
 * Applies the result of a home button load or save to a HomeButtonSheet. Both kinds first drop the
 * result if the sheet is dismissing, has no dialog, or has started a new session since revision
 * was captured. A null snapshot means failure, and target then holds the notice text. Kind 0
 * handles a load and restores any saved instance state. The other kind handles a finished save: it
 * clears editing state, shows a success toast, and then either closes or rebuilds the sheet.
 */
package app.ui;

import android.os.Bundle;

import app.data.HomeButtonsSnapshot;

import java.util.ArrayList;
import java.util.HashSet;

public final class HomeButtonRestoreTask implements Runnable {
	public final int kind; public final HomeButtonSheet owner;
	public final int revision; public final HomeButtonsSnapshot snapshot; public final String target;
	public HomeButtonRestoreTask(HomeButtonSheet owner, int revision, HomeButtonsSnapshot snapshot, String target, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.revision = revision;
		this.snapshot = snapshot;
		this.target = target;
	}
	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			HomeButtonSheet sheet = this.owner;
			// Callbacks left over from an earlier session are ignored, so they cannot overwrite
			// the current sheet.
			if (sheet.dismissing || sheet.dialog == null || this.revision != sheet.sessionId) return;
			sheet.busy = false;
			HomeButtonsSnapshot home = this.snapshot;
			if (home == null) {
				sheet.notice = this.target;
				sheet.rebuild();
			} else {
				sheet.slotState = home;
				sheet.notice = "";
				// Restore the state saved before the dialog was recreated.
				if (sheet.restoredState != null) {
					Bundle state = sheet.restoredState;
					// The saved state is cleared before use, so it is applied only once, on the
					// first successful load.
					sheet.restoredState = null;
					sheet.selectedSlot = state.getString("home-button-selected", "");
					sheet.catalogMode = state.getBoolean("home-button-catalog");
					sheet.replaceSlot = state.getString("home-button-replace", "");
					sheet.pendingSlots = state.getStringArrayList("home-button-pending");
					sheet.expectedRevision = state.getLong("home-button-expected");
					sheet.targetSlot = state.getString("home-button-target", "");
					sheet.noticeText = state.getString("home-button-notice", "");
					sheet.closeRequested = state.getBoolean("home-button-close");
					sheet.movingSlots = state.getStringArrayList("home-button-moving");
					if (sheet.movingSlots != null) {
						// A saved move order is kept only if it was saved at the loaded revision
						// and holds the same buttons in the same count, with at least two of them.
						// For example, saved [a,b] against loaded [b,a] at the same revision
						// passes, while [a,b] against [a,b,c] fails.
						boolean valid =
							state.getLong("home-button-move-revision", -1L) == sheet.slotState.revision &&
							sheet.movingSlots.size() >= 2 &&
							sheet.movingSlots.size() == sheet.slotState.buttons.size() &&
							new HashSet<>(sheet.movingSlots).equals(new HashSet<>(sheet.slotState.buttons));
						if (!valid) {
							sheet.movingSlots = null;
						}
					}
					ArrayList pending = sheet.pendingSlots;
					// If the pending list already equals the loaded buttons, the save that was in
					// flight went through. Editing state is cleared, the close callback runs, and
					// a close the user asked for dismisses the dialog.
					if (pending != null && pending.equals(sheet.slotState.buttons)) {
						sheet.pendingSlots = null;
						sheet.movingSlots = null;
						sheet.catalogMode = false;
						sheet.replaceSlot = "";
						sheet.closeCallback.run();
						if (sheet.closeRequested) {
							sheet.dialog.dialog.dismiss();
							return;
						}
					} else if (sheet.pendingSlots != null) {
						// Otherwise, the notice shown depends on whether the loaded revision is
						// the one the pending save expected.
						sheet.notice = sheet.expectedRevision == sheet.slotState.revision
								? "修改尚未保存，请重试或重新读取"
								: "首页按钮已变化，请重新读取";
					}
				}
				// If the selected slot no longer exists, selection falls back to the first button,
				// or to empty when there are no buttons.
				if (!home.buttons.contains(sheet.selectedSlot)) {
					sheet.selectedSlot = home.buttons.isEmpty() ? "" : (String) home.buttons.get(0);
				}
				sheet.rebuild();
				String target = sheet.focusedTag;
				int scrollY = sheet.scrollPosition;
				sheet.focusedTag = "";
				sheet.scrollPosition = 0;
				// With no remembered focus tag, focus goes to the first catalog entry in catalog
				// mode, or else to the selected slot.
				if (target.isEmpty()) {
					target = sheet.catalogMode ? sheet.firstCatalogTag() : "slot-" + sheet.selectedSlot;
				}
				sheet.postRefresh(target);
				// Only a positive remembered scroll offset is restored, and it is posted to the
				// scroll view rather than applied directly.
				if (scrollY > 0) {
					sheet.dialog.scrollView.post(new ScrollOrLoadRunnable(sheet, scrollY, 0));
				}
			}
			return;
		}
		default: {
			HomeButtonSheet sheet = this.owner;
			if (sheet.dismissing || sheet.dialog == null || this.revision != sheet.sessionId) {
				return;
			}
			sheet.busy = false;
			HomeButtonsSnapshot home = this.snapshot;
			String target;
			if (home == null) {
				sheet.notice = this.target;
				sheet.rebuild();
				// When the save fails, the sheet is rebuilt with the notice and focus goes to the
				// "retry" tag.
				target = "retry";
			} else {
				sheet.slotState = home;
				sheet.pendingSlots = null;
				sheet.movingSlots = null;
				sheet.catalogMode = false;
				sheet.replaceSlot = "";
				// The slot chosen before saving becomes the selection after a successful save.
				sheet.selectedSlot = sheet.targetSlot;
				sheet.closeCallback.run();
				Toaster.showSuccess(sheet.context, sheet.noticeText);
				if (!sheet.closeRequested) {
					sheet.rebuild();
					target = "slot-" + sheet.selectedSlot;
				} else {
					sheet.dialog.dialog.dismiss();
					return;
				}
			}
			sheet.postRefresh(target);
		}
		}
	}
}
