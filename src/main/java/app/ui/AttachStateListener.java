/*
 * Reacts to a view entering or leaving its window by choosing a target from kind. Kind 0 casts the
 * target to a Toaster and drops all its toasts on detach. Any other kind casts it to a
 * BlurredBackgroundDrawable, tears down its pending redraw and bitmap on detach, and restarts
 * drawing on attach.
 */
package app.ui;

import android.view.View;

/**
 * Kind 0 targets Toaster. Every other kind targets BlurredBackgroundDrawable.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public AttachStateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (kind) {
            case 0: {
                Toaster self = (Toaster) target;
                self.cancelAll();
                self.queue.clear();
                return;
            }
            default: {
                BlurredBackgroundDrawable self = (BlurredBackgroundDrawable) target;
                // The pre-draw listener is removed only if one was scheduled and the observer is
                // still alive, because calling a dead ViewTreeObserver throws.
                if (self.scheduled && view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnPreDrawListener(self.preDrawListener);
                }
                self.scheduled = false;
                self.dirty = false;
                self.clearBitmap();
                return;
            }
        }
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0:
                break;
            default: {
                BlurredBackgroundDrawable self = (BlurredBackgroundDrawable) target;
                // Attaching alone schedules nothing; a draw is requested only when pendingRefresh
                // is already set.
                if (self.pendingRefresh) self.scheduleDraw();
                break;
            }
        }
    }
}
