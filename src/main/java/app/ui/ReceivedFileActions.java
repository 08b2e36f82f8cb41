/*
 * Handles one choice from a received file's action dialog, by action number. Every branch first
 * dismisses that dialog. Action 0 opens the APK installer for the file, 1 previews it and 2 shares
 * it. Any other value shows a confirmation sheet whose confirm button runs DispatchTask4. Each of
 * the first three branches passes the file on by its id.
 */
package app.ui;

import android.content.Intent;

import app.media.AboutInfo;

import home.quiet.tv.ApkInstallActivity;

import java.util.Objects;

public final class ReceivedFileActions implements Runnable {

    public final int action;
    public final FileTransferPage host;
    public final AboutInfo dialogHolder;
    public final DiagnosticArchive item;

    public ReceivedFileActions(FileTransferPage page, AboutInfo dialog, DiagnosticArchive entry, int actionId) {
        action = actionId;
        host = page;
        dialogHolder = dialog;
        item = entry;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                TvDialog dialog = (TvDialog) dialogHolder.host;
                dialog.dismiss();
                String leafId = item.id;
                // The installer activity receives the file id in the "file" extra.
                host.activity.startActivity(new Intent(host.activity, ApkInstallActivity.class).putExtra("file", leafId));
                break;
            }
            case 1: {
                TvDialog dialog = (TvDialog) dialogHolder.host;
                dialog.dismiss();
                String leafId = item.id;
                host.showPreview(leafId);
                break;
            }
            case 2: {
                TvDialog dialog = (TvDialog) dialogHolder.host;
                dialog.dismiss();
                String leafId = item.id;
                host.shareFile(leafId);
                break;
            }
            default: {
                TvDialog dialog = (TvDialog) dialogHolder.host;
                dialog.dismiss();
                FileTransferPage page = host;
                DesktopBackupManager builder = new DesktopBackupManager(page, "\u5220\u9664\u63a5\u6536\u6587\u4ef6\uff1f");
                DiagnosticArchive selected = item;
                // The sheet's message is the file name followed by a fixed note on a second line.
                builder.showMessage(selected.name + "\n\u5df2\u5bfc\u5165\u7684\u58c1\u7eb8\u4e0d\u53d7\u5f71\u54cd\u3002");
                FocusAwareDialog sheet = (FocusAwareDialog) builder.store;
                // Fails at once with a NullPointerException if the builder holds no sheet, before
                // the cancel button is wired to dismiss it.
                Objects.requireNonNull(sheet);
                DialogDismissTask2 dismiss = new DialogDismissTask2(sheet, 0);
                AlphaFadeView cancel = ((SheetDialog) builder.owner).addButtonToBar("\u53d6\u6d88", dismiss);
                // The confirm button runs DispatchTask4 asynchronously with the page, the builder
                // and the file, while the cancel button only dismisses the sheet.
                builder.runAsync("\u5220\u9664", new DispatchTask4(page, builder, selected, 0));
                builder.attachView(cancel);
                break;
            }
        }
    }
}
