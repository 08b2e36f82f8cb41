/*
 * Helpers for short view animations that fall back to setting the final values at once when
 * isAnimatable() is false. Each helper cancels any running animation before animating or snapping,
 * so an older animation cannot overwrite the new values.
 */
package app.ui;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public abstract class ViewAnimations {
   public static final int MODE_NONE;

   static {
      MODE_NONE = 0;
      new DecelerateInterpolator(2.0F);
   }

   /**
    * Returns true only when animations are on and the view is attached to a
    * window and shown. Otherwise callers snap to the end state.
    */
   public static boolean isAnimatable(View view) {
      boolean animatable;
      if (!QuietTvUtils.animationsDisabled() && view.getWindowToken() != null && view.isShown()) {
         animatable = true;
      } else {
         animatable = false;
      }

      return animatable;
   }

   /**
    * Only translation starts from startY; alpha animates to 1 from its current value. The fallback
    * resetView also clears scale and X translation.
    */
   public static void animateTranslationY(View view, float startY) {
      if (isAnimatable(view)) {
         view.animate().cancel();
         view.setTranslationY(startY);
         view.animate().alpha(1.0F).translationY(0.0F).setDuration(160L).setInterpolator(Easings.STANDARD_EASING).start();
      } else {
         resetView(view);
      }
   }

   /**
    * Also requires window focus. Otherwise the scale is set at once; the cancel comes first so a
    * running animation cannot override it.
    */
   public static void animateScale(View view, float scale, long duration) {
      view.animate().cancel();
      if (isAnimatable(view) && view.hasWindowFocus()) {
         view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setInterpolator(Easings.STANDARD_EASING).start();
      } else {
         view.setScaleX(scale);
         view.setScaleY(scale);
      }

   }

   /**
    * The cancel comes first so that a running animation does not overwrite the values set here.
    */
   public static void resetView(View view) {
      view.animate().cancel();
      view.setAlpha(1.0F);
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
      view.setScaleX(1.0F);
      view.setScaleY(1.0F);
   }

   public static void fadeInScale(AdaptiveLinearLayout layout) {
      // A fully opaque layout is left as is.
      if (layout.getAlpha() >= 1.0F) {
      } else if (!isAnimatable(layout)) {
         resetView(layout);
      } else {
         layout.animate().cancel();
         // Only a fully transparent layout starts from 0.985 scale; a partly faded one animates
         // from its current scale.
         if (layout.getAlpha() == 0.0F) {
            layout.setScaleX(0.985F);
            layout.setScaleY(0.985F);
         }

         layout.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(160L).setInterpolator(Easings.STANDARD_EASING).start();
      }
   }
}
