/*
 * Hosts the home screen dock as a frame layout that also paints its own rounded background behind
 * its children. The background is skipped when the dock holds only the add placeholder or the
 * show-dock-background preference is off, and its corner radius follows the offset field. A
 * pending flag makes the next layout pass trigger the activity's dock animation once.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import home.quiet.tv.HomeActivity;

public final class DockLayout extends FrameLayout {

    public final HomeActivity activity;
    public final RectF bounds = new RectF();
    public DockDrawable dockBackground;
    public boolean layoutPending;
    public float offset;
    public ValueAnimator animator;

    public DockLayout(HomeActivity activity) {
        super(activity);
        this.activity = activity;
        // The dock starts hidden until something makes it visible.
        setVisibility(View.GONE);
        // Without this, a FrameLayout skips onDraw and the background would never be painted.
        setWillNotDraw(false);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling on detach stops an animation from driving a view that has left the window.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lone "add" placeholder gets no dock background
        boolean hideBackground = activity.homeApps.size() == 1
                && "quiet:add-dock".equals(((AppItem) activity.homeApps.get(0)).id);
        if (dockBackground != null && !hideBackground
                && ((SharedPreferences) activity.settings.primary).getBoolean("show-dock-background", true)) {
            // The float bounds are rounded to the integer pixel bounds a Drawable takes.
            dockBackground.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right),
                    Math.round(bounds.bottom));
            // The shape is rebuilt through onBoundsChange only when the radius actually differs,
            // so steady frames do no extra work.
            if (dockBackground.cornerRadius != offset) {
                dockBackground.cornerRadius = offset;
                dockBackground.onBoundsChange(dockBackground.getBounds());
                dockBackground.invalidateSelf();
            }
            dockBackground.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is consumed only once this view is still the activity's current dock, so a
        // replaced dock never starts the animation.
        if (layoutPending && activity.dockView == this) {
            layoutPending = false;
            activity.animateDock(false);
        }
    }
}
