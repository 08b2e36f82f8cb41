/*
 * On each scroll in the observed view tree, shows the hint bubble again for its current anchor and
 * text; a null anchor means nothing is shown.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    public final HintBubble host;

    public ScrollChangeListener(HintBubble host) {
        this.host = host;
    }

    @Override
    public void onScrollChanged() {
        HintBubble hintBubble = this.host;
        View view = hintBubble.anchor;
        if (view != null) {
            hintBubble.showFor(view, hintBubble.text);
        }
    }
}
