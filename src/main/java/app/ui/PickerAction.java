/*
 * Runs one choice from the file-transfer dialog. It closes the dialog, then either opens the
 * system document picker, opens the directory-grant picker, or requests storage access and
 * refreshes the page's list. Results of the two pickers come back to the owner activity under
 * request codes 7401 and 7402.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.activity.ComponentActivity;

public final class PickerAction implements Runnable {
    /**
     * 0 picks a file, 1 picks a directory tree, and any other value takes the storage refresh
     * path.
     */
    public final int mode;
    public final FileTransferPage owner;
    public final DesktopBackupManager store;

    public PickerAction(FileTransferPage owner, DesktopBackupManager dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        store = dialog;
    }

    @Override
    public void run() {
        // Each branch closes the dialog first, so it is gone even when the launch that follows
        // fails.
        switch (mode) {
            case 0:
                ((android.app.Dialog) store.dialog).dismiss();
                FileTransferPage ownerPage = owner;
                ComponentActivity host = ownerPage.activity;
                Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // If no activity handles OPEN_DOCUMENT, or launching it is refused,
                    // GET_CONTENT is tried with the same request code. The result handler
                    // therefore sees 7401 either way. An error shows only when both launches fail.
                    host.startActivityForResult(selector, 7401);
                } catch (ActivityNotFoundException | SecurityException primaryException) {
                    try {
                        host.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                                .setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), 7401);
                    } catch (ActivityNotFoundException | SecurityException fallbackException) {
                        ownerPage.showError("\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\u4e0d\u53ef\u7528\uff0c\u8bf7\u9009\u62e9\u53ef\u8bfb\u53d6\u7684\u672c\u5730\u5b58\u50a8\u6216\u4f7f\u7528\u5c40\u57df\u7f51\u4f20\u8f93");
                    }
                }
                break;
            case 1:
                ((android.app.Dialog) store.dialog).dismiss();
                FileTransferPage page = owner;
                // Saved before launching so the 7402 result can tell the two origins apart. A
                // source of 2 stays 2 and every other value becomes 1.
                page.treeRequestSource = page.source == 2 ? 2 : 1;
                try {
                    // The persistable and prefix grant flags let the returned tree URI's read
                    // access be kept and cover documents below it.
                    page.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), 7402);
                } catch (ActivityNotFoundException | SecurityException exception) {
                    page.showError("\u76ee\u5f55\u6388\u6743\u5165\u53e3\u4e0d\u53ef\u7528\uff0c\u8bf7\u5c1d\u8bd5\u9009\u62e9\u6587\u4ef6\u6216\u5c40\u57df\u7f51\u4f20\u8f93");
                }
                break;
            default:
                ((android.app.Dialog) store.dialog).dismiss();
                FileTransferPage f = owner;
                // With no tree chosen and no pending error, storage permissions are requested
                // under code 7403. When that call returns false the list refreshes at once;
                // otherwise this method does not refresh.
                if (f.treeUri == null && f.pendingError == null) {
                    if (!StorageFiles.requestStoragePermissions(
                            f.activity, 7403, true)) f.refreshList(true);
                } else {
                    // Reached when a tree is set or an error is pending. Without a tree, the root
                    // selection is reset before the refresh.
                    if (f.treeUri == null) f.resetRootSelection();
                    f.refreshList(true);
                }
                break;
        }
    }
}
