/*
 * Applies a finished cover bitmap to a WallpaperScreen in one of two modes, chosen by which
 * constructor built the task. Mode 0 sets only the blur source and cover cache, and only while the
 * screen's generation still matches and the screen and its activity are alive. Mode 1 also swaps
 * the visible cover, records the current key, refreshes the picker and the matching tile, and
 * recycles both bitmaps when its transition id is stale.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class BitmapApplyTask implements Runnable {
    public final int mode;
    public final WallpaperScreen owner;
    public final int requestId;
    public final Bitmap bitmap;
    public final String cacheKey;
    public final Bitmap secondaryBitmap;

    /**
     * Mode 0: bitmap is the blur source and cover is the cover image, so cacheCover below still
     * receives (key, cover, source).
     */
    public BitmapApplyTask(WallpaperScreen owner, int requestId, Bitmap bitmap, String cacheKey, Bitmap cover) {
        this.mode = 0;
        this.owner = owner;
        this.requestId = requestId;
        this.bitmap = bitmap;
        this.cacheKey = cacheKey;
        this.secondaryBitmap = cover;
    }

    /**
     * Mode 1: the String comes last here and third in the mode 0 constructor, so argument position
     * alone picks the mode.
     */
    public BitmapApplyTask(WallpaperScreen owner, int requestId, Bitmap cover, Bitmap source, String imageName) {
        this.mode = 1;
        this.owner = owner;
        this.requestId = requestId;
        this.bitmap = cover;
        this.secondaryBitmap = source;
        this.cacheKey = imageName;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                if (requestId == owner.generation
                        && !owner.released
                        && !QuietTvUtils.isActivityDestroyed(owner.activity)) {
                    // The blurred source is kept only while glass is enabled.
                    owner.coverSource = owner.appState.isGlassEnabled() ? bitmap : null;
                    // coverSource is assigned first so the renderer and the redraw see the new
                    // source.
                    owner.blurRenderer.onSourceChanged();
                    owner.requestRedraw();
                    owner.cacheCover(cacheKey, secondaryBitmap, bitmap);
                }
                break;
            }
            // Taken for any mode other than 0; the constructors only ever set 0 or 1.
            default: {
                WallpaperStore library = owner.settings;
                if (requestId == owner.transitionId && !owner.released) {
                    owner.coverView.setImageBitmap(bitmap);
                    owner.coverSource = owner.appState.isGlassEnabled() ? secondaryBitmap : null;
                    owner.currentKey = cacheKey;
                    owner.blurRenderer.onSourceChanged();
                    owner.requestRedraw();
                    owner.updatePickerUi();
                    owner.cacheCover(cacheKey, bitmap, secondaryBitmap);
                    owner.snapshotCache.put(library.getCacheKey(cacheKey), bitmap);
                    View view = (View) owner.tileViews.get(cacheKey);
                    // A missing tile (null) or one that is not a FrameLayout is left as is; the
                    // first child is cast to ImageView.
                    if (view instanceof FrameLayout) {
                        ((ImageView) ((FrameLayout) view).getChildAt(0)).setImageBitmap(bitmap);
                    }
                } else {
                    // Stale result: release both bitmaps.
                    bitmap.recycle();
                    if (secondaryBitmap != null) {
                        secondaryBitmap.recycle();
                    }
                }
                break;
            }
        }
    }
}
