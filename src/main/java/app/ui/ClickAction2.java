/*
 * Click listener that runs a stored Runnable, with `kind` 0 adding a key report after the action.
 */
package app.ui;

import android.view.View;

public final class ClickAction2 implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    /**
     * `kind` picks the branch in onClick; any value other than 0 runs only the action.
     */
    public ClickAction2(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Runnable action = this.action;
        // Every kind runs its action; the first one also reports the select key afterwards.
        switch (kind) {
            case 0: {
                action.run();
                view.getContext();
                KeyTracker.reportSelectKey();
                return;
            }
            default:
                action.run();
                return;
        }
    }
}
