/*
 * Routes D-pad keys on a FileTransferPage's controls. The mode fixed at construction picks the
 * behaviour: mode 0 for the row of three source buttons, mode 1 for the folder list, and any other
 * mode sends only right presses to the list. Returning true consumes the key, so the default focus
 * search does not also move focus.
 */
package app.ui;

public final class ButtonKeyListener implements android.view.View.OnKeyListener {

    public final int mode;
    public final FileTransferPage owner;

    public ButtonKeyListener(FileTransferPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    // Key codes: 19 up, 20 down, 21 left, 22 right.
    @Override
    public final boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event) {
        boolean ret = false;
        switch (mode) {
            case 1: {
                // Only key-down (action 0) is handled here. Key-up and other actions return false
                // unconsumed.
                if (event.getAction() != 0) return ret;
                if (keyCode == 21) {
                    owner.panel.requestFocus();
                } else {
                    if (keyCode != 19) return ret;
                    // Up leaves the list only from its first row (position 0, or -1 when nothing
                    // is selected). On lower rows it returns false, so the list moves its own
                    // selection.
                    if (owner.folderList.getSelectedItemPosition() > 0) return ret;
                    if (owner.source == 0) owner.startButton.requestFocus();
                    else if (owner.source == 1) owner.localButton.requestFocus();
                    else owner.usbButton.requestFocus();
                }
                return true;
            }
            default: {
                owner.getClass();
                // Both the down and the up of a right press are consumed, but only the down moves
                // focus.
                if (keyCode != 22) return ret;
                if (event.getAction() == 0) owner.focusList();
                return true;
            }
            case 0: {
                if (keyCode != 21 && keyCode != 22 && keyCode != 19 && keyCode != 20) return ret;
                // The key-up (action 1) of an arrow is swallowed so it cannot trigger default
                // focus movement after the down was handled.
                if (event.getAction() == 1) return true;
                if (keyCode == 20) owner.focusList();
                else if (keyCode == 19) owner.activity.getSelectedButton().requestFocus();
                else {
                    android.widget.Button[] buttons = new android.widget.Button[]{owner.startButton, owner.localButton, owner.usbButton};
                    int i = 0;
                    // A view not found in the array leaves i at 0, so it is treated as the start
                    // button.
                    for (int j = 0; j < 3; j++) {
                        if (buttons[j] == view) i = j;
                    }
                    // The step is clamped to 0..2. From localButton (i=1), right gives 2. From
                    // startButton (i=0), left gives max(0,-1)=0, which equals i, so nothing
                    // happens but the key is still consumed.
                    int next = java.lang.Math.max(0, java.lang.Math.min(2, i + (keyCode == 22 ? 1 : -1)));
                    if (next != i) {
                        buttons[next].requestFocus();
                        // Moving along the row also clicks the newly focused button, activating
                        // that source.
                        buttons[next].performClick();
                    }
                }
                return true;
            }
        }
    }
}
