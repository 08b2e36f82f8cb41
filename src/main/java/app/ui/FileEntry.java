/*
 * Immutable row for a file or folder listing, holding a Uri and a File reference, whose toString
 * gives the shown label.
 */
package app.ui;

import android.net.Uri;

import java.io.File;

public final class FileEntry {
    public final String name;
    public final long size;
    public final boolean isDirectory;
    public final Uri uri;
    public final File file;

    public FileEntry(String name, long size, boolean isDirectory, Uri uri, File file) {
        // Null, empty or blank names fall back to a placeholder label. Non-blank names are kept
        // untrimmed.
        String cleanName = (name == null || name.trim().isEmpty()) ? "未命名文件" : name;
        this.name = cleanName;
        this.size = size;
        this.isDirectory = isDirectory;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public String toString() {
        // Folders get a prefix and no size. Files get two spaces and then the formatted size.
        return (this.isDirectory ? "[文件夹] " : "") + name + (this.isDirectory ? "" : "  " + StorageFiles.formatSize(size));
    }
}
