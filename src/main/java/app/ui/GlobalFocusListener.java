/*
 * One focus listener with two roles, chosen by kind, with target cast to match. Kind 0 records the
 * String tag of any newly focused view inside an AppsPanel's rootLayout. Every other kind calls
 * applyValue(false) on an OptionSelector when focus moves from inside it to outside it. Each check
 * walks up the ancestors through getParent while the parent is a View.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class GlobalFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int kind;
    public final Object target;

    public GlobalFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * 0     - AppsPanel: track the last focused tagged view inside the panel
     * other - OptionSelector: apply when focus leaves the selector
     */
    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        switch (kind) {
            case 0:
                AppsPanel appsPanel = (AppsPanel) target;
                // Losing focus entirely leaves the last recorded tag unchanged.
                if (newFocus == null) return;
                for (View view = newFocus; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                    if (view == appsPanel.rootLayout) {
                        // A focused view inside the panel without a String tag also leaves
                        // focusTag as it was.
                        if (newFocus.getTag() instanceof String) {
                            appsPanel.focusTag = (String) newFocus.getTag();
                        }
                        return;
                    }
                }
                break;
            default:
                OptionSelector optionSelector = (OptionSelector) target;
                // act only when focus leaves the whole selector, not just a button
                for (View view = oldFocus; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                    if (view == optionSelector) {
                        // Moving between buttons inside the same selector returns here without
                        // applying. A null newFocus counts as leaving.
                        for (View view2 = newFocus; view2 != null; view2 = view2.getParent() instanceof View ? (View) view2.getParent() : null) {
                            if (view2 == optionSelector) return;
                        }
                        optionSelector.applyValue(false);
                        return;
                    }
                }
                break;
        }

    }

}
