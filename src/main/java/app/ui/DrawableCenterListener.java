/*
 * On every layout change, recomputes equal left and right padding for the label so that its text
 * and compound drawable sit centered within the view's width. The padding never drops below 6
 * scaled units.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

// centers the label text and its drawable by adjusting horizontal padding
public final class DrawableCenterListener implements View.OnLayoutChangeListener {
    public final BatchModePanel context;
    public final Drawable icon;
    public final AlphaFadeView label;

    public DrawableCenterListener(BatchModePanel ctx, Drawable icon, AlphaFadeView label) {
        this.context = ctx;
        this.icon = icon;
        this.label = label;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b,
                               int ol, int ot, int or, int ob) {
        int minPad = context.activity.toPixels(6.0f);
        // Free space is the view's new width minus the icon's bounds width.
        int freeHoriz = (r - l) - icon.getBounds().width();
        float textW = label.getPaint().measureText(label.getText().toString());
        // Example: width 200, icon 24, drawable padding 8, text 100 gives (176 - 8 - 100) / 2 =
        // 34. A narrow view that yields less than minPad uses minPad instead.
        int pad = Math.max(minPad, Math.round(
                (freeHoriz - label.getCompoundDrawablePadding() - textW) / 2f));
        // Only the left side is compared because both sides are always set to the same value.
        // Skipping an unchanged value avoids calling setPadding on every layout.
        if (label.getPaddingLeft() != pad)
            label.setPadding(pad, 0, pad, 0);
    }

}
