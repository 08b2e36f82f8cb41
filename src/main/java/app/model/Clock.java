package app.model;

import app.ui.BackupStore;
import app.ui.ContentLoader;

import java.io.IOException;

/**
 * A desktop-backup operation chosen by kind and run on the backup worker. Kind 17 saves the
 * current desktop as a manual backup and returns its record.
 */
public final class Clock implements ContentLoader {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    @Override
    public Object load(BackupStore store) throws IOException {
        switch (kind) {
            case 17:
                return store.resolveRestoreSource("manual");
            default:
                throw new IllegalStateException("No backup operation for kind " + kind);
        }
    }
}
