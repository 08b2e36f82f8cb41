/*
 * Reports a failure on a DesktopBackupSheet: kind 0 shows an unreadable-file notice, and any other
 * kind ends the backup session and shows a connection notice. Each acts only while the sheet can
 * still be shown and value equals the current token, so failures from an older export or session
 * are ignored.
 */
package app.ui;

public final class FailureNotifier implements Runnable {

    public final DesktopBackupSheet owner;

    public final int value;

    public final int kind;

    public FailureNotifier(DesktopBackupSheet owner, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                DesktopBackupSheet host = owner;
                int token = value;
                if (host.canShowSheet() && token == host.exportToken) {
                    host.noticeText = "所选文件无法读取，请检查授权后重试";
                    host.rebuildSheet();
                }
                break;
            default:
                DesktopBackupSheet backup = owner;
                int sessionToken = value;
                if (backup.canShowSheet() && sessionToken == backup.sessionToken) {
                    // Both flags are cleared before the rebuild, so the sheet is rebuilt as idle.
                    backup.sessionRunning = false;
                    backup.busy = false;
                    backup.noticeText = "无法开启备份连接，请检查网络后重试";
                    backup.rebuildSheet();
                }
                break;
        }
    }
}
