/*
 * Captures the backup records and the automatic flag from a BackupStore in one constructor call;
 * an IOException from either read propagates, so no object is created.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;

public final class SettingsSnapshot {
    public final boolean enabled;
    public final ArrayList<JsonEntry> items;

    public SettingsSnapshot(BackupStore backupManager) throws IOException {
        items = backupManager.getRecords();
        enabled = backupManager.isAutomatic();
    }
}
