package app.loaders;

import app.ui.BackupStore;
import app.ui.ContentLoader;
import app.ui.SettingsSnapshot;

import java.io.IOException;

/**
 * Read-only queries against the desktop-backup store, run on the backup worker; kind picks the
 * query. Kind 16 reads the record list together with the automatic-backup flag for the sheet's
 * list screen.
 */
public final class StoreQuery implements ContentLoader {
    public final int kind;

    public StoreQuery(int kind) {
        this.kind = kind;
    }

    @Override
    public Object load(BackupStore store) throws IOException {
        switch (kind) {
            case 16:
                return new SettingsSnapshot(store);
            default:
                throw new IllegalStateException("No store query for kind " + kind);
        }
    }
}
