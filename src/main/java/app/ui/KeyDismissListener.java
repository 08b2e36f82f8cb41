/*
 * A dialog key listener with three behaviours chosen by mode. first and second are untyped and
 * cast to the objects each mode expects. Mode 0 forwards digit keys and key 67 to a
 * SwitchDispatcher while the keypad is visible. The other modes treat keys 4 and 111 as dismissal:
 * they dismiss the sheet unless a confirmation is pending or the controller is busy.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import app.dispatch.SwitchDispatcher;

public final class KeyDismissListener implements DialogInterface.OnKeyListener {
   public final int mode;
   public final Object first;
   public final Object second;

   public KeyDismissListener(Object first, Object second, int mode) {
      this.mode = mode;
      this.first = first;
      this.second = second;
   }

   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      switch (this.mode) {
         case 0: {
            LinearLayout keypad = (LinearLayout) this.first;
            SwitchDispatcher dispatcher = (SwitchDispatcher) this.second;
            // Keys are handled only while the keypad's visibility is 0; otherwise they fall
            // through to the dialog.
            if (keypad.getVisibility() == 0) {
               // Map the top-row and numpad digit keys to 0-9.
               int digit;
               if (keyCode >= 7 && keyCode <= 16) {
                  // For example, key 9 gives digit 2, and numpad key 146 also gives 2.
                  digit = keyCode - 7;
               } else if (keyCode >= 144 && keyCode <= 153) {
                  digit = keyCode - 144;
               } else {
                  digit = -1;
               }

               if (digit >= 0 || keyCode == 67) {
                  // Only action 1 events edit the keypad, but every action of a matching key is
                  // consumed so the dialog does not see it. Key 67 sends the fixed non-digit text.
                  if (event.getAction() == 1) {
                     dispatcher.editKeypad(digit < 0 ? "\u9000\u683c" : String.valueOf(digit));
                  }

                  return true;
               }
            }

            return false;
         }
         case 1: {
            MediaLibraryPanel panel = (MediaLibraryPanel) this.first;
            SheetDialog sheet = (SheetDialog) this.second;
            boolean handled;
            if (keyCode != 4 && keyCode != 111) {
               handled = false;
            } else {
               // Both dismissal keys are consumed even when the dismissal is blocked, so the
               // dialog's default handling never runs for them.
               if (!panel.confirmPending && event.getAction() == 1) {
                  sheet.dialog.dismiss();
               }

               handled = true;
            }

            return handled;
         }
         default: {
            FileToolsController controller = (FileToolsController) this.first;
            SheetDialog sheet = (SheetDialog) this.second;
            boolean handled;
            if (keyCode != 4 && keyCode != 111) {
               handled = false;
            } else {
               if (event.getAction() == 1 && !controller.busy) {
                  sheet.dialog.dismiss();
               }

               handled = true;
            }

            return handled;
         }
      }
   }
}
