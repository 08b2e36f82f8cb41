package app.ui;

import android.content.ComponentName;
import android.graphics.Bitmap;

/**
 * One tile of the home screen (dock or drawer), built by the catalog load (BackgroundTask kind 2)
 * and applied by CatalogApplyTask: its id (the package name, or a "quiet:" entry such as
 * quiet:watch-tv or the quiet:add-dock placeholder), its label, its cover or icon bitmap and the
 * key that bitmap was built for, and its accent colour.
 */
public final class AppItem {
    public String id = "";
    public String label = "";
    /** Two-letter stand-in drawn when the tile has no bitmap. */
    public String monogram = "";
    public Bitmap icon;
    /** Component, update time and cover name the bitmap was built for. */
    public String cacheKey = "";
    public ComponentName component;
    public boolean coverReady;
    /** Accent colour taken from the icon (ARGB). */
    public int color;
    /** Pinned tiles stay on the dock while apps move. */
    public boolean pinned;
}
