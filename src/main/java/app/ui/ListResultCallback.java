/*
 * Applies a record-loading result to a DesktopBackupSheet, the same way for every kind: it stores
 * the record and, on a non-empty error, returns to the list screen with the error as notice and
 * reloads the records, then rebuilds the sheet.
 */
package app.ui;

public final class ListResultCallback implements ResultListener {
    public final int kind;
    public final DesktopBackupSheet owner;
    public final SheetDialog dialog;

    public ListResultCallback(DesktopBackupSheet owner, SheetDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object result, String error) {
        int kind = this.kind;
        JsonEntry entry = (JsonEntry) result;

        switch (kind) {
            case 0:
                DesktopBackupSheet owner = this.owner;
                // Ignored unless the owner can still show a sheet and the sheet that asked is
                // still the current one, so a late result cannot overwrite a newer screen.
                if (owner.canShowSheet() && owner.sheet == dialog) {
                    owner.selectedRecord = entry;
                    // An empty error string means success; the stored record is then shown by the
                    // rebuild.
                    if (!error.isEmpty()) {
                        owner.screenName = "list";
                        owner.noticeText = error;
                        // When a previous sheet is stacked, the current one is dismissed before
                        // the list reloads.
                        if (owner.previousSheet != null) owner.sheet.dialog.dismiss();
                        owner.refreshRecords();
                    }
                    owner.rebuildSheet();
                }
                return;
                
            default:
                DesktopBackupSheet owner2 = this.owner;
                if (owner2.canShowSheet() && owner2.sheet == dialog) {
                    owner2.selectedRecord = entry;
                    if (!error.isEmpty()) {
                        owner2.screenName = "list";
                        owner2.noticeText = error;
                        if (owner2.previousSheet != null) owner2.sheet.dialog.dismiss();
                        owner2.refreshRecords();
                    }
                    owner2.rebuildSheet();
                }
        }
    }
}
