/*
 * Builds a composite key from the inputs that shape the home screen: wallpaper cache keys, dock
 * and ordering preferences, child-mode and cover revisions, a timestamp, and display metrics with
 * the battery flag. Callers compare keys to decide whether a cached home state still matches.
 * isSameSnapshot ignores the wallpaper part, while equals also requires it to match.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Objects;

public final class HomeStateKey {
    public final QueryKey snapshot;
    public final String homeKey;
    public final String displayKey;
    public final String extra;

    public HomeStateKey(QueryKey snapshot, String homeKey, String displayKey, String extra) {
        this.snapshot = snapshot;
        this.homeKey = homeKey;
        this.displayKey = displayKey;
        this.extra = extra;
    }

    public static HomeStateKey create(Context context, boolean showsBattery, long nowMillis) {
        QuizSettingsStore settings = new QuizSettingsStore(context, 0);
        WallpaperStore store = WallpaperStore.getInstance(context);
        WallpaperCatalog catalog = store.copyCatalog();
        // Joins, with colons, the cache keys of the current wallpaper, the static one kept before
        // video, and the last local daily one.
        String home = store.getCacheKey(catalog.current) + ":"
                + store.getCacheKey(catalog.staticBeforeVideo) + ":"
                + store.getCacheKey(catalog.dailyLastLocal);
        QueryKey snapshot = new QueryKey(
                new ChildModeStore(context, 2).loadDockPackages(),
                context.getSharedPreferences("home-order", Context.MODE_PRIVATE).getString("packages", ""),
                context.getApplicationContext().getSharedPreferences("child-mode", Context.MODE_PRIVATE).getLong("revision", 0L),
                CoverStore.getInstance(context).getRevision(),
                nowMillis,
                settings.isShowHomeApps(),
                context.getSharedPreferences("dock", Context.MODE_PRIVATE).getString("hidden-apps", "{}")
                        + context.getSharedPreferences("dock", Context.MODE_PRIVATE).getString("app-names", "{}")
                        + context.getSharedPreferences("boot-app", Context.MODE_PRIVATE).getString("watch-hdmi", "") + ":"
                        + settings.getDockStateKey()
        );
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1920x1080 display at 320 dpi with the battery shown gives
        // "1920:1080:320:true".
        String display = metrics.widthPixels + ":" + metrics.heightPixels + ":"
                + metrics.densityDpi + ":" + showsBattery;
        // extra is always empty for keys built by create.
        return new HomeStateKey(snapshot, home, display, "");
    }

    public boolean isSameSnapshot(HomeStateKey other) {
        return snapshot.equals(other.snapshot)
                && displayKey.equals(other.displayKey)
                && extra.equals(other.extra);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof HomeStateKey)) return false;
        HomeStateKey other = (HomeStateKey) object;
        return isSameSnapshot(other) && homeKey.equals(other.homeKey)
                && displayKey.equals(other.displayKey);
    }

    @Override
    public int hashCode() {
        // The hash covers the same four fields that equals compares, so equal keys hash alike.
        return Objects.hash(snapshot, homeKey, displayKey, extra);
    }
}
