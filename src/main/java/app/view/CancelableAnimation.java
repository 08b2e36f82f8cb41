package app.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs an action from a view's tree observer until cancelled. create() runs it once, at the next
 * pre-draw after the pending layout (so moved views can be animated from their old place);
 * observe() runs it after every global layout. cancel() removes the listener; a one-shot action
 * that already ran is not repeated.
 */
public final class CancelableAnimation
        implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener,
        View.OnAttachStateChangeListener {
    public final View view;
    public final Runnable action;
    public final boolean repeating;
    public ViewTreeObserver observer;
    public boolean cancelled;

    private CancelableAnimation(View view, Runnable action, boolean repeating) {
        this.view = view;
        this.action = action;
        this.repeating = repeating;
    }

    public static CancelableAnimation create(View view, Runnable action) {
        CancelableAnimation animation = new CancelableAnimation(view, action, false);
        animation.observer = view.getViewTreeObserver();
        animation.observer.addOnPreDrawListener(animation);
        view.addOnAttachStateChangeListener(animation);
        return animation;
    }

    public static CancelableAnimation observe(View view, Runnable action) {
        CancelableAnimation animation = new CancelableAnimation(view, action, true);
        animation.observer = view.getViewTreeObserver();
        animation.observer.addOnGlobalLayoutListener(animation);
        view.addOnAttachStateChangeListener(animation);
        return animation;
    }

    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        // The observer taken at registration may have been replaced when the view was attached.
        ViewTreeObserver current = observer.isAlive() ? observer : view.getViewTreeObserver();
        if (repeating) current.removeOnGlobalLayoutListener(this);
        else current.removeOnPreDrawListener(this);
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        cancel();
        action.run();
        return true;
    }

    @Override
    public void onGlobalLayout() {
        if (!cancelled) action.run();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Attaching gives the view a new observer; the listener moves with it.
        if (cancelled) return;
        if (observer.isAlive()) {
            if (repeating) observer.removeOnGlobalLayoutListener(this);
            else observer.removeOnPreDrawListener(this);
        } else {
            // A dead observer has already merged its listeners into the new one.
            observer = v.getViewTreeObserver();
            return;
        }
        observer = v.getViewTreeObserver();
        if (repeating) observer.addOnGlobalLayoutListener(this);
        else observer.addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // A one-shot animation has nothing left to do once the view leaves the window.
        if (!repeating) cancel();
    }
}
