package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.WallpaperScreen;

import home.quiet.tv.HomeActivity;

/**
 * Tells the running home screen that the stored wallpaper settings changed from outside it (for
 * example through ComponentProvider), so its wallpaper layer reads the store again. The reload is
 * posted to the main thread; without a live home screen there is nothing to reload and the next
 * start reads the store anyway.
 */
public final class WallpaperRefresher {
    public static WallpaperRefresher instance;
    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WallpaperRefresher(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized WallpaperRefresher get(Context context) {
        if (instance == null) {
            instance = new WallpaperRefresher(context);
        }
        return instance;
    }

    public void refresh() {
        mainHandler.post(() -> {
            HomeActivity home = HomeActivity.activeInstance.get();
            if (home == null) {
                return;
            }
            WallpaperScreen screen = home.launcherView;
            if (screen != null) {
                screen.reloadWallpaper();
            }
        });
    }
}
