/*
 * Shows the owner page's scroll tracker with the action label for the stored tag while a pointer
 * enters or moves over the view, and hides the tracker when the pointer leaves.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class CoverHoverListener implements View.OnHoverListener {
    public final QuickControlsPage owner;
    public final String tag;

    public CoverHoverListener(QuickControlsPage owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                || event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            owner.scrollTracker.showFor(view, QuickControlsPage.actionLabel(tag));
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            owner.scrollTracker.hide();
        }
        // Returning false leaves the hover event unconsumed, so the view's own hover handling
        // still runs.
        return false;
    }
}
