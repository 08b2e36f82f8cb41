/*
 * Applies a wallpaper bitmap and its preview, decoded elsewhere, to a WallpaperScreen. The
 * screen's generation counter, released flag and activity state decide whether the result is still
 * wanted, and a stale result is dropped with a gated diagnostic. Otherwise it cancels scheduled
 * blur work, hides the ambient view and shows the shade. It then either starts a cross-fade on the
 * incoming view or sets the cover view at once. Both paths cache the cover and finish through
 * runTransition(onDone).
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;

// Shows a loaded wallpaper if its request is still the current one, cross-fading when asked to.
public final class WallpaperApplyTask3 implements Runnable {
  public final WallpaperScreen owner;

  public final int generation;

  public final boolean animate;

  public final Bitmap bitmap;

  public final Bitmap previewBitmap;

  public final String imageKey;

  public final String imageSource;

  public final Runnable onDone;

  public WallpaperApplyTask3(WallpaperScreen owner, int generation, boolean animate, Bitmap bitmap, Bitmap previewBitmap, String imageKey, String imageSource, Runnable onDone) {
    this.owner = owner;
    this.generation = generation;
    this.animate = animate;
    this.bitmap = bitmap;
    this.previewBitmap = previewBitmap;
    this.imageKey = imageKey;
    this.imageSource = imageSource;
    this.onDone = onDone;
  }

  @Override
  public final void run() {
    WallpaperScreen screen = owner;
    int generation = this.generation;
    boolean animate = this.animate;
    Bitmap bitmap = this.bitmap;
    Bitmap previewBitmap = this.previewBitmap;
    String imageKey = this.imageKey;
    String imageSource = this.imageSource;
    Runnable onDone = this.onDone;
        // If the task was made for request 7 but a newer request has moved screen.generation to 8,
        // the result is discarded; onDone is not run on this path.
        if (generation != screen.generation || screen.released || QuietTvUtils.isActivityDestroyed(screen.activity)) {
          // Logging goes through tryAcquireProbe with a 1000 ms argument; the reason is
          // "destroyed" when the screen was released and the generation-or-activity reason
          // otherwise.
          if (ProbeDiagnostics.tryAcquireProbe("wallpaper.image_discard", 1000L)) ProbeDiagnostics.log("wallpaper.image.discard",
              new StringBuilder().append("request=").append(generation).append(" stage=before_submit reason=")
                  .append(screen.released ? "destroyed" : "generation_or_activity_changed").toString());
          return;
        }
        screen.blurRenderer.cancelScheduled();
        screen.ambientView.setVisibility(View.INVISIBLE);
        screen.shadeView.setVisibility(View.VISIBLE);
        // A cross-fade happens only when animation is requested, a non-default image is already
        // shown, and there is temporary media, an open picker or a non-zero reveal delay.
        if (animate && screen.currentKey != null && !"default".equals(screen.currentKey)
                && (screen.temporaryMedia != null || screen.picker != null || screen.revealDelay != 0)) {
          screen.incomingView.setImageBitmap(bitmap);
          screen.frameSnapshot = screen.appState.isGlassEnabled() ? previewBitmap : null;
          screen.incomingView.setAlpha(0f);
          screen.fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
          // The fade takes revealDelay when there is neither temporary media nor a picker, and 450
          // ms otherwise; for example, with an open picker it is 450 even if revealDelay is 300.
          screen.fadeAnimator.setDuration(screen.temporaryMedia == null && screen.picker == null
                  ? screen.revealDelay : 450);
          screen.fadeAnimator.addUpdateListener(
              new CrossfadeUpdateListener(screen, previewBitmap, bitmap, imageKey, imageSource));
          screen.fadeAnimator.start();
          screen.cacheCover(imageKey, bitmap, previewBitmap);
          screen.runTransition(onDone);
          return;
        }
        screen.coverView.setImageBitmap(bitmap);
        // The preview is kept as the cover source only when glass is enabled, and clearing
        // frameSnapshot drops any snapshot left by an earlier cross-fade.
        screen.coverSource = screen.appState.isGlassEnabled() ? previewBitmap : null;
        screen.frameSnapshot = null;
        screen.currentKey = imageKey;
        screen.currentRevision = imageSource;
        screen.resetState();
        // The key and source are recorded before resetState, rotation and redraw, so those steps
        // see the new image.
        screen.maybeRotate(animate);
        screen.requestRedraw();
        screen.cacheCover(imageKey, bitmap, previewBitmap);
        screen.runTransition(onDone);
  }
}
