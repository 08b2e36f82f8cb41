package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that halves its measure specs while it is scaled by 2, so that
 * it covers the original area after scaling.
 */
public final class ScaledFrameLayout extends FrameLayout {
    public ScaledFrameLayout(Context context) {
        super(context);
    }

    /**
     * Rounding up keeps an odd size covered: 1921 px becomes 961, which scales back to 1922.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Only scaleX is checked; the height is halved too when scaleX is exactly 2. Each spec's
        // mode is kept.
        if (getScaleX() == 2f) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(
                    (View.MeasureSpec.getSize(widthSpec) + 1) / 2,
                    View.MeasureSpec.getMode(widthSpec));
            heightSpec = View.MeasureSpec.makeMeasureSpec(
                    (View.MeasureSpec.getSize(heightSpec) + 1) / 2,
                    View.MeasureSpec.getMode(heightSpec));
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
