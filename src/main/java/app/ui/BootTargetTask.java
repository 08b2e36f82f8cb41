/*
 * Runs one of three actions on a boot-target settings sheet, chosen by mode, against the shared
 * state of its BootSettingsController. Mode 0 bumps requestId, clears the applying, pending, error
 * and expected fields, and moves focus to the target's key before rebuilding the sheet. Mode 1
 * applies the target directly. Any other mode handles a user selection: it either applies the
 * target at once or stores it as pending and moves focus to the cancel button.
 */
package app.ui;

public final class BootTargetTask implements Runnable {
   public final int mode;
   public final BootSettingsController owner;
   public final BootTarget target;

   public BootTargetTask(BootSettingsController owner, BootTarget target, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            BootSettingsController owner = this.owner;
            // requestId is changed before the other fields are cleared and the sheet is rebuilt.
            owner.requestId++;
            owner.applying = false;
            owner.pendingTarget = null;
            owner.errorMessage = "";
            owner.expectedTarget = "";
            owner.focusTarget = BootSettingsController.targetKey(this.target);
            owner.rebuildSheet();
            return;
         }
         case 1:
            this.owner.applyTarget(this.target);
            return;
         default: {
            BootSettingsController owner = this.owner;
            // Selections are ignored while an apply is already running, and so are targets that
            // are not selectable.
            if (!owner.applying) {
               BootTarget target = this.target;
               boolean selectable = target.selectable;
               String key = target.key;
               if (selectable) {
                  owner.errorMessage = "";
                  // Choosing the target already in use applies nothing and passes a fixed message
                  // to requestThumbnail.
                  if (owner.currentTargetKey().equals(key)) {
                     owner.host.requestThumbnail("\u5f53\u524d\u5df2\u4f7f\u7528\u6b64\u5f00\u673a\u76ee\u6807");
                  } else {
                     // The key in effect before the change is stored in expectedTarget before
                     // either branch runs.
                     owner.expectedTarget = owner.currentTargetKey();
                     // Confirmation is required when the target asks for it or when child mode is
                     // on; otherwise the target is applied without a prompt.
                     if (!target.needsConfirm && !owner.settings.isChildModeOn()) {
                        owner.applyTarget(target);
                     } else {
                        // Ask for confirmation first and move focus to the cancel button.
                        owner.pendingTarget = key;
                        owner.focusTarget = "boot-cancel";
                        owner.rebuildSheet();
                     }
                  }
               }
            }

            return;
         }
      }
   }
}
