/*
 * Installs a loaded backdrop bitmap on a HostActivity and ignores stale loads. A load is stale
 * when the activity is destroyed or finishing, when generation no longer equals loadToken, or when
 * backdropManager reports requestId inactive. A stale bitmap is recycled and never shown. A fresh
 * bitmap replaces backdropBitmap, the old one is recycled, and the view fades in. With no bitmap
 * and clearOnEmpty set, the backdrop is cleared and every blurred drawable is refreshed.
 */
package app.ui;

import android.graphics.Bitmap;

import home.quiet.tv.R;

import java.util.ArrayList;

public final class BitmapUpdateTask implements Runnable {
  public final HostActivity activity;
  public final int generation;
  public final int requestId;
  public final Bitmap bitmap;
  public final String captionText;
  public final boolean clearOnEmpty;
  public BitmapUpdateTask(HostActivity activity, int generation, int requestId,
      Bitmap bitmap, String captionText, boolean clearOnEmpty) {
    this.activity = activity;
    this.generation = generation;
    this.requestId = requestId;
    this.bitmap = bitmap;
    this.captionText = captionText;
    this.clearOnEmpty = clearOnEmpty;
  }

  @Override
  public final void run() {
    final HostActivity activity = this.activity;
    final int generation = this.generation;
    final int requestId = this.requestId;
    final Bitmap loaded = bitmap;
    final String caption = captionText;
    final boolean clear = clearOnEmpty;
    if (activity.destroyed || activity.isFinishing() || activity.isDestroyed()
        || generation != activity.loadToken || !activity.backdropManager.isGenerationActive(requestId)) {
      // This task does not store a stale bitmap anywhere, so it is freed here.
      if (loaded != null) loaded.recycle();
    } else if (loaded != null) {
      final Bitmap previous = activity.backdropBitmap;
      activity.backdropBitmap = loaded;
      activity.backdropKey = caption;
      activity.backdropView.animate().cancel();
      // Alpha is set to 0 before the image is swapped, so the new bitmap fades in from
      // transparent. The previous bitmap is recycled only after the view already holds the new
      // one.
      activity.backdropView.setAlpha(0f);
      activity.backdropView.setImageBitmap(loaded);
      if (previous != null) previous.recycle();
      activity.backdropView.animate()
          .alpha(1f)
          .setDuration(activity.getResources().getInteger(R.integer.backdrop_fade_ms))
          .setListener(new FadeEndListener(activity, caption))
          .start();
    } else if (clear) {
      // Clearing happens only when a key was set, but backdropKey is set to caption either way.
      if (activity.backdropKey != null) {
          activity.backdropView.animate().cancel();
          activity.clearBackdrop();
          final ArrayList<BlurredBackgroundDrawable> backdrops = activity.backdropDrawables;
          // Passing null with true makes each blurred drawable drop its backdrop source.
          for (int i = 0, size = backdrops.size(); i < size; i++) backdrops.get(i).refresh(null, true);
       }
        activity.backdropKey = caption;
    }
  }
}
