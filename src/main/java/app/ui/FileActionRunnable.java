/*
 * Runs one of many actions on a FileToolsController, chosen by the kind fixed at construction, so
 * a single class can serve as any of the controller's posted or queued callbacks. Most cases
 * change the controller's phase with enterPhase and then reload the list. Cases 1 and 2 hide the
 * panel and launch a system picker, and undo that if launching fails. Case 0 opens the
 * received-files catalog and hands it back through the controller's main handler. Any kind not
 * listed falls to handleBack.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class FileActionRunnable implements Runnable {
    public final int kind;

    public final FileToolsController host;

    public FileActionRunnable(FileToolsController tools, int kind) {
        this.kind = kind;
        this.host = tools;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FileToolsController tools = this.host;
                CatalogStore storage = null;
                try {
                    // If the catalog cannot open, storage stays null and the null is still posted,
                    // so the TaskDispatcher always gets a result.
                    storage = new CatalogStore(new File(tools.host.getFilesDir(), "received-files"));
                } catch (IOException ignored) {
                }
                tools.mainHandler.post(new TaskDispatcher(tools, storage, 23));
                return;
            case 1:
                FileToolsController tools2 = this.host;
                try {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType("*/*").addFlags(1);
                    // The flag is set and the panel hidden before launching. If no picker exists
                    // or launching is refused, the catch reverts both and shows the error in the
                    // panel.
                    tools2.externalActivityOpen = true;
                    tools2.panel.dialog.hide();
                    tools2.host.startActivityForResult(intent, 7441);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    tools2.externalActivityOpen = false;
                    tools2.panel.dialog.show();
                    tools2.errorMessage = "系统文件选择器不可用，可浏览本地存储或使用局域网传输";
                    tools2.render();
                    return;
                }
            case 2:
                FileToolsController tools3 = this.host;
                // treeSourceIndex records which source the granted tree belongs to. Source 2 stays
                // 2 and every other source maps to 1.
                int directoryTo = tools3.sourceIndex == 2 ? 2 : 1;
                try {
                    tools3.treeSourceIndex = directoryTo;
                    Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(65);
                    tools3.externalActivityOpen = true;
                    tools3.panel.dialog.hide();
                    tools3.host.startActivityForResult(intent2, 7442);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    tools3.externalActivityOpen = false;
                    tools3.panel.dialog.show();
                    tools3.errorMessage = "目录授权入口不可用，可选择单个文件或使用局域网传输";
                    tools3.render();
                    return;
                }
            case 3:
                FileToolsController tools4 = this.host;
                HostActivity activity = tools4.host;
                try {
                    if (tools4.rootUri != null) {
                        // A tree URI grant must become persistent. If not, the thrown message is
                        // shown through render and the phase stays as it is.
                        if (!ComponentChecker.persistTreeAccess(activity, tools4.rootUri)) {
                            throw new IOException("系统只提供临时目录授权，请重新授权");
                        }
                    } else if (tools4.folderFile != null) {
                        // With no tree URI, a local folder is remembered instead, flagged by
                        // whether the current source index is 2.
                        QuietTvUtils.setLocalDirectory(activity, tools4.sourceIndex == 2, tools4.folderFile);
                    }
                    tools4.enterPhase("list", "file-options");
                    tools4.loadList();
                    activity.getClass();
                    Toaster.showSuccess(activity, "已记住当前目录");
                    return;
                } catch (IOException e) {
                    tools4.errorMessage = e.getMessage();
                    tools4.render();
                    return;
                }
            case 4:
                FileToolsController tools5 = this.host;
                // Clears every root and folder reference and the navigation stack, so loadList
                // starts again from the top of the source.
                tools5.rootFile = null;
                tools5.folderFile = null;
                tools5.folderUri = null;
                tools5.rootUri = null;
                tools5.folderStack.clear();
                tools5.enterPhase("list", "file-options");
                tools5.loadList();
                return;
            case 5:
                FileToolsController tools6 = this.host;
                // If requestStoragePermissions returns false, the list reloads at once. If it
                // returns true, this case returns without reloading.
                if (!StorageFiles.requestStoragePermissions(tools6.host, 7443, true)) {
                    tools6.enterPhase("list", "file-options");
                    tools6.loadList();
                    return;
                }
                return;
            case 6:
                FileToolsController tools7 = this.host;
                tools7.enterPhase("list", "file-options");
                tools7.loadList();
                return;
            case 7:
                FileToolsController tools8 = this.host;
                tools8.enterPhase("list", "file-source-" + tools8.sourceIndex);
                tools8.loadList();
                return;
            case 8:
                FileToolsController tools9 = this.host;
                tools9.installerOpened = false;
                tools9.enterPhase("install", "file-installer");
                return;
            case 9:
                FileToolsController tools10 = this.host;
                // Outside the preview phase this just loads the preview.
                if (tools10.phase.equals("preview")) {
                    // A reload starts only when nothing is busy and preview info exists. The
                    // loading flags are set before render so the panel shows progress. The new
                    // requestToken goes to the worker task, and case 15 advances the same counter
                    // to cancel.
                    if (!tools10.busy && tools10.previewInfo != null) {
                        tools10.releasePreview();
                        tools10.previewLoading = true;
                        tools10.busy = true;
                        int token = ++tools10.requestToken;
                        MediaDraft draft = tools10.restoredDraft;
                        ThemeInfo info = tools10.previewInfo;
                        String localApplyKey = tools10.receipt == null ? null : tools10.receipt.id;
                        String name = tools10.currentName();
                        tools10.render();
                        tools10.worker.execute(new DispatchTask(tools10, draft, info, name, token,
                                localApplyKey, 2));
                        return;
                    }
                    return;
                }
                tools10.loadPreview();
                return;
            case 10:
                this.host.startDownload();
                return;
            case 11:
                FileToolsController tools11 = this.host;
                // Opens the delete confirmation only if none is open, a receipt is selected and no
                // work is running. Otherwise the action does nothing.
                if (tools11.deleteDialog == null && tools11.receipt != null && !tools11.busy) {
                    tools11.focusKey = "file-delete";
                    tools11.deleteConfirmFocus = "file-delete";
                    tools11.deleteWarning = "";
                    tools11.showDeleteConfirm();
                    return;
                }
                return;
            case 12:
                this.host.startReceive("list");
                return;
            case 13:
                FileToolsController tools12 = this.host;
                tools12.releaseRequest();
                // Returns focus to the receipt's own entry when there is one, and to the source
                // entry when there is not.
                String nextPhase = tools12.receipt == null ? "file-source-" + tools12.sourceIndex : "file-" + tools12.receipt.id;
                tools12.enterPhase("list", nextPhase);
                tools12.loadList();
                return;
            case 14:
                this.host.enterPhase("detail", "file-install");
                return;
            case 15:
                FileToolsController tools13 = this.host;
                // Cancels the read in progress by advancing requestToken and clearing busy before
                // going back to the list.
                tools13.requestToken++;
                tools13.busy = false;
                tools13.enterPhase("list", "file-source-" + tools13.sourceIndex);
                tools13.loadList();
                tools13.host.requestThumbnail("已取消当前文件读取");
                return;
            case 16:
                this.host.navigateUp();
                return;
            case 17:
                this.host.enterPhase("directory", "file-system-pick");
                return;
            case 18:
                this.host.openSelected();
                return;
            case 19:
                FileToolsController tools14 = this.host;
                // A null listing, when the directory is missing or unreadable, does nothing.
                String[] children = new File(tools14.host.getFilesDir(), "received-files").list();
                if (children != null) {
                    // Sorting makes the comparison independent of the order File.list returns. The
                    // list reloads only when the directory contents actually changed and the
                    // controller is alive, attached and showing the list.
                    Arrays.sort(children);
                    String listing = Arrays.toString(children);
                    if (!listing.equals(tools14.unusedText)) {
                        tools14.unusedText = listing;
                        if (tools14.isAlive() && tools14.attached && tools14.phase.equals("list")) {
                            // Defer the reload while a read or a dialog is in progress.
                            if (tools14.busy || tools14.deleteDialog != null) {
                                tools14.pendingReload = true;
                            } else {
                                tools14.loadList();
                            }
                        }
                    }
                    return;
                }
                return;
            // Any kind outside 0 to 19 goes back.
            default:
                this.host.handleBack();
                return;
        }
    }
}
