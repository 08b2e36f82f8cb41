/*
 * Handles a click on a home-button slot in one of three modes: reordering while movingSlots is
 * set, opening the catalog when moveMode is set, and otherwise asking for a refresh focused on
 * "replace".
 */
package app.ui;

import android.view.View;

public final class SlotClickListener implements View.OnClickListener {
    public final HomeButtonSheet host;
    public final String slotName;
    public final boolean moveMode;

    public SlotClickListener(HomeButtonSheet host, String slotName, boolean moveMode) {
        this.host = host;
        this.slotName = slotName;
        this.moveMode = moveMode;
    }

    @Override
    public final void onClick(View view) {
        HomeButtonSheet dialog = host;
        if (dialog.movingSlots != null) {
            // Both indexes come from the moving list; when they are equal, including when both are
            // -1, the move is confirmed.
            int source = dialog.movingSlots.indexOf(dialog.selectedSlot);
            int target = dialog.movingSlots.indexOf(slotName);
            if (source == target) {
                dialog.confirmMove();
            } else if (source >= 0 && target >= 0) {
                // The selected slot is moved to the clicked position: with [a, b, c] and a
                // selected, clicking c removes index 0 and inserts at index 2, giving [b, c, a].
                dialog.movingSlots.remove(source);
                dialog.movingSlots.add(target, dialog.selectedSlot);
                dialog.rebuild();
                dialog.postRefresh("slot-" + dialog.selectedSlot);
            }
        } else if (moveMode) {
            // Clears the slot being replaced and enters catalog mode before rebuilding, then puts
            // focus on the first catalog entry.
            dialog.replaceSlot = "";
            dialog.catalogMode = true;
            dialog.rebuild();
            dialog.postRefresh(dialog.firstCatalogTag());
        } else {
            dialog.postRefresh("replace");
        }
    }
}
