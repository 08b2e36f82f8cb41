/*
 * Binds callbacks to one generation of a FileTransferPage. It reports available only while the
 * page is open and its generation still equals index, and forwards progress tagged with that
 * index.
 */
package app.ui;

public final class WorkerSlot implements Condition, ProgressListener {
    public final FileTransferPage page;
    public final int index;

    public WorkerSlot(FileTransferPage w, int i) {
        page = w;
        index = i;
    }

    @Override
    public boolean isAvailable() {
        FileTransferPage w = page;
        return !w.closed && index == w.generation;
    }

    @Override
    public void onProgress(long done, long total) {
        page.postProgress(index, done, total);
    }
}
