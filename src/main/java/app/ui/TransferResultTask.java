/*
 * Reports a failed file-transfer step on FileTransferPage. Each action compares a number captured
 * at creation, so a result from an older session is dropped. Action 0 checks sessionId and
 * re-enables the start button. The other action checks generation, also skips once the page is
 * closed, and clears busy before updating the views.
 */
package app.ui;

public final class TransferResultTask implements Runnable {
    public final int action;
    public final FileTransferPage activity;
    public final int generation;

    public TransferResultTask(FileTransferPage activity, int generation, int action) {
        this.action = action;
        this.activity = activity;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                if (this.generation == this.activity.sessionId) {
                    this.activity.startButton.setEnabled(true);
                    this.activity.statusView.setText("无法开启传输，请检查网络后重试");
                    return;
                }
                return;
            default:
                FileTransferPage fileTransferActivity = this.activity;
                int i = this.generation;
                if (!fileTransferActivity.closed && i == fileTransferActivity.generation) {
                    fileTransferActivity.busy = false;
                    fileTransferActivity.updateViews();
                    fileTransferActivity.statusView.setText("传输未完成，请检查文件、容量或 U 盘连接");
                    return;
                }
                return;
        }
    }
}
