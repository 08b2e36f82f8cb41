/*
 * Builds a closed path with smooth corners from a rectangle and a corner radius, then either draws
 * it with a Paint or clips a Canvas to a view's RoundedGradientDrawable background. buildSquircle
 * does the shared work: a radius of zero or less gives a plain rectangle, and a radius of half the
 * shorter side or more gives an ordinary pill. clipToBackground first snaps the drawable's radius
 * to a fixed multiple of its base radius through resolveCornerRadius. drawSquircle takes its Path
 * from pathPool instead of allocating a new one.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

// 圆角（squircle）路径的绘制与裁剪工具
public abstract class RoundedShapes {
    private static final float SQUIRCLE_PILL_RATIO = 0.22F;
    public static final PathThreadLocal pathPool = new PathThreadLocal();

    /**
     * Example: a 200x100 box gives 100 * 0.22 = 22.
     */
    public static float squircleRadius(float width, float height) {
        return Math.min(width, height) * SQUIRCLE_PILL_RATIO;
    }

    /**
     * Returns 0 and leaves the canvas untouched when the background is not a
     * RoundedGradientDrawable. Otherwise it returns the count from canvas.save(), the value
     * canvas.restoreToCount needs to undo the clip.
     */
    public static int clipToBackground(Canvas canvas, View view, Path path) {
        if (!(view.getBackground() instanceof RoundedGradientDrawable)) {
            return 0;
        }
        RoundedGradientDrawable bg = (RoundedGradientDrawable) view.getBackground();
        // Bounds are reset to the view's current size on every call, so the path follows the
        // view's present size.
        bg.setBounds(0, 0, view.getWidth(), view.getHeight());
        RectF rect = bg.rectF;
        rect.set(bg.getBounds());
        float radius = resolveCornerRadius(rect, bg.cornerRadius, bg.baseRadius);
        buildSquircle(path, rect, radius);
        int savedCount = canvas.save();
        canvas.clipPath(path);
        return savedCount;
    }

    public static void drawSquircle(Canvas canvas, RectF rect, float radius, float baseRadius, Paint paint) {
        // The radius is capped at baseRadius; for example, radius 30 with baseRadius 24 draws with
        // 24.
        float clamped = Math.min(radius, baseRadius);
        Path path = (Path) pathPool.get();
        buildSquircle(path, rect, clamped);
        canvas.drawPath(path, paint);
    }

    public static void buildSquircle(Path path, RectF rect, float radius) {
        // The path is reset first, so an empty rect leaves an empty path.
        path.reset();
        if (rect.isEmpty()) {
            return;
        }
        float minSide = Math.min(rect.width(), rect.height()) / 2.0F;
        // Example: a 100x40 rect has minSide 20, so any radius of 20 or more gives a pill with
        // round ends of 20.
        if (radius >= minSide) {
            path.addRoundRect(rect, minSide, minSide, Path.Direction.CW);
            return;
        }
        if (radius <= 0.0F) {
            path.addRect(rect, Path.Direction.CW);
            return;
        }
        // Each straight edge stops about 1.53 radii short of the corner, so each curve is longer
        // than a circular arc of the same radius; the control distances below are fixed fractions
        // of the radius.
        float offset = 1.528665F * radius;
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        // 横向偏移量，不超过宽度的一半
        float hOffset_ = Math.min(offset, rect.width() / 2.0F);

        // 纵向偏移量，不超过高度的一半
        float vOffset_ = Math.min(offset, rect.height() / 2.0F);
        float outerCtrl = 1.08849F * radius;
        // When a short side clamps the span, the control points move in by a share of the lost
        // length. Example: radius 10 and width 24 give offset 15.29 and hOffset 12, so hCtrlA =
        // 10.88 - 3.29 * 0.243 ≈ 10.09.
        float hCtrlA_ = outerCtrl - (offset - hOffset_) * 0.24304622F;
        float vCtrlA_ = outerCtrl - (offset - vOffset_) * 0.24304622F;
        float innerCtrl = 0.868407F * radius;
        float hCtrlB_ = innerCtrl - (offset - hOffset_) * 0.09156464F;
        float vCtrlB_ = innerCtrl - (offset - vOffset_) * 0.09156464F;
        float cornerA_ = radius * 0.631494F;
        float cornerB_ = radius * 0.0749114F;
        float cornerC_ = radius * 0.372824F;
        float cornerD_ = radius * 0.16906F;
        float leftPlusH = left + hOffset_;
        // The path starts at the beginning of the top edge and runs clockwise; each corner is
        // three cubic segments, mirrored at every corner.
        path.moveTo(leftPlusH, top);
        float rightMinusH = right - hOffset_;
        path.lineTo(rightMinusH, top);
        // 右上角
        float hPlusA_right = right - hCtrlA_;
        float hPlusB_right = right - hCtrlB_;
        float xCutRight = right - cornerA_;
        float yCutTop = top + cornerB_;
        path.cubicTo(hPlusA_right, top, hPlusB_right, top, xCutRight, yCutTop);
        float rightCutOutLeft = right - cornerC_;
        float leftCutInTop = top + cornerD_;
        float leftCutInRight = right - cornerD_;
        float topCutInLeft = top + cornerC_;
        float rightCutInRight = right - cornerB_;
        float bottomCutInTop = top + cornerA_;
        path.cubicTo(rightCutOutLeft, leftCutInTop, leftCutInRight, topCutInLeft, rightCutInRight, bottomCutInTop);
        float vPlusB_top = top + vCtrlB_;
        float vPlusA_top = top + vCtrlA_;
        float innerTop = top + vOffset_;
        path.cubicTo(right, vPlusB_top, right, vPlusA_top, right, innerTop);
        float bottomMinusV = bottom - vOffset_;
        path.lineTo(right, bottomMinusV);
        // 右下角
        float v_plus_A_bottom = bottom - vCtrlA_;
        float v_plus_B_bottom = bottom - vCtrlB_;
        float bottomCutInRight = bottom - cornerA_;
        path.cubicTo(right, v_plus_A_bottom, right, v_plus_B_bottom, rightCutInRight, bottomCutInRight);
        float bottomCutInLeft = bottom - cornerC_;
        float bottomCutInTop2 = bottom - cornerD_;
        float bottomCutInRight2 = bottom - cornerB_;
        path.cubicTo(leftCutInRight, bottomCutInLeft, rightCutOutLeft, bottomCutInTop2, xCutRight, bottomCutInRight2);
        path.cubicTo(hPlusB_right, bottom, hPlusA_right, bottom, rightMinusH, bottom);
        path.lineTo(leftPlusH, bottom);
        // 左下角
        float leftPlusA = left + hCtrlA_;
        float leftPlusB = left + hCtrlB_;
        float xCutLeft = left + cornerA_;
        path.cubicTo(leftPlusA, bottom, leftPlusB, bottom, xCutLeft, bottomCutInRight2);
        float leftCutOutTop = left + cornerC_;
        float leftCutOutLeft = left + cornerD_;
        float topCutOutRight = left + cornerB_;
        path.cubicTo(leftCutOutTop, bottomCutInTop2, leftCutOutLeft, bottomCutInLeft, topCutOutRight, bottomCutInRight);
        path.cubicTo(left, v_plus_B_bottom, left, v_plus_A_bottom, left, bottomMinusV);
        path.lineTo(left, innerTop);
        // 左上角
        path.cubicTo(left, vPlusA_top, left, vPlusB_top, topCutOutRight, bottomCutInTop);
        path.cubicTo(leftCutOutLeft, topCutInLeft, leftCutOutTop, leftCutInTop, xCutLeft, yCutTop);
        path.cubicTo(leftPlusB, top, leftPlusA, top, leftPlusH, top);
        path.close();
    }

    /**
     * A radius of zero or less gives a square corner, and 90% of half the shorter side or more
     * gives a full pill. Any radius in between becomes 6, 12 or 20 times baseRadius, chosen by
     * radius / baseRadius. Example: a 200x100 rect, radius 20 and baseRadius 2 give 20 < 45 and
     * tier 10, so 12 * 2 = 24. A baseRadius of 0 makes the tier infinite and returns 0.
     */
    public static float resolveCornerRadius(RectF rect, float radius, float baseRadius) {
        float minSide = Math.min(rect.width(), rect.height()) / 2.0F;
        if (radius <= 0.0F) {
            return 0.0F;
        } else if (radius >= minSide * 0.9F) {
            return minSide;
        } else {
            float tier = radius / baseRadius;
            float factor;
            if (tier <= 8.0F) {
                factor = 6.0F;
            } else if (tier <= 16.0F) {
                factor = 12.0F;
            } else {
                factor = 20.0F;
            }
            return factor * baseRadius;
        }
    }
}
