/*
 * Button action for a diagnostics dialog, chosen by mode. Each case updates fields on the
 * DiagnosticsController and dismisses the dialog held in dialogHolder.store. Some cases then
 * refresh the status, rebuild rows or change page. The store must hold a FocusAwareDialog, or the
 * cast throws ClassCastException.
 */
package app.ui;

public final class DialogActionTask implements Runnable {
    public final int mode;
    public final DiagnosticsController owner;
    public final DesktopBackupManager dialogHolder;

    public DialogActionTask(final DiagnosticsController owner, final DesktopBackupManager dialogHolder, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            // Mode 0 sets the "tv" flag and clears pending, with no refresh.
            DiagnosticsController owner = this.owner;
            owner.store.setFlag("tv", true);
            owner.pending = false;
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            return;
        case 1:
            DiagnosticsController owner2 = this.owner;
            owner2.pending = false;
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            // Mode 1 returns to the host activity's first page after the dialog closes.
            owner2.host.activity.showPage(0);
            return;
        case 2:
            DiagnosticsController owner3 = this.owner;
            // Mode 2 empties lastRequest and leaves pending as it is.
            owner3.lastRequest = "";
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            owner3.refreshStatus();
            return;
        case 3:
            DiagnosticsController owner4 = this.owner;
            // Mode 3 sets the "tv" flag like mode 0, then also rebuilds the host rows.
            owner4.store.setFlag("tv", true);
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            owner4.host.rebuildRows();
            return;
        case 4:
            DiagnosticsController owner5 = this.owner;
            owner5.lastRequest = "";
            // Mode 4 is the only case that sets pending to true.
            owner5.pending = true;
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            owner5.refreshStatus();
            return;
        case 5:
            DiagnosticsController owner6 = this.owner;
            owner6.pending = false;
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            owner6.host.rebuildRows();
            return;
        case 6:
            // Mode 6 ends the input observation session as cancelled before the dialog closes.
            InputObservationSession.finish("cancelled");
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            DiagnosticsController owner7 = this.owner;
            owner7.lastSummary = "";
            owner7.refreshStatus();
            return;
        // Any other mode only closes the dialog and then clears pending.
        default:
            ((FocusAwareDialog) this.dialogHolder.store).dismiss();
            this.owner.pending = false;
        }
    }
}
