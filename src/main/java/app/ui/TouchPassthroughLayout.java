/*
 * Overlay frame that forwards a touch gesture to the clock view's app row when the gesture begins
 * inside the row's visible area. Otherwise the frame handles the gesture itself and consumes
 * whatever its children leave. Once the presenter is dismissed, it declines every touch.
 */
package app.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import home.quiet.tv.HomeActivity;

public final class TouchPassthroughLayout extends FrameLayout {
    public final QuickControlsPresenter host;
    public final HomeClockView touchTarget;
    public boolean targetHit;

    public TouchPassthroughLayout(QuickControlsPresenter presenter, HomeActivity activity, HomeClockView view) {
        super(activity);
        this.host = presenter;
        this.touchTarget = view;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps it from reaching views behind the overlay.
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (host.dismissed) {
            return false;
        }
        int[] sourceLocation = new int[2];
        View target = touchTarget.appRow;
        touchTarget.appRow.getLocationOnScreen(sourceLocation);
        // A gesture that starts inside the target's visible area is forwarded to it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect visibleRect = new Rect();
            // The hit test runs only on ACTION_DOWN; targetHit then routes every later event of
            // that gesture the same way.
            targetHit = target.getGlobalVisibleRect(visibleRect) && visibleRect.contains((int) event.getRawX(), (int) event.getRawY());
        }
        if (!targetHit) {
            return super.dispatchTouchEvent(event);
        }
        MotionEvent translated = MotionEvent.obtain(event);
        int[] overlayLocation = new int[2];
        getLocationOnScreen(overlayLocation);
        // Shifts the copy by the overlay's screen position minus the row's, converting the
        // coordinates into the row's frame; the copy is recycled after dispatch.
        translated.offsetLocation(overlayLocation[0] - sourceLocation[0], overlayLocation[1] - sourceLocation[1]);
        target.dispatchTouchEvent(translated);
        translated.recycle();
        return true;
    }
}
