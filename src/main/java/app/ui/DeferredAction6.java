/*
 * Runs one deferred HomeButtonSheet step, chosen by the action code, so it can be posted as a
 * Runnable. Code 0 goes back, 1 opens the catalog to replace the selected slot, 2 enters move
 * mode, 3 removes the selected slot and saves, 4 commits, and any other code clears the pending,
 * moving and restored state before saving.
 */
package app.ui;

import java.util.ArrayList;

public final class DeferredAction6 implements Runnable {
	public final int action;
	public final HomeButtonSheet owner;

	public DeferredAction6(HomeButtonSheet owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				owner.onBack();
				return;
			}
			case 1: {
				owner.replaceSlot = owner.selectedSlot;
				owner.catalogMode = true;
				owner.rebuild();
				owner.postRefresh(owner.firstCatalogTag());
				return;
			}
			case 2: {
				// Move mode needs no save in progress, no pending slots, at least two buttons and
				// a selected slot, otherwise the request is ignored.
				if (owner.busy || owner.pendingSlots != null || owner.slotState.buttons.size() < 2 || owner.selectedSlot.isEmpty()) {
					return;
				}
				// A copy of the current order becomes the working list while buttons are moved.
				owner.movingSlots = new ArrayList<>(owner.slotState.buttons);
				owner.rebuild();
				owner.postRefresh("slot-" + owner.selectedSlot);
				return;
			}
			case 3: {
				final ArrayList<String> nextSlots = new ArrayList<>(owner.slotState.buttons);
				final int removedIndex = nextSlots.indexOf(owner.selectedSlot);
				nextSlots.remove(owner.selectedSlot);
				// Picks the button to focus afterwards. Removing "c" from [a, b, c] (index 2)
				// leaves [a, b] and min(2, 1) = 1 gives "b". Removing "a" gives index 0, which is
				// "b". An empty list gives "".
				final String completionText = nextSlots.isEmpty() ? "" : nextSlots.get(Math.min(removedIndex, nextSlots.size() - 1));
				owner.requestSave(nextSlots, completionText, "已移除首页按钮");
				return;
			}
			case 4: {
				owner.startCommit();
				return;
			}
			default: {
				owner.pendingSlots = null;
				owner.movingSlots = null;
				owner.restoredState = null;
				owner.startSave();
			}
		}
	}
}
