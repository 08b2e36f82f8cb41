/*
 * An LruCache of bitmaps that counts entry size in kilobytes by default, or in bytes when sizeMode
 * is 1.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
  public final int sizeMode;

  public BitmapLruCache(int maxSize, int sizeMode) {
    super(maxSize);
    this.sizeMode = sizeMode;
  }

  @Override
  public final int sizeOf(Object key, Object value) {
    switch (sizeMode) {
      // maxSize must use the unit of the chosen mode; a 4194304-byte bitmap counts as 4096 here.
      case 0:
        return ((Bitmap) value).getByteCount() / 1024;
      case 1: {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getRowBytes() * bitmap.getHeight();
      }
      default:
        return ((Bitmap) value).getByteCount() / 1024;
    }
  }
}
