/*
 * A frame layout that, after drawing its children, adds diagnostic rows about the home canvas to a
 * shared rules text when the host activity has diagnostics turned on. It does not draw anything
 * itself. It skips repeat reports until the activity's layout revision or the view's size changes.
 */
package app.ui;

import android.graphics.Canvas;
import android.widget.FrameLayout;

import home.quiet.tv.HomeActivity;

public final class CanvasDiagnosticView extends FrameLayout {
    public final HomeActivity activity;
    public int lastRevision = -1;
    public int lastWidth;
    public int lastHeight;

    public CanvasDiagnosticView(HomeActivity activity, HomeActivity context) {
        super(context);
        this.activity = activity;
    }

    /** Records the home canvas size and acceleration once per revision or size change. */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!activity.diagnosticsEnabled) return;
        // The -1 starting revision makes the first enabled draw report unless layoutRevision is
        // also -1.
        if (lastRevision == activity.layoutRevision && lastWidth == getWidth() && lastHeight == getHeight()) return;
        lastRevision = activity.layoutRevision;
        lastWidth = getWidth();
        lastHeight = getHeight();
        HomeActivity host = activity;
        DeviceRules rules = new DeviceRules();
        rules.collect(host, this);
        rules.append("首页 Canvas 尺寸", DeviceRules.formatSize(canvas.getWidth(), canvas.getHeight()));
        rules.append("首页 Canvas 硬件加速", Boolean.toString(canvas.isHardwareAccelerated()));
        // This assignment replaces the static rulesSource, so only the latest report is kept.
        DeviceRules.rulesSource = ((StringBuilder) rules.output).toString();
    }
}
