/*
 * Turns a raw touch stream into a click that fires only on release. ACTION_DOWN records the raw
 * start point, ACTION_MOVE beyond slop or a second pointer marks the gesture as moved,
 * ACTION_CANCEL clears it, and ACTION_UP decides. The pressed and moved flags carry state between
 * events, so one instance follows one gesture stream at a time. Every event except ACTION_UP
 * returns false, so the view's own handling still runs; only the up event is consumed.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// 触摸松开时才触发点击：需未移动超出 touch slop、无多指按下且松开点仍在视图内。
public final class ClickTouchListener implements View.OnTouchListener {
    /**
     * Scaled touch slop in pixels, read once from the sample view's context.
     */
    public final int touchSlop;
    public boolean pressed;
    public boolean moved;
    public float downX;
    public float downY;

    public ClickTouchListener(View sample) {
        touchSlop = android.view.ViewConfiguration.get(sample.getContext()).getScaledTouchSlop();
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                moved = false;
                // Raw screen coordinates are used so that movement is measured the same way even
                // if the view itself shifts during the gesture.
                downX = event.getRawX();
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Distance is checked per axis, not along the diagonal: with a slop of 16, a move
                // of 12 px in x and 12 px in y stays under it.
                if (pressed && (Math.abs(event.getRawX() - downX) > touchSlop
                        || Math.abs(event.getRawY() - downY) > touchSlop))
                    moved = true;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                return false;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                view.cancelLongPress();
                view.setPressed(false);
                return false;
            case MotionEvent.ACTION_UP:
                view.cancelLongPress();
                // Fires only if the gesture did not move and the view is either not long-clickable
                // or was held shorter than the long-press timeout. The lift point, in view-local
                // coordinates, must also be inside the bounds; a release at x equal to the width
                // counts as outside.
                boolean fire = pressed && !moved
                        && (!view.isLongClickable() || event.getEventTime() - event.getDownTime() < android.view.ViewConfiguration.getLongPressTimeout())
                        && event.getX() >= 0F && event.getX() < view.getWidth()
                        && event.getY() >= 0F && event.getY() < view.getHeight();
                pressed = false;
                view.setPressed(false);
                if (fire) {
                    view.requestFocusFromTouch();
                    view.performClick();
                }
                // Returning true consumes the up event, so the view's default handling does not
                // call performClick a second time.
                return true;
            default:
                return false;
        }
    }
}
