/*
 * A LinearLayout whose measuring or drawing depends on a mode fixed at construction, and the type
 * of the state object depends on that mode. Mode 0 caps the height of a prompt panel. Mode 1 gives
 * a preview frame and its status view a 16:9 width taken from the height the other children leave.
 * Mode 2 bounds a sheet's height and width, and mode 3 clips drawing to a Path. Any other mode
 * measures and draws as a plain LinearLayout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

public final class AdaptiveLinearLayout extends LinearLayout {
    public final int mode;
    /**
     * The state is cast by mode: PromptDialog for 0, DesktopSettings for 1, SheetDialog for 2 and
     * Path for 3. A state of the wrong type throws ClassCastException when the view is measured or
     * drawn.
     */
    public final Object state;

    public AdaptiveLinearLayout(HostActivity activity) {
        super(activity);
        this.mode = 3;
        this.state = new Path();
    }

    public AdaptiveLinearLayout(PromptDialog dialog, Context context) {
        super(context);
        this.mode = 0;
        this.state = dialog;
        setOrientation(VERTICAL);
    }

    /**
     * The caller must pair the mode with a state of the matching type.
     */
    public AdaptiveLinearLayout(Object state, Context context, int mode) {
        super(context);

        this.mode = mode;
        this.state = state;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidthSpec = widthMeasureSpec;
        int measuredHeightSpec = heightMeasureSpec;

        switch (this.mode) {
            case 0:
                PromptDialog dialog = (PromptDialog) this.state;
                // A positive value turns the cap on; otherwise both specs pass through unchanged.
                float viewportHeightDp = dialog.width;

                if (viewportHeightDp > 0.0F) {
                    int displayHeightPx = ((HostActivity) dialog.host.activity).getResources().getDisplayMetrics().heightPixels;
                    int maxAvailableHeight = dialog.host.toPixels(48.0F);
                    // Example: a 1080 px screen with toPixels(48) = 96 leaves 984 px, so a desired
                    // height of 600 px wins the min below.
                    int availablePanelHeight = displayHeightPx - maxAvailableHeight;
                    int desiredPanelHeight = dialog.host.toPixels(viewportHeightDp);
                    int maxContentHeight = Math.min(availablePanelHeight, desiredPanelHeight);
                    int currentHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);

                    // Mode 0 is UNSPECIFIED, which carries no usable size, so the parent's limit
                    // applies only for EXACTLY or AT_MOST.
                    if (currentHeightMode != 0) {
                        maxContentHeight = Math.min(maxContentHeight, View.MeasureSpec.getSize(heightMeasureSpec));
                    }

                    measuredWidthSpec = widthMeasureSpec;
                    // AT_MOST lets shorter content stay short, and max(0, …) keeps the size
                    // non-negative.
                    measuredHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, maxContentHeight), View.MeasureSpec.AT_MOST);
                }

                super.onMeasure(measuredWidthSpec, measuredHeightSpec);
                return;

            case 1:
                // This first pass gives every child a measured height before the preview is sized.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                DesktopSettings controller = (DesktopSettings) this.state;
                View previewFrame = controller.previewFrame;
                View previewStatus = controller.previewStatus;

                if (previewFrame == null || previewStatus == null) {
                    return;
                }

                int verticalChrome = this.getPaddingTop();
                int occupiedHeight = verticalChrome + this.getPaddingBottom();

                for (int index = 0; index < this.getChildCount(); index++) {
                    View child = this.getChildAt(index);

                    // The preview frame is skipped because its size is the unknown, and GONE
                    // children take no space.
                    if (child != previewFrame && child.getVisibility() != View.GONE) {
                        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                        occupiedHeight += child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                    }
                }

                int availableHeight = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - occupiedHeight);

                int horizontalChrome = this.getPaddingLeft() + this.getPaddingRight();
                int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalChrome;

                // Example: a 1080 px height, no padding and 180 px used by the other children
                // leave 900 px. That gives round(900 × 16 / 9) = 1600 px, which is then capped by
                // the inner width.
                int computedWidth = Math.round(availableHeight * 16.0F / 9.0F);
                int previewWidth = Math.min(availableWidth, computedWidth);

                // The layout params are changed in place, and only the second super.onMeasure
                // below applies them.
                previewFrame.getLayoutParams().width = previewWidth;
                previewStatus.getLayoutParams().width = previewWidth;

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            case 2:
                SheetDialog holder = (SheetDialog) this.state;
                // Integer.MIN_VALUE equals MeasureSpec.AT_MOST, so every spec built with it is an
                // upper bound.
                int heightModeCap = Integer.MIN_VALUE;

                if (holder.offsetY > 0.0F) {
                    HostActivity pageActivity = holder.host;
                    int displayHeight = this.getResources().getDisplayMetrics().heightPixels - pageActivity.toPixels(48.0F);
                    int sheetHeight = displayHeight;
                    displayHeight = pageActivity.toPixels(holder.offsetY);
                    int availableHeightLimit = Math.min(displayHeight, sheetHeight);

                    if (MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                        availableHeightLimit = Math.min(availableHeightLimit, MeasureSpec.getSize(heightMeasureSpec));
                    }

                    measuredHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, availableHeightLimit), heightModeCap);
                }

                // Width is resolved only when needsMeasure is set, or when wideLayout is set and
                // the width is WRAP_CONTENT. Otherwise the parent's width spec passes through.
                if (holder.needsMeasure || holder.wideLayout && this.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
                    HostActivity HostActivity = holder.host;

                    float baseWidthValue = holder.needsMeasure ? holder.anchorY : 448.0F;
                    int baseWidthPx = HostActivity.toPixels(baseWidthValue);

                    if (holder.needsMeasure) {
                        baseWidthPx = Math.min(baseWidthPx, this.getResources().getDisplayMetrics().widthPixels - HostActivity.toPixels(48.0F));
                    }

                    if (MeasureSpec.getMode(widthMeasureSpec) != 0) {
                        baseWidthPx = Math.min(baseWidthPx, MeasureSpec.getSize(widthMeasureSpec));
                    }

                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(baseWidthPx, heightModeCap), measuredHeightSpec);

                    int contentWidth = this.getMeasuredWidth();
                    View scrollView = holder.scrollView;

                    // Tall content, with the scroll view at least toPixels(sheetHeight) high,
                    // widens the sheet to the full base width.
                    if (!holder.needsMeasure && scrollView != null && scrollView.getMeasuredHeight() >= HostActivity.toPixels(holder.sheetHeight)) {
                        contentWidth = baseWidthPx;
                    }

                    // The lower bound is toPixels(anchorX), or toPixels(320) without needsMeasure,
                    // and it never exceeds the base. Example: a base of 896, a minimum of 640 and
                    // content of 500 px give an exact width of 640 px.
                    int cappedContentWidth = Math.min(HostActivity.toPixels(holder.needsMeasure ? holder.anchorX : 320.0F), baseWidthPx);
                    int responsiveWidth = Math.max(cappedContentWidth, contentWidth);
                    measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(responsiveWidth, View.MeasureSpec.EXACTLY);
                }

                super.onMeasure(measuredWidthSpec, measuredHeightSpec);
                return;

            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override public void draw(Canvas canvas) {
        if (this.mode != 3) {
            super.draw(canvas);

            return;
        }

        // The result is used as a save count. A nonzero count is restored after the children draw,
        // and zero means there is nothing to undo.
        int clipState = RoundedShapes.clipToBackground(canvas, this, (Path) this.state);
        super.draw(canvas);

        if (clipState != 0) {
            canvas.restoreToCount(clipState);
        }
    }
}
