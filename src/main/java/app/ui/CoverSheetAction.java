package app.ui;

import java.io.File;
import java.io.IOException;

/**
 * Button and dialog actions of the app cover sheet, by kind: 2 restores the app's own cover
 * (after the confirmation), 3 runs when the sheet is shown, 5 opens the restore confirmation,
 * 8 applies the chosen received cover, and 9 is that apply's background step.
 */
public final class CoverSheetAction implements Runnable {
    public final CoverSheetController controller;
    public final int kind;
    public final File file;
    public final String packageName;

    public CoverSheetAction(CoverSheetController controller, int kind) {
        this(controller, kind, null, null);
    }

    private CoverSheetAction(CoverSheetController controller, int kind, File file, String packageName) {
        this.controller = controller;
        this.kind = kind;
        this.file = file;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        CoverSheetController sheet = controller;
        switch (kind) {
            case 2:
                if (sheet.committing || sheet.dialogHolder == null) return;
                sheet.setCommitting(true);
                sheet.executor.execute(new CoverImageTask(sheet, sheet.packageName, 0));
                return;
            case 3:
                // Shown: the texts, QR and buttons reflect the state reached meanwhile.
                sheet.refreshStatus();
                return;
            case 5:
                if (sheet.committing || sheet.dialogHolder == null) return;
                sheet.restoreDefault = true;
                sheet.statusMessage = "";
                sheet.buildContent();
                return;
            case 8:
                if (sheet.committing || !sheet.chosen || sheet.candidateFile == null) return;
                sheet.setCommitting(true);
                sheet.executor.execute(new CoverSheetAction(sheet, 9, sheet.candidateFile, sheet.packageName));
                return;
            default: {
                String error = null;
                try {
                    sheet.cache.setCover(file, packageName);
                    sheet.applied = true;
                } catch (IOException failure) {
                    error = failure.getMessage() == null ? "封面保存失败" : failure.getMessage();
                }
                sheet.mainHandler.post(new CoverImageTask(sheet, error, 1));
                return;
            }
        }
    }
}
