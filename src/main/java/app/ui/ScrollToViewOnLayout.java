/*
 * One-shot layout listener that scrolls a QuickControlsPage so a target view sits just below the
 * top, then requests focus on a key.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public final class ScrollToViewOnLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    public final QuickControlsPage owner;
    public final View first;
    public final String second;

    public ScrollToViewOnLayout(QuickControlsPage page, LinearLayout view, String focusKey) {
        owner = page;
        first = view;
        second = focusKey;
    }

    @Override
    public final void onGlobalLayout() {
        View target = first;
        // Removing itself first makes the listener run only once, even when it returns early.
        target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        QuickControlsPage quickControlsPage = owner;
        if (!quickControlsPage.resumed || target != quickControlsPage.libraryBar) {
            return;
        }
        int margin = quickControlsPage.dp(5.0f);
        // Example: list container top 100 and target top 400, with dp(5.0f) returning 10, give
        // 490, which is also saved in scrollY.
        int targetY = quickControlsPage.scrollY = quickControlsPage.listContainer.getTop() + target.getTop() - margin;
        quickControlsPage.scrollView.scrollTo(0, targetY);
        String focusKey = second;
        quickControlsPage.requestFocus(focusKey, false);
    }
}
