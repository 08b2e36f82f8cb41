/*
 * Records a file's length and modification time when constructed, together with a label, as an
 * immutable snapshot.
 */
package app.ui;

import java.io.File;

public final class FileStamp {
    public final long length;
    public final long lastModified;
    public final String label;

    public FileStamp(File file, String label) {
        this.length = file.length();
        this.lastModified = file.lastModified();
        this.label = label;
    }
}
