/*
 * Carries one result of a backup step back to a DesktopBackupSheet, with mode choosing the
 * handler. Each handler first drops the result if the sheet can no longer be shown or the token no
 * longer matches the sheet's current one, so a late result from an earlier request leaves the
 * sheet untouched. Modes 0 to 2 compare against exportToken and every other mode against
 * sessionToken.
 */
package app.ui;

import home.quiet.tv.AppManagementActivity;

public final class BackupStatusTask implements Runnable {

    public final DesktopBackupSheet host;
    public final String value;
    public final int token;

    public final int mode;

    public BackupStatusTask(DesktopBackupSheet host, int token, String value, int mode) {
        this.host = host;
        this.token = token;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 3 and any value outside 0 to 2 take the default branch.
        switch (mode) {
            case 0:
                runExportStatus(host, token, value);
                break;
            case 1:
                runExportPrepared(host, token, value);
                break;
            case 2:
                runExportFailure(host, token, value);
                break;
            default:
                runImportSuccess(host, token, value);
                break;
        }
    }

    private static void runExportStatus(DesktopBackupSheet desktopBackupSheet, int token, String value) {
        if (!desktopBackupSheet.canShowSheet() || token != desktopBackupSheet.exportToken) {
            return;
        }
        // Fields are set before rebuildSheet so the rebuild reads the new values. value must be
        // non-null here: an empty value counts as success and makes errorText the success message
        // that the toast then shows, while any other value becomes noticeText, clears errorText
        // and brings a warning toast.
        desktopBackupSheet.busy = false;
        desktopBackupSheet.noticeText = value;
        desktopBackupSheet.errorText = value.isEmpty() ? "\u5907\u4efd\u6587\u4ef6\u5df2\u4fdd\u5b58" : "";
        desktopBackupSheet.rebuildSheet();
        if (value.isEmpty()) {
            AppManagementActivity activity = desktopBackupSheet.activity;
            Toaster.showSuccess(activity, desktopBackupSheet.errorText);
        } else {
            AppManagementActivity activity = desktopBackupSheet.activity;
            Toaster.showWarning(activity, "\u5907\u4efd\u6587\u4ef6\u672a\u5b8c\u6574\u4fdd\u5b58");
        }
    }

    private static void runExportPrepared(DesktopBackupSheet desktopBackupSheet, int token, String value) {
        if (desktopBackupSheet.canShowSheet() && token == desktopBackupSheet.exportToken) {
            desktopBackupSheet.busy = false;
            desktopBackupSheet.pendingLabel = value;
            desktopBackupSheet.downloadBackup(value);
        }
    }

    private static void runExportFailure(DesktopBackupSheet desktopBackupSheet, int token, String value) {
        if (!desktopBackupSheet.canShowSheet() || token != desktopBackupSheet.exportToken) {
            return;
        }
        desktopBackupSheet.busy = false;
        // A null value falls back to the default message.
        desktopBackupSheet.noticeText = value == null ? "\u5907\u4efd\u672a\u5bfc\u5165\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u548c\u6388\u6743" : value;
        desktopBackupSheet.rebuildSheet();
    }

    private static void runImportSuccess(DesktopBackupSheet desktopBackupSheet, int token, String value) {
        if (!desktopBackupSheet.canShowSheet() || token != desktopBackupSheet.sessionToken) {
            return;
        }
        desktopBackupSheet.pendingLabel = value;
        desktopBackupSheet.busy = false;
        desktopBackupSheet.downloadBackup(value);
    }
}
