package app.ui;

import android.widget.Button;
import android.widget.PopupWindow;

public final class DismissListener implements PopupWindow.OnDismissListener {
    public final Object owner;
    public final PopupWindow popup;
    public final Button anchor;
    public final int kind;

    public DismissListener(Object owner, PopupWindow popup, Button anchor, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.popup = popup;
        this.anchor = anchor;
    }

    /**
     * Kind 0 serves BatchModePanel and any other kind serves RegionPicker. The owner's reference
     * is cleared only if it still points to this popup, so a newer popup is kept. Focus returns to
     * the anchor, for BatchModePanel only while it is active.
     */
    @Override public final void onDismiss() {
        switch (kind) {
            case 0: {
                BatchModePanel owner = (BatchModePanel) this.owner;
                if (owner.dropdownWindow == popup) {
                    owner.dropdownWindow = null;
                }
                Button anchor = this.anchor;
                owner.applyDropdownArrow(anchor, false);
                if (owner.active) {
                    anchor.requestFocus();
                }
                owner.restoreFocusIfPending();
                return;
            }
            default: {
                RegionPicker owner = (RegionPicker) this.owner;
                if (owner.popup == popup) {
                    owner.popup = null;
                }
                this.anchor.requestFocus();
                return;
            }
        }
    }
}
