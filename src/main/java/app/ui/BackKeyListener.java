/*
 * Dialog key listener that turns Back (key code 4) or Escape (111) into a call to the sheet's
 * handleBack. It returns true for both keys, which consumes them, and false for every other key so
 * the dialog handles those as usual.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener
{
    public final DesktopBackupSheet controller;
    public final int kind;
    
    public BackKeyListener(final DesktopBackupSheet controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }
    
    @Override
    public final boolean onKey(final DialogInterface dialogInterface, final int n, final KeyEvent keyEvent) {
        switch (this.kind) {
            default: {
                if (n != 4 && n != 111) {
                    return false;
                }
                // Action 1 is ACTION_UP, so handleBack fires once per press on release, while the
                // matching down event is still consumed.
                if (keyEvent.getAction() == 1) {
                    this.controller.handleBack();
                }
                return true;
            }
            case 1: {
                if (n != 4 && n != 111) {
                    return false;
                }
                if (keyEvent.getAction() == 1) {
                    this.controller.handleBack();
                }
                return true;
            }
        }
    }
}
