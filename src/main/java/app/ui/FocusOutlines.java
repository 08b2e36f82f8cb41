package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outlines for lifted focus tiles. provider gives a stateful dock tile the pill outline its
 * DockDrawable draws (corner radius half the height), so its elevation casts a matching shadow.
 */
public final class FocusOutlines {
    private FocusOutlines() {}

    public static final ViewOutlineProvider provider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
        }
    };
}
