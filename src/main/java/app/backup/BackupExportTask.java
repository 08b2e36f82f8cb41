package app.backup;

import app.ui.AdbLink;
import app.ui.BackupStore;
import app.ui.ContentLoader;
import app.ui.DesktopBackup;
import app.ui.DesktopBackupManager;
import app.ui.ExportCallback;
import app.ui.JsonEntry;
import app.ui.PhoneTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A phone-page export on the backup worker: writes the stored backup with this id into the given
 * file, as its JSON or, with media, as a ZIP with its assets, and returns the file. The phone job
 * can stop it between chunks; an unfinished file is deleted.
 */
public final class BackupExportTask implements ContentLoader {
    public final AdbLink controller;
    public final PhoneTask task;
    public final String backupId;
    public final boolean includeMedia;
    public final File archive;

    public BackupExportTask(AdbLink controller, PhoneTask task, String backupId, boolean includeMedia, File archive) {
        this.controller = controller;
        this.task = task;
        this.backupId = backupId;
        this.includeMedia = includeMedia;
        this.archive = archive;
    }

    @Override
    public Object load(BackupStore store) throws IOException {
        task.checkNotInterrupted();
        JsonEntry record = store.findRecord(backupId);
        File parent = archive.getParentFile();
        DesktopBackup.require("备份导出目录不可用", parent.isDirectory() || parent.mkdirs());
        boolean done = false;
        try (FileOutputStream out = new FileOutputStream(archive)) {
            new DesktopBackupManager(controller.context, store).writeBackup(record, includeMedia, out,
                    new ExportCallback(task, 0), () -> { });
            out.getFD().sync();
            done = true;
        } finally {
            if (!done) archive.delete();
        }
        return archive;
    }
}
