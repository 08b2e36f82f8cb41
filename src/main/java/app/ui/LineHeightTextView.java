/*
 * Text view that, when the parent does not fix its height, sizes itself to whole lines at the
 * owner's scaled line height plus padding.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import home.quiet.tv.ChildQuizActivity;

public final class LineHeightTextView extends TextView {
    public final QuizPanelView owner;
    public final float sizeScale;

    public LineHeightTextView(QuizPanelView owner, ChildQuizActivity activity, float sizeScale) {
        super(activity);
        this.owner = owner;
        this.sizeScale = sizeScale;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Example: three lines at a toPx of 40 with 10 padding top and bottom give 140, then
        // resolveSize fits that to the spec. An empty view still reserves one line.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), View.resolveSize(
                    getPaddingTop() + Math.max(1, getLineCount()) * owner
                            .toPx(sizeScale) + getPaddingBottom(), heightSpec));
        }
    }
}
