/*
 * Drives each frame of a cover crossfade on a WallpaperScreen. The animated value sets the
 * incoming view's opacity, and on the final frame the target bitmap is committed to the cover view
 * and the incoming view is cleared. All state is read and written directly on the screen's fields,
 * and resetState runs after every frame.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class CrossfadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final WallpaperScreen fragment;
    public final Bitmap fromBitmap;
    public final Bitmap toBitmap;
    public final String fromLabel;
    public final String toLabel;

    public CrossfadeUpdateListener(
            WallpaperScreen fragment, Bitmap from, Bitmap to, String fromLabel, String toLabel) {
        this.fragment = fragment;
        this.fromBitmap = from;
        this.toBitmap = to;
        this.fromLabel = fromLabel;
        this.toLabel = toLabel;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        WallpaperScreen f = fragment;
        ImageView iv = f.incomingView;
        Bitmap from = fromBitmap;
        Bitmap to = toBitmap;
        String key = fromLabel;
        String rev = toLabel;
        // The animator must supply Float values, or this cast throws. Only an exact 1f marks
        // completion, so an animation that stops short of 1 never commits.
        float alpha = ((Float) anim.getAnimatedValue()).floatValue();
        boolean keepImmersiveImage = false;
        // Must be evaluated before coverSource is reassigned below.
        if (alpha == 1f && f.coverSource != from) keepImmersiveImage = true;
        iv.setAlpha(alpha);
        if (alpha == 1f) {
            f.coverView.setImageBitmap(to);
            // The previous bitmap is kept as the cover source only while glass is enabled;
            // otherwise the reference is dropped to null.
            f.coverSource = f.appState.isGlassEnabled() ? from : null;
            f.restoredPoster = null;
            iv.setImageDrawable(null);
            // Emptying and hiding the incoming view leaves it ready for the next crossfade.
            iv.setAlpha(0f);
            f.currentKey = key;
            f.currentRevision = rev;
        }
        f.resetState();
        // A redraw is requested only when the cover source had differed from the starting bitmap
        // at completion.
        if (keepImmersiveImage) f.requestRedraw();
    }
}
