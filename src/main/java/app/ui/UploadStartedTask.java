package app.ui;

import app.core.WallpaperState;

/**
 * Posted by BackupServer on the main thread when a phone starts uploading a backup: the desktop
 * backup sheet (the state's data) switches to its "receiving" screen with the file name and size,
 * unless the sheet has moved on to another transfer session since (count is the session token).
 */
public final class UploadStartedTask implements Runnable {
    public final WallpaperState state;
    public final int sessionToken;
    public final String name;
    public final long length;

    public UploadStartedTask(WallpaperState state, int sessionToken, String name, long length) {
        this.state = state;
        this.sessionToken = sessionToken;
        this.name = name;
        this.length = length;
    }

    @Override
    public void run() {
        DesktopBackupSheet sheet = (DesktopBackupSheet) state.data;
        if (sheet.destroyed || sheet.sessionToken != sessionToken) return;
        sheet.screenName = "receiving";
        sheet.receivingLabel = name;
        sheet.bytesDone = 0;
        sheet.totalBytes = length;
        sheet.rebuildSheet();
    }
}
