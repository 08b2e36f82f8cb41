/*
 * Deletes its temporary file when closed.
 */
package app.ui;

import java.io.Closeable;
import java.io.File;

public final class TempFileHolder implements Closeable {
    public final WallpaperEntry source;
    public final File tempFile;
    public final boolean owned;
    public final boolean shared;
    public TempFileHolder(WallpaperEntry source, File tempFile, boolean owned, boolean shared) {
        this.source = source;
        this.tempFile = tempFile;
        this.owned = owned;
        this.shared = shared;
    }
    @Override
    public final void close() {
        File file = this.tempFile;
        // Only an existing regular file is deleted; null and directories are skipped, the delete
        // result is ignored, and owned and shared are not consulted.
        if (file != null && file.isFile()) file.delete();
    }
}
