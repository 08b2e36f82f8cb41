/*
 * Click handler for the local wallpaper files screen. Action 1 finishes the activity and then
 * flushes pending key tracking; action 0 and any other value open the file picker.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.WallpaperFilesActivity;

// 本地壁纸文件点击监听器。
public final class WallpaperFilesClickListener implements View.OnClickListener {
    public final int action;
    public final WallpaperFilesActivity activity;

    public WallpaperFilesClickListener(WallpaperFilesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View clicked) {
        switch (action) {
            case 0:
                activity.openFilePicker();
                break;
            case 1:
                activity.finish();
                // Runs after finish(), which only requests that the activity close, so the flush
                // happens while the activity is still present.
                KeyTracker.flushPending();
                break;
            default:
                activity.openFilePicker();
        }
    }
}
