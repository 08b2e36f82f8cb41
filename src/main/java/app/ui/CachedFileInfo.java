/*
 * Immutable record pairing a file with a modification timestamp and a persistent flag; it only
 * holds data.
 */
package app.ui;

import java.io.File;

public final class CachedFileInfo {
    public final File file;
    public final long lastModified;
    public final boolean persistent;

    public CachedFileInfo(File file, long lastModified, boolean persistent) {
        this.file = file;
        this.lastModified = lastModified;
        this.persistent = persistent;
    }
}
