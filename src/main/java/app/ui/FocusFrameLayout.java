/*
 * A vertical LinearLayout that paints focus decoration under its children. Each registered target
 * maps to a container whose rounded card dispatchDraw fills. When a target is focused, a white
 * frame slides for 180 ms from the previous frame rectangle to that target's card. currentRect is
 * the frame as drawn and is moved by the animator's update listener, while targetRect is its
 * destination. While the two differ, the children are drawn into a layer and masked inside the
 * frame. Each entry's listener receives a new foreground color whenever selection or focus changes
 * it.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import java.util.LinkedHashMap;

/**
 * 通用聚焦容器：为已注册的焦点目标绘制卡片填充，
 * 并在焦点切换时将焦点框从旧位置平移到新位置。
 */
public final class FocusFrameLayout extends LinearLayout {
    public static final AccelerateDecelerateInterpolator ACCELERATE_INTERPOLATOR =
            new AccelerateDecelerateInterpolator();

    /**
     * Keyed by the focusable view; each value holds the card container, the listener, the last
     * measured bounds, the selected flag and the last color reported.
     */
    public final LinkedHashMap<View, LayoutItem> entries = new LinkedHashMap<>();
    public final float cornerRadius;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 动画进行中覆盖在子 View 内容上的遮罩画笔
    public final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 测量 view 坐标的复用 Rect
    public final Rect tmpRect = new Rect();

    public View focusedView;
    public ValueAnimator animator;
    public final RectF currentRect = new RectF();
    public final RectF targetRect = new RectF();

    public FocusFrameLayout(ComponentActivity activity, float density) {
        super(activity);
        // Radius is 12 per density unit, for example 24 px at density 2.
        cornerRadius = 12f * density;
        maskPaint.setColor(0xFF191919);
        // SRC_ATOP paints only where the layer already has pixels, so the mask covers child
        // content inside the frame without filling empty space.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        setOrientation(VERTICAL);
        setClipChildren(false);
    }

    /**
     * 清除所有已注册的焦点目标，停止正在运行的动画并移除所有子 View。
     */
    public final void reset() {
        entries.clear();
        focusedView = null;
        stopAnimation();
        removeAllViews();
    }

    public final void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Emptying both rectangles makes the next focused draw jump straight to the target instead
        // of animating from an old position.
        currentRect.setEmpty();
        targetRect.setEmpty();
    }

    /**
     * 注册一个可聚焦的 View，使其获得焦点时焦点框平移到其所在容器的位置。
     *
     * @param target 可聚焦的 View
     * @param container 该焦点目标所在的容器，用于计算卡片与焦点框的绘制位置
     * @param listener 该区域前景色变化时回调
     */
    public final void addFocusTarget(View target, LinearLayout container, Callback listener) {
        LayoutItem entry = new LayoutItem(container, listener);
        entries.put(target, entry);
        if (Build.VERSION.SDK_INT >= 26) {
            ViewHelper.disableFocusHighlight(target);
        }
    }

    @Override
    public final void clearChildFocus(View child) {
        super.clearChildFocus(child);
        invalidate();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // 1. 绘制所有已注册区域的卡片填充
        for (LayoutItem entry : entries.values()) {
            View section = entry.container;
            RectF rf = entry.bounds;
            // Card bounds are recomputed on every draw from the container's size, mapped into this
            // layout's coordinates, so layout changes move cards and frame without registering
            // targets again.
            tmpRect.set(0, 0, section.getWidth(), section.getHeight());
            offsetDescendantRectToMyCoords(section, tmpRect);
            rf.set(tmpRect);
            fillPaint.setColor(entry.selected ? 0xFFE2EDF8 : 0x24FFFFFF);
            canvas.drawRoundRect(rf, cornerRadius, cornerRadius, fillPaint);
        }

        // 2. 聚焦框架位置动画
        View currentFocus = focusedView != null ? focusedView
                : (hasWindowFocus() ? findFocus() : null);
        LayoutItem focusedEntry = entries.get(currentFocus);
        if (focusedEntry != null && !focusedEntry.bounds.isEmpty()) {
            RectF bounds = focusedEntry.bounds;
            // A new animation starts only when the target bounds change, so redraws during an
            // animation do not restart it.
            if (!bounds.equals(targetRect)) {
                if (animator != null) animator.cancel();
                targetRect.set(bounds);
                // The frame jumps straight to the target when there is no previous frame, when the
                // window lacks focus or when isAnimatable returns false.
                if (!currentRect.isEmpty() && hasWindowFocus() && ViewAnimations.isAnimatable(this)) {
                    RectF from = new RectF(currentRect);
                    animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.setDuration(180);
                    animator.setInterpolator(ACCELERATE_INTERPOLATOR);
                    animator.addUpdateListener(new AnimationUpdateListener(this, from, 1));
                    animator.start();
                } else {
                    currentRect.set(bounds);
                }
            }
        } else {
            stopAnimation();
        }

        if (!currentRect.isEmpty()) {
            // 3. 绘制 focus frame 填充（不绘制描边）
            fillPaint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(currentRect, cornerRadius, cornerRadius, fillPaint);
        }

        // 4. 动画进行中时，焦点框区域内的子 View 内容需要遮罩
        boolean hasContentMask = !currentRect.equals(targetRect);

        // 5. 按选中与焦点状态刷新各区域的前景色
        for (LayoutItem entry : entries.values()) {
            int newState = entry.selected
                    ? 0xFF24537D
                    : (!hasContentMask && entry == focusedEntry
                       ? 0xE6000000
                       : 0xFFFFFFFF);
            // The listener fires only when the color changes, not on every frame.
            if (entry.activeIndex != newState) {
                entry.activeIndex = newState;
                entry.listener.onValue(newState);
            }
        }

        if (!hasContentMask) {
            super.dispatchDraw(canvas);
            return;
        }

        // The layer covers only the visible part of this view. If nothing is visible, the children
        // are drawn without the mask.
        if (getLocalVisibleRect(tmpRect)) {
            int saveCount = canvas.saveLayer(
                    tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom,
                    null, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            // 在子 View 内容上方绘制焦点框区域的遮罩
            canvas.drawRoundRect(currentRect, cornerRadius, cornerRadius, maskPaint);
            canvas.restoreToCount(saveCount);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        invalidate();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) stopAnimation();
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
