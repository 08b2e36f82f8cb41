/*
 * Gives a ContentLoader for one path that either loads a draft and adds it as a backup record,
 * returning what addRecord returns (kind 0), or deletes that backup and returns null (any other
 * kind). Both call owner.checkNotInterrupted before touching the store.
 */
package app.ui;

import java.io.IOException;

/** Runs a load or delete against the backup manager for one path. */
public final class FileAction implements ContentLoader {
    public final int kind;
    public final PhoneTask owner;
    public final String path;

    public FileAction(PhoneTask owner, String path, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.path = path;
    }

    @Override
    public Object load(BackupStore backups) throws IOException {
        switch (kind) {
            case 0:
                owner.checkNotInterrupted();
                return backups.addRecord(backups.loadDraft(path));
            default:
                owner.checkNotInterrupted();
                backups.deleteBackup(path);
                return null;
        }
    }
}
