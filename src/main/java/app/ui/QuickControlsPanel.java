/*
 * Builds a vertical card with a title, a scrolling grid (a FocusFrameLayout inside a
 * ScrollSizeView) and a footer row. Every size passes through dp, which scales design values by
 * 0.75 before toPixels. Static helpers set text size and line height from design sizes, and map
 * control ids to VectorIcon names. highlightPreview marks a preview tile by its tag. onMeasure
 * recomputes panelHeight from the available height and forces the scroll view to lay out again
 * when that height changes.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class QuickControlsPanel extends LinearLayout {
    public static final int DEFAULT_FLAGS = 0;
    public final HostActivity context;
    public final ScrollSizeView scrollView;
    public final FocusFrameLayout gridView;
    public ArrayList items;
    public HashMap iconCache;
    public boolean visible;
    public boolean dirty;
    public boolean animating;
    public boolean pending;
    /**
     * Written only in onMeasure, and clamped there between dp(74.667f) and dp(520.0f).
     */
    public int panelHeight;
    /** What the preview last showed; QuickControlsPage only moves the highlight while these hold. */
    public ArrayList lastOrder;
    public boolean lastKeySounds;
    public boolean lastMuted;
    public HashMap lastValues;
    public boolean lastMagnify;
    public boolean lastChinese;

    public QuickControlsPanel(HostActivity context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dp(16), dp(16), dp(16), dp(16));
        setBackgroundDrawable(context.createGradientBackground(15f, 0x2E000000, 0x4D000000, 0x4DFFFFFF));
        setClipChildren(false);
        setClipToPadding(false);
        // Children never take focus. The highlighted tile is shown through gridView.focusedView
        // instead.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        TextView title = createLabel("快捷控制", 22.4f, 31.515f);
        applyTypeface(title, 650);
        title.setGravity(Gravity.TOP);
        title.setPadding(dp(4), 0, dp(4), 0);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(34)));

        scrollView = new ScrollSizeView(this, context, 5);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollView.setOnTouchListener(new TouchBlocker());
        scrollView.setPadding(dp(8), dp(6), dp(8), dp(6));
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        // The grid gets the same 0.75 factor on uiScale that dp applies.
        gridView = new FocusFrameLayout(context, context.uiScale * 0.75f);
        scrollView.addView(gridView, new FrameLayout.LayoutParams(-1, -2));
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The negative side margins cancel the scroll view's own 8-unit side padding. Its content
        // then lines up with the title, while clipping is off so highlights can spill into the
        // margin.
        scrollParams.rightMargin = -dp(8);
        scrollParams.leftMargin = -dp(8);
        addView(scrollView, scrollParams);

        LinearLayout footer = context.createRow();
        footer.setPadding(dp(8.96f), 0, dp(8.96f), 0);
        footer.addView(createIcon("device-mobile", 23.68f));
        TextView systemSettings = createLabel("手机设置", 17.92f, 25.984f);
        applyTypeface(systemSettings, 600);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(7.68f);
        footer.addView(systemSettings, textParams);
        footer.addView(createIcon("caret-down", 12.8f));
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48.636f));
        footerParams.topMargin = dp(11.52f);
        addView(footer, footerParams);
    }

    public final int dp(float value) {
        // Example: dp(16) passes 12 to toPixels.
        return context.toPixels(value * (float) 0.75f);
    }

    public final TextView createLabel(String text, float fontSp, float lineSp) {
        TextView view = new TextView(context);
        view.setText(text);
        applyTextStyle(view, fontSp, lineSp, context.uiScale, -1);
        return view;
    }

    /**
     * Runs the base style first, then overrides part of it. It turns font padding back on, drops
     * the extra line spacing and padding, and uses as minimum height the larger of the full font
     * box (bottom - top) and the line height. Example: lineSp 31.515 at uiScale 1 gives 23.636,
     * rounded to 24.
     */
    public static void applyTextStyle(TextView view, float fontSp, float lineSp, float uiScale, int color) {
        applyBaseTextStyle(view, fontSp, lineSp, uiScale, color);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0f, 1f);
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        float lineHeight = lineSp * (float) 0.75f * uiScale;
        view.setMinHeight(Math.max((int) Math.ceil(metrics.bottom - metrics.top), Math.round(lineHeight)));
        view.setPadding(0, 0, 0, 0);
    }

    public static void applyBaseTextStyle(TextView view, float fontSp, float lineSp, float uiScale, int color) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is in pixels. For example, 22.4 at
        // uiScale 1 gives 16.8 px.
        view.setTextSize(0, fontSp * (float) 0.75f * uiScale);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", 0));
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        float lineHeight = lineSp * (float) 0.75f * uiScale;
        float extra = Math.max(0f, lineHeight - (metrics.descent - metrics.ascent));
        view.setLineSpacing(extra, 1f);
        int verticalPadding = Math.round(extra / 2f);
        view.setPadding(0, verticalPadding, 0, verticalPadding);
        view.setMinHeight(Math.round(lineHeight));
    }

    /**
     * On API 28 and later the weight goes to weightedTypeface. Earlier versions get bold
     * sans-serif for weight 600 or more, and otherwise normal sans-serif-medium. Examples: 650
     * gives bold, 500 gives medium.
     */
    public static void applyTypeface(TextView view, int weight) {
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? UpdateInstaller.weightedTypeface(weight)
                : Typeface.create(weight >= 600 ? "sans-serif" : "sans-serif-medium", weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    }

    public final ImageView createIcon(String iconName, float sizeSp) {
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new VectorIcon(iconName));
        int size = dp(sizeSp);
        icon.setLayoutParams(new LayoutParams(size, size));
        return icon;
    }

    public final void highlightPreview(String itemId) {
        // Tiles are found by the tag "quick-preview-" plus the item id. An unknown id sets
        // focusedView to null, which clears the highlight after invalidate.
        View target = gridView.findViewWithTag("quick-preview-" + itemId);
        gridView.focusedView = target;
        gridView.invalidate();
        if (target != null) {
            // The follow-up TaskRunnable2 with code 11 is posted on the scroll view, and only when
            // a tile was found.
            scrollView.post(new TaskRunnable2(this, target, 11));
        }
    }

    /**
     * Unknown ids fall back to "image". desktopSettings and dockScale share the same icon.
     */
    public static String iconNameFor(String itemId) {
        switch (itemId) {
            case "source":
                return "plugs";
            case "volume":
                return "speaker-high";
            case "dockMagnification":
                return "plus";
            case "systemSettings":
                return "header-settings";
            case "apps":
                return "apps";
            case "brightness":
                return "sun";
            case "clock":
                return "clock";
            case "bluetooth":
                return "bluetooth";
            case "network":
                return "header-wifi";
            case "desktopSettings":
                return "desktop-layout";
            case "weather":
                return "weather";
            case "dockScale":
                return "desktop-layout";
            case "boot":
                return "boot-direct";
            case "original":
                return "left-desktop";
            case "screensaver":
                return "monitor-play";
            case "memoShortcut":
                return "note";
            case "transfer":
                return "folder-transfer";
            case "child":
                return "child";
            case "keySounds":
                return "key-sound";
            case "mute":
                return "wallpaper-sound";
            case "homeBlur":
                return "sliders";
            default:
                return "image";
        }
    }

    /**
     * Only brightness and volume have icons that depend on state. Every other id ignores active.
     */
    public static String iconNameForState(String itemId, boolean active) {
        if ("brightness".equals(itemId)) {
            return active ? "range-sun-high" : "range-sun-low";
        }
        if ("volume".equals(itemId)) {
            return active ? "range-speaker-high" : "range-speaker-low";
        }
        return iconNameFor(itemId);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The value read here is the spec's size, not its mode. A size of 0 falls back to the
        // screen height.
        int specMode = MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == 0) {
            specMode = getResources().getDisplayMetrics().heightPixels;
        }
        // The available height minus padding and a fixed dp(94.156006f) allowance is kept within
        // dp(74.667f)..dp(520.0f). A tall screen ends at the cap, and a very short one at the
        // floor.
        int maxHeight = Math.max(dp(74.667f), Math.min(dp(520.0f), specMode - getPaddingTop() - getPaddingBottom() - dp(94.156006f)));
        if (maxHeight != panelHeight) {
            panelHeight = maxHeight;
            // The scroll view is forced to lay out again only when the clamped height actually
            // changes.
            scrollView.forceLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
