/*
 * Per-item layout state: a container with its listener, a bounds rectangle created once per item,
 * an active index starting at -1 and a selected flag.
 */
package app.ui;

import android.graphics.RectF;
import android.widget.LinearLayout;

public final class LayoutItem {
    public final LinearLayout container;
    public final Callback listener;
    public final RectF bounds;
    public int activeIndex;
    public boolean selected;

    public LayoutItem(LinearLayout container, Callback listener) {
        this.bounds = new RectF();
        this.activeIndex = -1;
        this.container = container;
        this.listener = listener;
    }
}
