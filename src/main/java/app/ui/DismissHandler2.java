package app.ui;

import android.content.DialogInterface;

/**
 * Dismiss listener of the parent-PIN family of sheets; kind 0 is the "save the recovery code"
 * sheet: it leaves the PIN-dialog registry (only if the registry still points at this sheet) and
 * then runs the step that follows the sheet.
 */
public final class DismissHandler2 implements DialogInterface.OnDismissListener {
    public final HostActivity host;
    public final SheetDialog sheet;
    public final Runnable next;
    public final int kind;

    public DismissHandler2(HostActivity host, SheetDialog sheet, Runnable next, int kind) {
        this.host = host;
        this.sheet = sheet;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            default:
                if (DialogRegistry.pinDialogs.get(host) == sheet.dialog) {
                    DialogRegistry.pinDialogs.remove(host);
                }
                if (next != null) next.run();
        }
    }
}
