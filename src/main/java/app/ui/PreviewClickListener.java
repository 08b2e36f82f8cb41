/*
 * Handles clicks on the file-transfer preview page: action 0 finishes the activity and then
 * flushes KeyTracker. Any other action queues WallpaperApplyTask2 on the page's load executor,
 * only while a wallpaper is loaded and the page is not destroyed.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import home.quiet.tv.FileTransferPreviewActivity;

public final class PreviewClickListener implements View.OnClickListener {

    public final FileTransferPreviewActivity activity;

    public final int action;

    public PreviewClickListener(FileTransferPreviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                Activity page = activity;
                page.finish();
                KeyTracker.flushPending();
                break;
            default:
                FileTransferPreviewActivity host = activity;
                if (host.wallpaper != null && !host.destroyed) {
                    // The button is disabled before queueing, so repeated clicks cannot queue a
                    // second apply task.
                    host.applyButton.setEnabled(false);
                    host.loadExecutor.execute(new WallpaperApplyTask2(host, 2));
                }
                break;
        }
    }
}
