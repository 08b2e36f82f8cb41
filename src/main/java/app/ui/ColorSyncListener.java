/*
 * Callback that recolors an icon and its label together: each color received is set on the image
 * view's drawable, cast to VectorIcon, and used as the label's text color. Both switch branches do
 * the same work, so mode does not change the result.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

public final class ColorSyncListener implements Callback {
    public final ImageView iconView;
    public final TextView labelView;
    public final int mode;

    public ColorSyncListener(ImageView iconView, TextView labelView, int mode) {
        this.mode = mode;
        this.iconView = iconView;
        this.labelView = labelView;
    }

    @Override // app.ui.Callback
    public final void onValue(int color) {
        switch (this.mode) {
            case 0:
                ((VectorIcon) this.iconView.getDrawable()).setColor(color);
                this.labelView.setTextColor(color);
                break;
            default:
                ((VectorIcon) this.iconView.getDrawable()).setColor(color);
                this.labelView.setTextColor(color);
                break;
        }
    }
}
