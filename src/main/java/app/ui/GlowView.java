/*
 * Paints an animated two-layer colored glow. animateTo normalizes a requested color and either
 * applies it at once or animates currentColor toward it. Each applied color goes through rebuild,
 * which makes two elliptical radial gradients from currentColor, repaints and notifies onReady.
 * onDraw fills the whole view with the outer gradient, then the inner one, and paints nothing
 * until the first rebuild.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.activity.ComponentActivity;

public final class GlowView extends View {
    public final float scale;
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * stops and alphas are paired by index: each stop's opacity is the gradient's base alpha times
     * the matching factor, fading to fully transparent at the edge.
     */
    public final float[] stops = {0f, 0.12f, 0.26f, 0.42f, 0.58f, 0.74f, 0.88f, 1f};
    public final float[] alphas = {1f, 0.96f, 0.80f, 0.54f, 0.28f, 0.10f, 0.015f, 0f};
    /**
     * Zero means no color has been applied yet, so the next animateTo jumps to its color instead
     * of animating.
     */
    public int currentColor = 0;
    public int targetColor = 0;
    public RadialGradient outerGlow;
    public RadialGradient innerGlow;
    public Runnable onReady;
    public ValueAnimator colorAnimator;

    public GlowView(ComponentActivity context, float scale) {
        super(context);
        this.scale = scale;
    }

    public final RadialGradient createGradient(float designCenterX, float designCenterY,
                                               float designRadius, float verticalScale, int alpha) {
        int[] colors = new int[stops.length];
        for (int i = 0; i < colors.length; i++) {
            // For example, base 0xac (172) at the fourth stop gives round(172 × 0.54) = 93; the
            // RGB part always comes from currentColor.
            int a = Math.round(alpha * alphas[i]);
            colors[i] = (a << 24) | (currentColor & 0x00ffffff);
        }
        float centerX = designCenterX * scale;
        float centerY = designCenterY * scale;
        RadialGradient gradient = new RadialGradient(centerX, centerY,
                designRadius * scale, colors, stops, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Scale vertically around the aura centre to rebuild the elliptical falloff.
        matrix.setScale(1f, verticalScale, centerX, centerY);
        gradient.setLocalMatrix(matrix);
        return gradient;
    }

    public final void animateTo(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is capped at 0.88 and brightness is fixed at 0.95, so different inputs that
        // normalize to the same color count as a repeat and are ignored.
        hsv[1] = Math.min(0.88f, hsv[1]);
        hsv[2] = 0.95f;
        color = Color.HSVToColor(hsv);
        if (color == targetColor) {
            return;
        }
        targetColor = color;
        // A running transition is stopped first so two animators never drive currentColor at once.
        if (colorAnimator != null) colorAnimator.cancel();
        if (currentColor == 0) {
            currentColor = color;
            rebuild();
            return;
        }
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, color);
        colorAnimator.setDuration(650);
        colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnimator.addUpdateListener(new AnimationUpdater(9, this));
        colorAnimator.start();
    }

    public final void rebuild() {
        // Both gradients read currentColor, so this must run after every color change.
        outerGlow = createGradient(310f, 158f, 620f, 0.68f, 0xac);
        innerGlow = createGradient(100f, 310f, 480f, 0.72f, 0x30);
        invalidate();
        if (onReady != null) onReady.run();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (outerGlow == null) {
            return;
        }
        glowPaint.setShader(outerGlow);
        canvas.drawRect(0, 0, getWidth(), getHeight(), glowPaint);
        glowPaint.setShader(innerGlow);
        canvas.drawRect(0, 0, getWidth(), getHeight(), glowPaint);
    }
}
