/*
 * Receives the bitmap loaded for a wallpaper poster request and decides whether it is still
 * wanted. If the owning screen is not released and the request url still equals its cache key, a
 * non-null bitmap is copied into the owner's poster cache and passed on. A null bitmap falls back
 * to the owner's scaled poster at the requested size. Stale results are recycled, and the callback
 * then gets null.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapCallback5 implements BitmapCallback2 {
   public final WallpaperScreen owner;
   public final String url;
   public final int height;
    public final BitmapCallback callback;
    public final int width;

   public BitmapCallback5(WallpaperScreen owner, String url, BitmapCallback callback, int width, int height) {
      this.owner = owner;
      this.url = url;
      this.callback = callback;
      this.width = width;
      this.height = height;
   }

   @Override
   public final void onBitmapReady(Bitmap raw) {
      Bitmap result = null;
      if (!this.owner.released && this.url.equals(this.owner.cacheKey())) {
         if (raw != null) {
            try {
               // An immutable ARGB_8888 copy goes into the cache, and the previous cached poster
               // is recycled. If memory runs out, caching is skipped and the original still
               // reaches the callback.
               Bitmap copy = raw.copy(Bitmap.Config.ARGB_8888, false);
               if (copy != null) {
                  if (this.owner.cachedPoster != null) {
                     this.owner.cachedPoster.recycle();
                  }

                  this.owner.cachedPoster = copy;
                  this.owner.cachedPosterKey = this.url;
               }
            } catch (OutOfMemoryError oom) {
            }

            // The callback gets the raw bitmap, not the cached copy.
            this.callback.onBitmapReady(raw);
            return;
         }

         result = this.owner.scaledPoster(this.width, this.height);
      } else if (raw != null) {
         // The request is stale, so the bitmap is recycled here and the callback receives null
         // instead.
         raw.recycle();
      }

       this.callback.onBitmapReady(result);
   }
}
