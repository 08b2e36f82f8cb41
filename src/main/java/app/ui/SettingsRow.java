/*
 * Builds one focusable settings row: an icon, a title with an optional description, a value text
 * and a trailing image. That image can act as a toggle switch or as a chevron or icon. The
 * constructor hides the children from accessibility so the row announces itself. updateState turns
 * the image into a switch, and setArrowIcon turns it into a chevron that can rotate between
 * directions. Sizes and colors differ between TV and touch layouts, drawableStateChanged recolors
 * parts on focus changes, and detaching or losing window focus resets the switch and the chevron
 * animation.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import home.quiet.tv.R;

public final class SettingsRow extends LinearLayout {
    public final HostActivity themedContext;
    public final TextView t;
    public final ImageView iconView;
    public final TextView v;
    public final TextView desc;
    public final ImageView arrow;
    /**
     * Set to true by the first updateState call; it makes the row report a Switch role and routes
     * coloring through the toggle drawable.
     */
    public boolean tv;
    /**
     * Checked state last passed to updateState.
     */
    public boolean tinted;
    public boolean compact;
    public boolean keepIconColors;
    public ArrowDrawable toggleDrawable;
    public ValueAnimator arrowAnimator;
    /**
     * Name of the icon last shown by setArrowIcon; it starts empty, so the first call always
     * counts as a change.
     */
    public String arrowState = "";
    /**
     * Rest angle of the current chevron: -90 for up, 90 for down, 0 otherwise. It is used as the
     * base angle when animating toward a new chevron.
     */
    public float arrowRotation;

    public SettingsRow(HostActivity ctx, String title, String iconName) {
        super(ctx);
        this.themedContext = ctx;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClipToPadding(false);
        // Horizontal padding is 9.6 in the TV layout and 18 otherwise, converted with toPixels.
        setPadding(ctx.toPixels(ctx.isTvLayout() ? 9.6f : 18.0f), 0, ctx.toPixels(ctx.isTvLayout() ? 9.6f : 18.0f), 0);
        setId(View.generateViewId());
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setSoundEffectsEnabled(false);
        setBackgroundDrawable(ctx.createButtonBackground());
        if (ctx.isTvLayout()) {
            setOnTouchListener(new ClickTouchListener(this));
        }

        iconView = new ImageView(ctx);
        // Only the shield name maps to a bundled drawable, which is tinted by a filter; every
        // other name is drawn by IconDrawable2 in that same color.
        int resId = "shield".equals(iconName) ? R.drawable.ic_tv_shield_l_line : 0;
        if (resId != 0) {
            iconView.setImageDrawable(ctx.getDrawable(resId));
            iconView.setColorFilter(-1275068417);
        } else {
            iconView.setImageDrawable((new IconDrawable2(iconName, -1275068417)));
        }
        LayoutParams il = new LayoutParams(ctx.toPixels(18), ctx.toPixels(18));
        il.rightMargin = ctx.toPixels(13);
        addView(iconView, il);

        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(VERTICAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take all the space left by the icon, value
        // text and trailing image.
        LayoutParams ll = new LayoutParams(0, -1, 1.0f);
        addView(left, ll);

        t = ctx.createTextView(title, ctx.isTvLayout() ? 13 : 16);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(t, new LayoutParams(-1, -2));
        if (ctx.isTvLayout()) {
            // The TV layout replaces the created text size with a pixel size scaled by uiScale.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.uiScale * 13.92f);
        }
        desc = ctx.createDimmedText("", 12);
        desc.setMaxLines(2);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setVisibility(GONE);
        LayoutParams dl = new LayoutParams(-1, -2);
        dl.topMargin = ctx.toPixels(4);
        left.addView(desc, dl);

        v = ctx.createDimmedText("", ctx.isTvLayout() ? 11 : 13);
        v.setTextColor(-1275068417);
        v.setSingleLine(true);
        v.setMaxWidth(ctx.toPixels(300));
        v.setEllipsize(TextUtils.TruncateAt.END);
        // The value text wraps its content, up to the 300 maximum width, and is ellipsized at the
        // end.
        addView(v, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
        if (ctx.isTvLayout()) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.uiScale * 11.52f);
            v.setTextColor(-1275068417);
        }

        arrow = new ImageView(ctx);
        LayoutParams arrowParams = new LayoutParams(ctx.toPixels(ctx.isTvLayout() ? 9.6f : 18), ctx.toPixels(ctx.isTvLayout() ? 18 : 24));
        arrowParams.leftMargin = ctx.toPixels(ctx.isTvLayout() ? 9f : 12f);
        addView(arrow, arrowParams);
        // The trailing image stays hidden until updateState or setArrowIcon shows it.
        arrow.setVisibility(GONE);

        // Each child is excluded from accessibility, and the text column hides its descendants, so
        // a screen reader hears only the row's content description, starting with the title.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        left.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setContentDescription(title);
    }

    public final void setRowEnabled(boolean enabled) {
        setEnabled(enabled);
        boolean quietForm = !themedContext.isTvLayout();
        // Only the touch layout dims a disabled row to 0.55 alpha; the TV layout keeps full alpha
        // and relies on the colors set in drawableStateChanged.
        setAlpha(quietForm && !enabled ? 0.55f : 1.0f);
    }

    public final void updateState(boolean checked) {
        // changed is true only when the row was already a toggle and the checked value differs, so
        // the first call never animates.
        boolean changed = tv && this.tv && this.tinted != checked;
        this.tv = true;
        this.tinted = checked;
        arrow.setVisibility(VISIBLE);
        LayoutParams lp = (LayoutParams) arrow.getLayoutParams();
        // Switch size is 36.48 by 20.16 when compact, 33 by 18 in the TV layout and 44 by 24
        // otherwise; layout params are reassigned only when a size differs.
        int width = themedContext.toPixels(compact
                ? 36.48f
                : (themedContext.isTvLayout() ? 33.0f : 44.0f));
        int height = themedContext.toPixels(compact
                ? 20.16f
                : (themedContext.isTvLayout() ? 18.0f : 24.0f));
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            arrow.setLayoutParams(lp);
        }
        boolean focused = themedContext.isTvLayout() && isFocused() && hasWindowFocus();
        // Reuse the toggle drawable only while its layout mode still matches.
        if (toggleDrawable == null || toggleDrawable.wide != themedContext.isTvLayout() || toggleDrawable.compact != compact) {
            // The outgoing drawable is reset before it is replaced.
            if (toggleDrawable != null) {
                toggleDrawable.reset();
            }
            toggleDrawable = new ArrowDrawable(checked, focused, themedContext.isTvLayout(), compact, isEnabled());
            arrow.setImageDrawable(toggleDrawable);
        } else {
            // The switch animates only on a real change and when ViewAnimations allows it for this
            // view.
            boolean animate = changed && ViewAnimations.isAnimatable(this);
            toggleDrawable.setChecked(checked, focused, isEnabled(), animate);
        }
        // In the TV layout the row height is pinned to 44.16 when compact or 42 otherwise, and
        // layout is requested only when it changes; a row that has no layout params yet is left
        // alone.
        if (themedContext.isTvLayout() && getLayoutParams() != null) {
            int desiredHeight = themedContext.toPixels(compact
                    ? 44.16f
                    : 42.0f);
            if (getLayoutParams().height != desiredHeight) {
                getLayoutParams().height = desiredHeight;
                requestLayout();
            }
        }
    }

    /**
     * Applies compact text and icon sizes. If the row is already a toggle, updateState runs again,
     * because the compact flag no longer matches the drawable, so the switch is rebuilt at compact
     * size.
     */
    public final void setCompact() {
        compact = true;
        setTextSizes(12.48f, 10.56f);
        LayoutParams lp = (LayoutParams) iconView.getLayoutParams();
        lp.width = lp.height = themedContext.toPixels(19.2f);
        lp.rightMargin = themedContext.toPixels(12);
        iconView.setLayoutParams(lp);
        if (tv) {
            updateState(tinted);
        }
    }

    /**
     * Restyles the row as a text button with no icon, smaller text, a rounded background and
     * tighter padding. The title may wrap, except on the primary page, where it returns to a
     * single line.
     */
    public final void resetStyle() {
        hideIcon();
        applyTextSizes();
        t.setSingleLine(false);
        t.setEllipsize(null);
        setBackgroundDrawable((new RoundedDrawable(themedContext.uiScale, 12, 12, 234881023, 536870911, false, false)));
        setPadding(themedContext.toPixels(9.6f), 0, themedContext.toPixels(9.6f), 0);
        LayoutParams lp = (LayoutParams) arrow.getLayoutParams();
        lp.leftMargin = themedContext.toPixels(8);
        if (themedContext.isPrimaryPage()) {
            t.setSingleLine(true);
        }
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // State changes caused by constructor calls can arrive before t is assigned, hence the
        // null checks; the touch layout keeps the colors set at construction.
        if (themedContext == null || !themedContext.isTvLayout() || t == null) {
            return;
        }
        // Focused styling needs enabled, focused and window focus together, and the disabled color
        // takes precedence over the focused one for every part.
        boolean focused = isEnabled() && isFocused() && hasWindowFocus();
        t.setTextColor(!isEnabled() ? 1946157055 : (focused ? -436207616 : -1));
        v.setTextColor(!isEnabled() ? 1946157055 : (focused ? -1728053248 : -1275068417));
        desc.setTextColor(!isEnabled() ? 1946157055 : (focused ? -1728053248 : -1275068417));
        // With keepIconColors set, the icon's own colors are kept in every state.
        if (!keepIconColors) {
            if (!isEnabled()) {
                iconView.setColorFilter(1946157055);
            } else if (focused) {
                iconView.setColorFilter(-436207616);
            } else {
                iconView.clearColorFilter();
            }
        } else {
            iconView.clearColorFilter();
        }
        // A toggle colors itself through its drawable, so the image filter is cleared and the
        // drawable is updated without animation; a chevron or icon is tinted with a filter
        // instead.
        if (tv) {
            arrow.clearColorFilter();
            if (toggleDrawable != null) {
                toggleDrawable.setChecked(tinted, focused, isEnabled(), false);
            }
        } else if (!isEnabled()) {
            arrow.setColorFilter(1946157055);
        } else if (focused) {
            arrow.setColorFilter((1929379840));
        } else {
            arrow.clearColorFilter();
        }
    }

    /**
     * Fixed small text sizes scaled by uiScale, plus a narrower value width of 126, as used by
     * resetStyle.
     */
    public final void applyTextSizes() {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, themedContext.uiScale * 12.48f);
        t.setIncludeFontPadding(true);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, themedContext.uiScale * 10.56f);
        v.setIncludeFontPadding(true);
        v.setMaxWidth(themedContext.toPixels(126));
    }

    public final void hideIcon() {
        iconView.setVisibility(GONE);
    }

    public final void setArrowIcon(String iconName) {
        // Maps settings-up, down, settings-arrow and arrow to chevron vectors; any other name
        // leaves vectorName null and is drawn by IconDrawable2.
        String vectorName = "settings-up".equals(iconName) ? "chevron-up" : ("down".equals(iconName) ? "chevron-down" : (("settings-arrow".equals(iconName) || "arrow".equals(iconName)) ? "chevron-right" : null));
        String requestIconName = vectorName != null ? vectorName : iconName;
        // The image is replaced only when the requested name differs from arrowState; repeating a
        // name just ensures the size and visibility below.
        boolean changed = !requestIconName.equals(this.arrowState);
        boolean visible = this.arrow.getVisibility() == VISIBLE;
        if (changed) {
            float targetRotation = arrowRotation;
            // Adds any in-flight rotation to the old rest angle, so an interrupted animation
            // continues from where the arrow actually appears.
            float currentRotation = targetRotation + this.arrow.getRotation();
            float newRotation = "chevron-up".equals(vectorName)
                    ? -90f
                    : ("chevron-down".equals(vectorName) ? 90f : 0f);
            boolean shouldAnimate = false;
            // Animation happens only between two chevrons on a visible arrow, and only when
            // animations are allowed.
            if (visible && arrowState.startsWith("chevron-") && vectorName != null && ViewAnimations.isAnimatable(this)) {
                shouldAnimate = true;
            }
            if (arrowAnimator != null) {
                arrowAnimator.cancel();
            }
            this.arrowState = requestIconName;
            arrowRotation = newRotation;
            if (vectorName == null) {
                arrow.setImageDrawable(new IconDrawable2(iconName, 1946157055));
            } else {
                VectorIcon icon = new VectorIcon(vectorName);
                icon.setColor(1946157055);
                arrow.setImageDrawable(icon);
            }
            // Rotate from the previous chevron direction back to the new icon's rest position.
            if (shouldAnimate) {
                // Example: going from chevron-down at rest (90) to chevron-up (-90), the start is
                // 90 - (-90) = 180, so the new icon begins turned 180 degrees and rotates to 0.
                arrow.setRotation(currentRotation - newRotation);
                arrowAnimator = ValueAnimator.ofFloat(currentRotation - newRotation, 0f);
                arrowAnimator.setDuration(160L);
                arrowAnimator.setInterpolator(Easings.STANDARD_EASING);
                arrowAnimator.addUpdateListener(animation -> arrow.setRotation((Float) animation.getAnimatedValue()));
                arrowAnimator.start();
            } else {
                arrow.setRotation(0f);
            }
        }
        LayoutParams lp = (LayoutParams) arrow.getLayoutParams();
        // The arrow is square: 12 in the TV layout, 18 otherwise.
        int size = themedContext.toPixels(themedContext.isTvLayout() ? 12 : 18);
        if (lp.width != size || lp.height != size) {
            lp.height = lp.width = size;
            arrow.setLayoutParams(lp);
        }
        arrow.setVisibility(VISIBLE);
    }

    public final void setTextSizes(float titleSp, float valueSp) {
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSp * themedContext.uiScale);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSp * themedContext.uiScale);
    }

    public final void updateContentDescription() {
        CharSequence tt = t.getText();
        // Joins the title, value and description with two spaces and skips empty parts; for
        // example, title Wi-Fi with value On gives "Wi-Fi  On".
        CharSequence vv = v.length() == 0 ? "" : ("  " + v.getText());
        CharSequence dd = desc.length() == 0 ? "" : ("  " + desc.getText());
        setContentDescription(tt.toString() + vv + dd);
    }

    public final void setValueText(String text) {
        v.setText(text);
        updateContentDescription();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Resets the switch and cancels any chevron animation, leaving the arrow at zero rotation
        // so a reattached row starts from rest.
        if (toggleDrawable != null) {
            toggleDrawable.reset();
        }
        if (arrowAnimator != null) {
            arrowAnimator.cancel();
            arrowAnimator = null;
        }
        if (arrow != null) {
            arrow.setRotation(0f);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports a Switch with its checked state once the row is a toggle, and a plain Button
        // otherwise.
        info.setClassName((tv ? Switch.class : Button.class).getName());
        info.setCheckable(tv);
        if (tv) {
            info.setChecked(tinted);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus triggers the same cleanup as detaching, even though the view stays
        // attached.
        if (!hasWindowFocus) {
            if (toggleDrawable != null) {
                toggleDrawable.reset();
            }
            if (arrowAnimator != null) {
                arrowAnimator.cancel();
                arrowAnimator = null;
            }
            if (arrow != null) {
                arrow.setRotation(0f);
            }
        }
    }

    @Override
    public final boolean performClick() {
        boolean result = super.performClick();
        // KeyTracker is notified only when a click listener actually handled the click.
        if (result) {
            getContext();
            KeyTracker.reportSelectKey();
        }
        return result;
    }

    @Override
    public final void setPressed(boolean pressed) {
        // Press feedback runs only in the TV layout and only on a real press-state change; it is
        // told whether the row has full focus.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && themedContext != null && themedContext.isTvLayout()) {
            QuietTvUtils.applyPressFeedback(this, isFocused() && hasWindowFocus());
        }
    }
}
