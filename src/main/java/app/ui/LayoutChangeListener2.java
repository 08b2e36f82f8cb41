/*
 * Reacts to a view's layout change with one of six actions chosen by kind, casting target to the
 * type that action needs, so kind and target must be paired when the listener is built. Kinds 0,
 * 2, 3 and the default delegate to a panel, an activity or a wallpaper. Kind 1 copies the view's
 * new top into a frame's top margin, and kind 4 pads the view around a drawable.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;

/** Layout-change listener whose action on the target depends on kind. */
public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        switch (this.kind) {
            case 0 -> {
                var panel = (ChildModePanel) this.target;
                panel.resizeDetailRows();
            }
            case 1 -> {
                var frame = (FrameLayout) this.target;
                var params = (FrameLayout.LayoutParams) frame.getLayoutParams();
                // Layout params are written only when the margin differs, which avoids a needless
                // relayout when it already matches.
                if (params.topMargin != top) {
                    params.topMargin = top;
                    frame.setLayoutParams(params);
                }
            }
            case 2 -> ((HomeActivity) this.target).updateScrollState();
            case 3 -> ((AppManagementActivity) this.target).rootFrame.invalidate();
            case 4 -> {
                // center the drawable inside the view through padding
                var drawable = (Drawable) this.target;
                var bounds = drawable.getBounds();
                // Example: a 100×60 view and a 40×20 drawable give 60 and 40, so the padding is 30
                // left and right and 20 top and bottom; an odd difference loses one pixel to
                // integer division.
                var horizontal = right - left - bounds.width();
                var vertical = bottom - top - bounds.height();
                v.setPadding(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2);
            }
            default -> {
                var wallpaper = (VideoWallpaper) this.target;
                wallpaper.applyLayout();
            }
        }
    }
}
