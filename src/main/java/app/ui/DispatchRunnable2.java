/*
 * Runnable bound to a FileTransferPage, where kind picks the action. The actions are toggling the
 * server, showing errors or notices, cancelling, switching source, navigating, or opening the file
 * source chooser.
 */
package app.ui;

public final class DispatchRunnable2 implements Runnable {
    public final FileTransferPage owner;
    public final int kind;
    public DispatchRunnable2(FileTransferPage page, int option) {
        kind = option;
        this.owner = page;
    }

    @Override public final void run() {
        switch (kind) {
            case 0 -> { FileTransferPage p = owner;
            if (p.session != null) p.stopServer();
            else p.startServer(null); }
            case 1 -> owner.showError("选中文件无法读取");
            case 2 -> { FileTransferPage p = owner;
            // While a session is sending, cancel only increments the transfer counter and shows a
            // pending message. Otherwise generation is bumped, busy is cleared and views are
            // updated at once.
            if (p.sending && p.session != null) { p.session.transferCounter.incrementAndGet();
            p.statusView.setText("正在取消接收…"); }
            else { p.generation++;
            p.busy = false;
            p.statusView.setText("已取消");
            p.updateViews(); } }
            case 3 -> owner.switchSource(0);
            case 4 -> owner.switchSource(1);
            case 5 -> owner.focusList();
            case 6 -> { FileTransferPage p = owner;
            p.pickedFile = null;
            p.updateViews();
            p.refreshList(false);
            p.showNotice("接收文件已删除"); }
            case 7 -> owner.switchSource(2);
            case 8 -> owner.showError("文件删除未完成");
            case 9 -> owner.goUp();
            default -> { FileTransferPage p = owner;
            // The chooser offers a system file picker, a directory grant and a storage re-read
            // whose label depends on partial media access. The picker button is attached last, and
            // Back dismisses through DialogDismissTask2.
            DesktopBackupManager d = new DesktopBackupManager(p, "读取本地文件");
            d.showMessage("可选择单个文件，或授权一个目录供本页浏览。");
            AlphaFadeView picker = ((SheetDialog) d.owner).addContentButton("系统选择文件", new PickerAction(p, d, 0));
            d.runOnUi("授权目录", new PickerAction(p, d, 1));
            d.runOnUi(StorageFiles.hasPartialMediaAccess(p.activity)
                    ? "重新选择照片和视频" : "重新读取存储",
                    new PickerAction(p, d, 2));
            d.runAsync("返回", new DialogDismissTask2((android.app.Dialog) d.store, 0));
            d.attachView(picker); }
        }
    }
}
