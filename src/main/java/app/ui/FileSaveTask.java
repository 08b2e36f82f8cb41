/*
 * Handles the result of preparing an export file for a backup sheet. Stale or undisplayable
 * results are dropped. On success the file is stored, and then either a system create-document
 * picker is launched or the export starts directly.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.io.File;

public final class FileSaveTask implements ResultListener {
    public final int index;
    public final Object host;
    public final boolean createNew;

    public FileSaveTask(final Object host, final boolean createNew, final int index) {
        this.host = host;
        this.index = index;
        this.createNew = createNew;
    }

    @Override
    public void onResult(final Object result, final String error) {
        final DesktopBackupSheet controller = (DesktopBackupSheet) host;
        final int index = this.index;
        final boolean createNew = this.createNew;
        final File file = (File) result;
        // The result is dropped if the sheet can no longer be shown or a newer export changed
        // exportToken away from this task's index.
        if (!controller.canShowSheet() || index != controller.exportToken) {
            return;
        }
        controller.busy = false;
        // An empty error string means success, so error must never be null.
        if (!error.isEmpty()) {
            controller.noticeText = error;
            controller.rebuildSheet();
            return;
        }
        controller.exportFile = file;
        controller.phoneTransfer = false;
        if (createNew) {
            try {
                // The document type follows mediaIncluded: zip when media is included, JSON
                // otherwise. The sheet is hidden first, and sheetHidden records that.
                final Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(controller.mediaIncluded ? "application/zip" : "application/json").putExtra("android.intent.extra.TITLE", controller.defaultFileName()).addFlags(2);
                controller.sheetHidden = true;
                controller.sheet.dialog.hide();
                controller.activity.startActivityForResult(intent, 7453);
            } catch (final android.content.ActivityNotFoundException | SecurityException unused) {
                controller.sheetHidden = false;
                controller.sheet.dialog.show();
                controller.noticeText = "系统文件保存器不可用，可通过手机或电脑下载";
                controller.rebuildSheet();
            }
            return;
        }
        // Without createNew the stored file goes straight to export, and no picker is shown.
        controller.startExport();
    }
}
