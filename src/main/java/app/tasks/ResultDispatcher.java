package app.tasks;

import app.ui.DesktopBackupSheet;
import app.ui.JsonEntry;
import app.ui.ResultListener;

/**
 * Hands a backup-sheet result back to the sheet, chosen by kind; results whose token no longer
 * matches the sheet's exportToken, or that arrive once the sheet is gone, are dropped. Kind 1
 * takes a received backup read from its import draft and shows it for review.
 */
public final class ResultDispatcher implements ResultListener {
    public final DesktopBackupSheet sheet;
    public final int token;
    public final String draftId;
    public final int kind;

    public ResultDispatcher(DesktopBackupSheet sheet, int token, String draftId, int kind) {
        this.sheet = sheet;
        this.token = token;
        this.draftId = draftId;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, String error) {
        switch (kind) {
            case 1:
                if (!sheet.canShowSheet() || token != sheet.exportToken) return;
                sheet.busy = false;
                if (!error.isEmpty()) {
                    // The draft could not be read back; the import screen shows why.
                    sheet.pendingLabel = "";
                    sheet.navigate("import", "backup-local-import");
                    sheet.noticeText = error;
                    sheet.rebuildSheet();
                    return;
                }
                sheet.selectedRecord = (JsonEntry) result;
                sheet.pendingLabel = draftId;
                sheet.navigate("review", "backup-confirm");
                return;
            default:
                throw new IllegalStateException("No result handling for kind " + kind);
        }
    }
}
