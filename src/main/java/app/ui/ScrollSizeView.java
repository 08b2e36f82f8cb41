/*
 * A ScrollView whose height cap and drawing clip depend on a mode fixed at construction. Each mode
 * casts owner to one host type and reads that host's sizes, so owner and mode must match or
 * measuring throws ClassCastException. Every mode measures its children with an AT_MOST height,
 * except mode 4 while the dialog's size is fixed. Drawing clips children to the visible scroll
 * window in modes 0, 3 and 5, and in mode 4 only when the TV layout is active.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ScrollView;

import home.quiet.tv.HomeAppActionsActivity;

public final class ScrollSizeView extends ScrollView {
    public final Object owner;
    /**
     * Selects both the measuring rule and the clipping rule; values other than 0 to 5 fall to the
     * default UpdateDialog cap.
     */
    public final int mode;
    public ScrollSizeView(Object owner, Context context, int mode) {
        super(context);
        this.mode = mode;
        this.owner = owner;
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.mode) {
            case 0:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((DesktopBackupSheet) this.owner).dp(230.4f), MeasureSpec.AT_MOST));
                break;
            case 1:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((OptionSelector) owner).dp(238.08f), MeasureSpec.AT_MOST));
                break;
            case 2:
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // Leaves 64 units of the screen height free, converted to pixels by the activity;
                // it ignores the incoming height spec.
                int maxHeight = screenHeight - ((HomeAppActionsActivity) this.owner).toPixels(64.0f);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                break;
            case 3:
                QuickPanelView host = (QuickPanelView) owner;
                // Never shorter than 32 units; a panel last measured at 500 px with the incoming
                // spec at 400 px is capped at 400 px.
                int sheetHeight = Math.max(host.dp(32.0f), host.lastMeasuredHeight);
                // A size of 0 in the incoming spec counts as no limit, so the panel's own height
                // is used.
                int screenHeight2 = MeasureSpec.getSize(heightMeasureSpec) != 0 ? MeasureSpec.getSize(heightMeasureSpec) : sheetHeight;
                int clamped = Math.min(sheetHeight, screenHeight2);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(clamped, MeasureSpec.AT_MOST));
                break;
            case 4:
                SheetDialog dialog = (SheetDialog) owner;
                int availH;
                if (!dialog.sizeFixed) {
                    HostActivity page = dialog.host;
                    // Subtracts density from the sheet height and floors the result at 48 before
                    // conversion, so a sheet height of 40 still gets 48.
                    float clippedHeight = Math.max(48.0f, dialog.sheetHeight - dialog.density);
                    int maxH = page.toPixels(clippedHeight);
                    // An UNSPECIFIED parent imposes no limit, so only the computed height applies;
                    // otherwise the smaller of the two is used.
                    int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? maxH : Math.min(maxH, MeasureSpec.getSize(heightMeasureSpec));
                    availH = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
                } else {
                    availH = heightMeasureSpec;
                }
                super.onMeasure(widthMeasureSpec, availH);
                break;
            case 5:
                QuickControlsPanel panel = (QuickControlsPanel) this.owner;
                // Same rule as mode 3 without a minimum: an incoming size of 0 means the panel
                // height is the cap.
                int heightSpec2 = (MeasureSpec.getSize(heightMeasureSpec) == 0 ? panel.panelHeight : MeasureSpec.getSize(heightMeasureSpec));
                int target = Math.min(panel.panelHeight, heightSpec2);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(target, MeasureSpec.AT_MOST));
                break;
            default:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((UpdateDialog) this.owner).dp(224.0f), MeasureSpec.AT_MOST));
                break;
        }
    }
    @Override
    public void dispatchDraw(Canvas canvas) {
        switch (this.mode) {
            case 0:
            case 3: {
                // The save and restoreToCount pair keeps the clip from leaking into later drawing
                // on the same canvas.
                int saved = canvas.save();
                int left = getScrollX();
                int top = getScrollY();
                int right = getScrollX() + getWidth();
                int bottom = getScrollY() + getHeight();
                canvas.clipRect(left, top, right, bottom);
                super.dispatchDraw(canvas);
                canvas.restoreToCount(saved);
                break;
            }
            case 4: {
                SheetDialog dialog = (SheetDialog) this.owner;
                if (!dialog.host.isTvLayout()) {
                    super.dispatchDraw(canvas);
                } else {
                    int saved = canvas.save();
                    int left = getScrollX();
                    int top = getScrollY();
                    int right = getScrollX() + getWidth();
                    int bottom = getScrollY() + getHeight();
                    canvas.clipRect(left, top, right, bottom);
                    super.dispatchDraw(canvas);
                    canvas.restoreToCount(saved);
                }
                break;
            }
            case 5: {
                int saved = canvas.save();
                int left = getScrollX();
                int top = getScrollY();
                int right = getScrollX() + getWidth();
                int bottom = getScrollY() + getHeight();
                canvas.clipRect(left, top, right, bottom);
                super.dispatchDraw(canvas);
                canvas.restoreToCount(saved);
                break;
            }
            default: super.dispatchDraw(canvas);
        }
    }
}
