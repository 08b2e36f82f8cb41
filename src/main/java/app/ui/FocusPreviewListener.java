/*
 * When a row gains focus, this cancels the preview load still held in the shared one-slot array
 * and puts a fresh handle there. It then clears the image, sets its content description and queues
 * an IconUpdateTask on the dialog's worker with that handle.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

public final class FocusPreviewListener implements View.OnFocusChangeListener {
    public final BatchIconDialog owner;
    public final DownloadHandle[] holders;
    public final ImageView imageView;
    public final IconSet item;
    public final SheetDialog imageCache;
    public FocusPreviewListener(BatchIconDialog owner, DownloadHandle[] holders, ImageView imageView, IconSet item, SheetDialog imageCache) {
        this.owner = owner; this.holders = holders; this.imageView = imageView; this.item = item; this.imageCache = imageCache; }
    @Override public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) return;
        DownloadHandle[] handles = holders;
        // Slot 0 is also passed to the task, so the next focus change can cancel this load before
        // it finishes.
        DownloadHandle old = handles[0];
        if (old != null) old.cancel();
        DownloadHandle current = handles[0] = new DownloadHandle((ExportCallback) null);
        ImageView iv = imageView;
        iv.setImageDrawable(null);
        BatchIconDialog dialog = owner;
        // The activity's language flag picks the Chinese name or the English name.
        iv.setContentDescription(dialog.activity.useChineseText ? item.name : item.englishName);
        dialog.worker.execute(new IconUpdateTask(dialog, item, current, imageCache, handles, iv, 1));
    }
}
