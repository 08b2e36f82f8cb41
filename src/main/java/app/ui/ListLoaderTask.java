/*
 * Background job that lists files and posts them to the UI. Kind 0 serves DesktopBackupSheet and
 * keeps only backup files and folders. Any other kind serves FileToolsController unfiltered. Each
 * run reads one source (the received-files catalog, a document tree by uri, the storage roots when
 * no file is given, or a file's children), turns read failures into an error message, and posts a
 * ThreadTask with the result, error and the requestId it was created with to the owner's main
 * handler.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListLoaderTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int mode;
    public final Uri uri;
    public final Uri documentUri;
    public final File file;
    public final int requestId;

    public ListLoaderTask(Object source, int type, Uri uri, Uri treeUri, File file, int requestId, int kind) {
        this.kind = kind;
        this.source = source;
        this.mode = type;
        this.uri = uri;
        this.documentUri = treeUri;
        this.file = file;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ListLoaderTask task = this;
                DesktopBackupSheet sheet = (DesktopBackupSheet) task.source;
                {
                    final Uri currentUri = task.documentUri;
                    Context context = sheet.activity;
                    ArrayList<FileEntry> result = new ArrayList<FileEntry>();
                    String error = "";
                    try {
                        // In this branch mode 2 means received files and mode 1 selects the
                        // alternate set of storage roots; the other branch uses mode 0 and mode 2
                        // for these instead.
                        if (task.mode == 2) {
                            CatalogStore store = new CatalogStore(new File(context.getFilesDir(), "received-files"));
                            for (DiagnosticArchive item : store.listReceivedFiles()) {
                                if (DesktopBackupSheet.isBackupFileName(item.name)) {
                                    result.add(new FileEntry(item.name, item.bytes, false, Uri.fromFile(store.dataFile(item.id)), store.dataFile(item.id)));
                                }
                            }
                        } else {
                            // Source precedence: a uri wins, then a null file lists storage roots,
                            // else the file's children. Directories pass the filter so the user
                            // can keep browsing.
                            ArrayList<FileEntry> entries = task.uri != null ? ComponentChecker.listDocumentEntries(context, task.uri, currentUri) : task.file == null ? StorageFiles.listStorageRoots(context, task.mode == 1) : StorageFiles.listEntries(task.file);
                            for (FileEntry item : entries) {
                                if (item.isDirectory || DesktopBackupSheet.isBackupFileName(item.name)) {
                                    result.add(item);
                                }
                            }
                        }
                    } catch (IOException | RuntimeException exception) {
                        error = "目录无法读取，请检查授权或存储连接";
                    }
                    final ArrayList<FileEntry> response = result;
                    final String errorText = error;
                    sheet.mainHandler.post(new ThreadTask(sheet, requestId, response, errorText, 4));
                }

                break;
            }
            default: {
                FileToolsController tools = (FileToolsController) this.source;
                Context context = tools.host;
                List result;
                String error = "";
                try {
                    if (mode == 0) {
                        result = tools.catalog.listReceivedFiles();
                    } else if (uri != null) {
                        result = ComponentChecker.listDocumentEntries(context, uri, documentUri);
                    } else {
                        result = file != null ? StorageFiles.listEntries(file)
                            : StorageFiles.listStorageRoots(context, mode == 2);
                    }
                } catch (IOException | RuntimeException exception) {
                    // This branch drops any partial result and posts an empty list with the error.
                    result = Collections.EMPTY_LIST;
                    error = "目录无法读取，请检查连接或重新授权";
                }
                tools.mainHandler.post(new ThreadTask(tools, requestId, result, error, 16));
                break;
            }
        }
    }
}
