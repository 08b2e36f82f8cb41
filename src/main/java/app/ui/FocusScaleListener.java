/*
 * Focus listener for QuickControlsPage items. It records the focused item's key as the page's
 * default focus and hides the page's scroll hint bubble; action 0 also animates a small scale-up
 * on focus.
 */
package app.ui;

import android.view.View;

import app.ui.TagKeys;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final int action;
    public final QuickControlsPage page;
    public final String key;

    public FocusScaleListener(QuickControlsPage quickControlsPage, String str, int i) {
        this.action = i;
        this.page = quickControlsPage;
        this.key = str;
    }

    public final void onFocusChange(View view, boolean z) {
        switch (this.action) {
            case 0:
                QuickControlsPage quickControlsPage = this.page;
                view.animate().cancel();
                // Focused items grow to 1.02 over 160 ms. When system animators are off, the scale
                // stays at 1.0 with zero duration, so nothing moves.
                float f = (!z || !ViewHelper.areAnimatorsEnabled()) ? 1.0f : 1.02f;
                view.animate().scaleX(f).scaleY(f).setDuration(!ViewHelper.areAnimatorsEnabled() ? 0 : 160).start();
                if (z) {
                    // Action 0 stores keys with a "library-" prefix, so key "x" is saved as
                    // "library-x".
                    quickControlsPage.defaultFocus = TagKeys.concat("library-", this.key);
                }
                quickControlsPage.scrollTracker.hide();
                return;
            default:
                QuickControlsPage quickControlsPage2 = this.page;
                if (z) {
                    quickControlsPage2.defaultFocus = this.key;
                }
                HintBubble hintBubble2 = quickControlsPage2.scrollTracker;
                if (hintBubble2 != null) {
                    hintBubble2.hide();
                    return;
                }
                return;
        }
    }
}
