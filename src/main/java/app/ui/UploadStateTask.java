package app.ui;

import app.core.WallpaperState;

/**
 * Posted by FileTransferServer on the main thread when a phone upload begins (kind 1): the file
 * transfer page (the state's data) shows that a file is being received, unless the page has
 * started another session since (count is the session generation).
 */
public final class UploadStateTask implements Runnable {
    public final WallpaperState state;
    public final int generation;
    public final int kind;

    public UploadStateTask(WallpaperState state, int generation, int kind) {
        this.state = state;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        FileTransferPage page = (FileTransferPage) state.data;
        if (page.closed || page.sessionId != generation) return;
        switch (kind) {
            case 1:
                page.busy = true;
                if (page.statusView != null) page.statusView.setText("正在接收手机文件…");
                return;
            default:
                return;
        }
    }
}
