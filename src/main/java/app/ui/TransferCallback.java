package app.ui;

/**
 * Watches one local read on the file transfer page that copies a picked file into the
 * received-files store: the copy may go on while the page is open and this read (requestId) is
 * still its latest, and its progress goes to the page's throttled status line.
 */
public final class TransferCallback implements Condition, ProgressListener {
    public final FileTransferPage host;
    public final int requestId;

    public TransferCallback(FileTransferPage host, int requestId) {
        this.host = host;
        this.requestId = requestId;
    }

    @Override
    public boolean isAvailable() {
        return !host.closed && host.generation == requestId;
    }

    @Override
    public void onProgress(long current, long total) {
        host.postProgress(requestId, current, total);
    }
}
