/*
 * Runs one of two deferred actions for the home activity, chosen by the action number: 0 opens the
 * wallpaper picker on the wallpaper named in the intent, and any other value launches the intent
 * for a result.
 */
package app.ui;

import android.content.Intent;

import home.quiet.tv.HomeActivity;

public final class HomeIntentRunnable implements Runnable {

    public final int action;
    public final HomeActivity activity;
    public final Intent intent;

    public HomeIntentRunnable(HomeActivity host, Intent data, int actionId) {
        action = actionId;
        activity = host;
        intent = data;
    }

    @Override
    public final void run() {
        int mode = action;
        Intent data = intent;
        HomeActivity host = activity;
        switch (mode) {
            case 0: {
                // The task can run after the activity has begun closing, so it does nothing once
                // the activity is finishing or destroyed.
                if (!host.isFinishing() && !host.isDestroyed()) {
                    WallpaperScreen target = host.launcherView;
                    String wallpaperId = data.getStringExtra("wallpaper");
                    WallpaperStore dataStore = target.settings;
                    if (wallpaperId != null) {
                        // A missing extra or an id absent from the catalog leaves the screen
                        // unchanged; a found entry also decides whether the picker opens in video
                        // mode.
                        if (dataStore.copyCatalog().findEntry(wallpaperId) != null) {
                            target.showPicker();
                            target.pickerSelected = wallpaperId;
                            target.videoMode = dataStore.copyCatalog().findEntry(wallpaperId).isVideo();
                            target.rebuildPicker(wallpaperId, true);
                        }
                    }
                }
                break;
            }
            default: {
                // 7201 is the request code the activity's result callback receives for this
                // launch.
                host.startActivityForResult(data, 7201);
                break;
            }
        }
    }
}
