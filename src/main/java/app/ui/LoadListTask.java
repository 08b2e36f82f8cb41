/*
 * Background job that lists the entries for one source of the file-transfer page and posts the
 * result to the main thread through a FilePickerUpdater, together with the request id and view
 * options it was given. Source 0 lists files the server received. Other sources list a document
 * tree, a directory or the storage roots. Failures become an empty list plus a message instead of
 * propagating.
 */
package app.ui;

import android.net.Uri;

import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class LoadListTask implements Runnable {
    public final FileTransferPage owner;
    public final int sourceType;
    public final String errorMessage;
    public final Uri uri;
    public final Uri treeUri;
    public final File file;
    public final int requestId;
    public final boolean includeHidden;
    public final int sortOrder;
    public final String filterText;
    public final boolean selectAll;
    public LoadListTask(FileTransferPage owner, int sourceType, String errorMessage, Uri uri, Uri treeUri, File file, int requestId, boolean includeHidden, int sortOrder, String filterText, boolean selectAll) { this.owner = owner; this.sourceType = sourceType; this.errorMessage = errorMessage; this.uri = uri; this.treeUri = treeUri; this.file = file; this.requestId = requestId; this.includeHidden = includeHidden; this.sortOrder = sortOrder; this.filterText = filterText; this.selectAll = selectAll; }
    @Override public final void run() {
        Uri capturedTreeUri = treeUri;
        FileTransferPage outer = owner;
        AppManagementActivity act = outer.activity;
        // The server's received-byte total is read before listing and handed to the updater.
        long serverRunning = outer.server.receivedBytesTotal();
        List entries;
        String error;
        try {
            // A nonzero source that already carries an error message fails at once, and that
            // message is shown.
            if (sourceType > 0 && errorMessage != null) throw new IOException(errorMessage);
            // The order matters: uri wins over file, and with neither set the storage roots are
            // listed, with true passed only for source 2.
            entries = sourceType == 0 ? outer.server.listReceivedFiles()
                : uri != null ? ComponentChecker.listDocumentEntries(act, uri, capturedTreeUri)
                : file != null ? StorageFiles.listEntries(file)
                : StorageFiles.listStorageRoots(act, sourceType == 2);
            error = null;
        } catch (IOException ex) {
            entries = Collections.EMPTY_LIST;
            // Document and preset errors show the exception text, while directory failures get a
            // fixed hint.
            error = uri != null || errorMessage != null
                ? ex.getMessage() : "目录无法读取，请检查授权或 U 盘连接";
        } catch (SecurityException ex) {
            entries = Collections.EMPTY_LIST;
            error = "目录授权已失效，请重新授权";
        }
        outer.mainHandler.post(new FilePickerUpdater(owner, requestId, serverRunning, error,
            sourceType, uri, includeHidden, file, entries, sortOrder, filterText, selectAll));
    }
}
