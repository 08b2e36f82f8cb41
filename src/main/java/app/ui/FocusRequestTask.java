/*
 * Requests focus in touch mode for a view; kind 0 first checks that the view exists, is shown and
 * is enabled, while any other kind requests focus directly.
 */
package app.ui;

import android.view.View;

public final class FocusRequestTask implements Runnable {
    public final int kind;
    public final View view;

    public FocusRequestTask(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
        View view = this.view;
        if (view != null && view.isShown() && view.isEnabled()) {
            view.requestFocusFromTouch();
        }
        break;
        }
        default:
        view.requestFocusFromTouch();
        }
    }
}
