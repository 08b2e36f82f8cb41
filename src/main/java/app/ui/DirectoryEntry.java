package app.ui;

import android.net.Uri;

import java.io.File;

/**
 * One listed file or folder handed to the phone under a random id: the entry itself, the storage
 * root (or granted tree URI) it was found under, and the token of the folder it was listed from.
 */
public final class DirectoryEntry {
    public final FileEntry item;
    public final File root;
    public final Uri treeUri;
    public final String parentName;

    public DirectoryEntry(FileEntry item, File root, Uri treeUri, String parentName) {
        this.item = item;
        this.root = root;
        this.treeUri = treeUri;
        this.parentName = parentName;
    }
}
