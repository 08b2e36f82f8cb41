/*
 * Keeps registries in step with a view's window attachment. With kind 0, the ViewBundle goes to
 * the tail of the Toaster queue on attach and leaves the queue on detach. With any other kind, the
 * BlurredBackgroundDrawable is added to or removed from the HostActivity's backdropDrawables. The
 * owner and item types must match the kind, or the casts throw ClassCastException.
 */
package app.ui;

import android.view.View;

/**
 * With kind 0, owner is an Toaster and item a ViewBundle. Otherwise owner is a
 * BlurredBackgroundDrawable and item a HostActivity.
 */
public final class AttachStateListener2 implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object owner;
    public final Object item;

    public AttachStateListener2(Object owner2, Object item2, int kind) {
        this.kind = kind;
        this.owner = owner2;
        this.item = item2;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        switch (kind) {
            case 0:
                Toaster feedbackView = (Toaster) owner;
                // reset runs first. Remove-then-add keeps at most one copy of the bundle in the
                // queue and puts it at the end.
                feedbackView.reset();
                ViewBundle bundle = (ViewBundle) item;
                feedbackView.queue.remove(bundle);
                feedbackView.queue.add(bundle);
                break;
            default: {
                HostActivity managementPageActivity = (HostActivity) item;
                BlurredBackgroundDrawable backdrop = (BlurredBackgroundDrawable) owner;
                managementPageActivity.backdropDrawables.add(backdrop);
                break;
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        switch (kind) {
            case 0:
                Toaster feedbackView = (Toaster) owner;
                ViewBundle bundle = (ViewBundle) item;
                feedbackView.queue.remove(bundle);
                // Resets only when the detached bundle is the current anchor, so detaching any
                // other bundle leaves the toaster's state alone.
                if (feedbackView.anchor == bundle) {
                    feedbackView.reset();
                }
                break;
            default: {
                HostActivity managementPageActivity = (HostActivity) item;
                BlurredBackgroundDrawable backdrop = (BlurredBackgroundDrawable) owner;
                managementPageActivity.backdropDrawables.remove(backdrop);
                break;
            }
        }
    }
}
