/*
 * Drawable that paints squircle-shaped button and list-row backgrounds whose fill, stroke and
 * focus ring follow the view's state, along with static helpers that apply the same look to text
 * views and AlertDialogs. draw runs in one of two modes. The outlined mode is a faint state fill
 * with a white ring when focused. The normal mode is a black halo plus an inset fill, an optional
 * stroke and a white focus ring. isStateful returns true and onStateChange invalidates, so every
 * state change redraws. The static alpha field scales each color through setPaintColor, so
 * setAlpha fades every layer.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Executor;

public final class RoundedButtonDrawable extends Drawable {
    /**
     * Takes colors first and radii second, then reorders them for the constructor. The result is
     * neither selectable nor outlined.
     */
    public static RoundedButtonDrawable create(
            int fillColor,
            int strokeColor,
            float xRadiusDp,
            float yRadiusDp
    ) {
        return new RoundedButtonDrawable(
                xRadiusDp,
                yRadiusDp,
                fillColor,
                strokeColor,
                false,
                false
        );
    }

    /**
     * Walks the view tree depth-first and recolors every TextView, Buttons included. Disabled text
     * is a dim white, and enabled text is full white except the dialog message view, which is
     * slightly dimmer.
     */
    public static void applyToViews(View view) {
        if (view instanceof TextView) {
            int textColor = view.getId() == android.R.id.message ? 0xb3ffffff : 0xffffffff;
            ((TextView) view).setTextColor(
                    new ColorStateList(
                            new int[][] {
                                    new int[] {-android.R.attr.state_enabled},
                                    new int[0]
                            },
                            new int[] {0x73ffffff, textColor}
                    )
            );
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = ((ViewGroup) view);
            for (int index = 0; index < group.getChildCount(); index++) {
                applyToViews(group.getChildAt(index));
            }
        }
    }

    public static void applyToTextView(
            TextView view,
            float scale,
            float radiusDp,
            int fillColor,
            int strokeColor
    ) {
        // Gives the view a selectable background, so a selected state fills the row with the
        // translucent highlight.
        view.setBackgroundDrawable(
                new RoundedButtonDrawable(
                        scale,
                        radiusDp,
                        fillColor,
                        strokeColor,
                        true,
                        false
                )
        );
        view.setTextColor(RoundedDrawable.createStateList(0xb3ffffff, -436207616));
    }

    public static void styleDialog(
            AlertDialog dialog,
            float scale,
            CanvasPainter screen,
            Executor imageExecutor
    ) {
        // Dialogs that are already KeyAwareDialog keep their own key handling. Other dialogs get
        // key tracking on the decor view plus this code's key and cancel listeners.
        if (!(dialog instanceof KeyAwareDialog)) {
            KeyTracker.track(dialog.getWindow().getDecorView());
            dialog.setOnKeyListener(
                    new DialogKeyListener(12, dialog)
            );
            dialog.setOnCancelListener(
                    new DialogCancelListener(3, dialog)
            );
        }
        // The blurred backdrop is built on the decor view and installed as the window background
        // before the blur is requested, with a light dim behind the dialog.
        View parent = dialog.getWindow().getDecorView();
        BlurredBackgroundDrawable shadow =
                new BlurredBackgroundDrawable(
                        parent,
                        scale,
                        screen,
                        imageExecutor
                );
        dialog.getWindow().setBackgroundDrawable(shadow);
        dialog.getWindow().setDimAmount(0.20784314f);
        shadow.requestBlur();

        // Runs after the background is set and recolors every text view in the dialog, including
        // buttons, which the loop below then restyles.
        applyToViews(dialog.getWindow().getDecorView());
        int[] buttonIds = {
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL
        };
        for (int id : buttonIds) {
            Button button = dialog.getButton(id);
            // getButton returns null for buttons the dialog does not have, so only the existing
            // ones are restyled.
            if (button != null) {
                button.setBackgroundDrawable(
                        new RoundedDrawable(
                                scale,
                                24f,
                                24f,
                                0x0dffffff,
                                0x1fffffff,
                                false,
                                false
                        )
                );
                button.setTextColor(RoundedDrawable.buildStateList(0xffffffff));
            }
        }
        // List dialogs lose their dividers and use an outlined selector with a 12 dp radius and no
        // colors of their own, so only the state fills and focus ring show.
        if (dialog.getListView() != null) {
            dialog.getListView().setDivider(null);
            dialog.getListView().setSelector(
                    new RoundedButtonDrawable(
                            scale,
                            12f,
                            0,
                            0,
                            false,
                            true
                    )
            );
        }
    }

    public final float scale;
    /**
     * Holds the first radius argument times scale and feeds the corner radius in draw. bottomInset
     * holds the second argument times scale and is the vertical inset of the fill. For example,
     * scale 2 with radius 24 and the six-argument constructor gives topInset 48 and bottomInset 6.
     */
    public final float topInset;
    public final float bottomInset;
    public final int fillColor;
    public final int strokeColor;
    public final boolean outlined;
    public final boolean selectable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    /**
     * Drawable-level opacity from 0 to 255, multiplied into every color in setPaintColor. Changing
     * it alone does not alter the paint until the next draw.
     */
    public int alpha = 255;

    /** 竖向内边距固定为 3。 */
    public RoundedButtonDrawable(
            float scale,
            float radiusDp,
            int fillColor,
            int strokeColor,
            boolean selectable,
            boolean outlined
    ) {
        this(scale, radiusDp, 3f, fillColor, strokeColor, selectable, outlined);
    }

    public RoundedButtonDrawable(
            float scale,
            float xRadiusDp,
            float yRadiusDp,
            int fillColor,
            int strokeColor,
            boolean selectable,
            boolean outlined
    ) {
        this.scale = scale;
        this.topInset = xRadiusDp * scale;
        this.bottomInset = yRadiusDp * scale;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.selectable = selectable;
        this.outlined = outlined;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // The corner radius comes from the bounds, the scaled radius and the scale, so it can
        // differ from topInset for small bounds.
        float radius = RoundedShapes.resolveCornerRadius(rect, topInset, scale);
        boolean enabled = hasState(android.R.attr.state_enabled);
        // Focus counts only when the view is enabled, focused or activated, and its window also
        // has focus. A focused row in a background window therefore draws no ring.
        boolean focused = enabled
                && (
                hasState(android.R.attr.state_focused)
                        || hasState(android.R.attr.state_activated)
        )
                && hasState(android.R.attr.state_window_focused);
        // Only selectable drawables react to the selected state here; the outlined branch below
        // reads state_selected directly.
        boolean activeSelection =
                selectable && hasState(android.R.attr.state_selected);
        boolean pressed = enabled && hasState(android.R.attr.state_pressed);
        if (outlined) {
            rect.set(getBounds());
            float strokeWidth = Math.max(1f, scale);
            float inset = strokeWidth / 2f;
            // Insetting by half the stroke width keeps the ring inside the bounds. For example,
            // scale 1.5 gives a width of 1.5 and an inset of 0.75. The radius shrinks by the same
            // amount so the curve stays parallel.
            rect.inset(inset, inset);
            paint.setStyle(Paint.Style.FILL);
            // Priority is pressed, then focused, then selected, then fully transparent, so a
            // focused and pressed row shows the pressed tint.
            setPaintColor(
                    pressed
                            ? 0x20ffffff
                            : focused
                            ? 0x14ffffff
                            : hasState(android.R.attr.state_selected)
                            ? 0x0dffffff
                            : 0
            );
            RoundedShapes.drawSquircle(
                    canvas,
                    rect,
                    Math.max(0f, radius - inset),
                    Math.max(0f, radius - inset),
                    paint
            );
            if (focused) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                setPaintColor(0xffffffff);
                RoundedShapes.drawSquircle(
                        canvas,
                        rect,
                        Math.max(0f, radius - inset),
                        Math.max(0f, radius - inset),
                        paint
                );
            }
            // The outlined style draws nothing more, so the halo, stroke and inset fill below
            // apply only to the normal style.
            return;
        }

        int nextFill = fillColor;
        // Selectable rows turn white when focused and translucent when selected. Other buttons
        // turn white when selected, and a transparent button gets a faint fill when focused so the
        // focus stays visible.
        if (selectable) {
            if (focused) {
                nextFill = Color.WHITE;
            } else if (activeSelection) {
                nextFill = 0x29ffffff;
            }
        } else if (activeSelection) {
            nextFill = Color.WHITE;
        } else if (focused && Color.alpha(nextFill) == 0) {
            nextFill = 0x1affffff;
        }
        if (pressed) {
            // Pressing scales the fill's alpha by 0.8, for example 0x29 (41) to 33, while keeping
            // its RGB. A fully transparent fill becomes black instead.
            nextFill = Color.alpha(nextFill) == 0
                    ? Color.BLACK
                    : Color.argb(
                            Math.round(Color.alpha(nextFill) * 0.8f),
                            Color.red(nextFill),
                            Color.green(nextFill),
                            Color.blue(nextFill)
                    );
        }
        rect.set(getBounds());
        paint.setStyle(Paint.Style.FILL);
        // The black squircle under the fill covers the full bounds, so with focus a dark band
        // shows around the inset fill and under the white ring.
        if (focused) {
            setPaintColor(Color.BLACK);
            RoundedShapes.drawSquircle(canvas, rect, radius, radius, paint);
        }
        // The fill sits 3 dp in from each side and bottomInset from top and bottom, and its radius
        // shrinks by the horizontal inset. For example, radius 20 at scale 2 gives an inset of 6
        // and a fill radius of 14.
        float insetX = 3f * scale;
        float insetY = bottomInset;
        rect.inset(insetX, insetY);
        float fillRadius = Math.max(0f, radius - insetX);
        setPaintColor(nextFill);
        RoundedShapes.drawSquircle(canvas, rect, fillRadius, fillRadius, paint);
        // No stroke when strokeColor is 0 or the row is actively selected, because the solid
        // selection fill stands alone.
        if (strokeColor != 0 && !activeSelection) {
            float strokeWidth = Math.max(1f, scale);
            float strokeRadius = fillRadius;
            // With no vertical inset the stroke would lie on the top and bottom edges and be half
            // clipped, so it moves in by half its width there.
            if (insetY == 0f) {
                float inset = strokeWidth / 2f;
                rect.inset(0f, inset);
                strokeRadius = Math.max(0f, fillRadius - inset);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            setPaintColor(strokeColor);
            RoundedShapes.drawSquircle(
                    canvas,
                    rect,
                    strokeRadius,
                    strokeRadius,
                    paint
            );
        }
        // The white ring is drawn last, over the fill and stroke, from the full bounds, inset by
        // half its width like the outlined ring.
        if (focused) {
            rect.set(getBounds());
            float strokeWidth = Math.max(1f, scale);
            float inset = strokeWidth / 2f;
            rect.inset(inset, inset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            setPaintColor(0xffffffff);
            RoundedShapes.drawSquircle(
                    canvas,
                    rect,
                    Math.max(0f, radius - inset),
                    Math.max(0f, radius - inset),
                    paint
            );
        }
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Multiplies the color's own alpha by the drawable alpha. For example, color alpha 128 at
     * drawable alpha 128 gives 64, and 0xffffffff at 255 stays opaque.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }

    public boolean hasState(int state) {
        // Linear scan of the current state array; a state counts only if its exact positive id is
        // present.
        for (int item : getState()) {
            if (item == state) {
                return true;
            }
        }
        return false;
    }
}
