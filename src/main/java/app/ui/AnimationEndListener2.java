/*
 * Runs when an animation ends and acts on one of two target types, chosen by kind. Kind 0 finishes
 * a flip-clock transition on a FlipClockView, and any other kind dismisses a FadeOutOnDetach
 * target.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;

public final class AnimationEndListener2 extends AnimatorListenerAdapter {
  public final int kind;
  public final Object target;

  public AnimationEndListener2(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    switch (kind) {
      case 0: {
        FlipClockView flipClock = (FlipClockView) target;
        // A stale animator that ends after a newer one replaced it must not reset the clock, so
        // only the animator the view still holds is finished.
        if (flipClock.animator != animation) {
          break;
        }
        flipClock.animator = null;
        flipClock.flipProgress = 1f;
        flipClock.previousText = flipClock.currentText;
        Rect bounds = flipClock.boundsRect;
        // An empty bounds rect gives no dirty region, so the whole view is redrawn.
        if (bounds.isEmpty()) {
          flipClock.invalidate();
        } else {
          flipClock.invalidate(bounds);
        }
        // The owner is only run while the clock is running, shown and focused.
        if (flipClock.clockOwner != null && flipClock.running && flipClock.isShown()
            && flipClock.hasWindowFocus()) {
          flipClock.clockOwner.run();
        }
        break;
      }
      default:
        ((FadeOutOnDetach) target).dismiss();
        break;
    }
  }
}
