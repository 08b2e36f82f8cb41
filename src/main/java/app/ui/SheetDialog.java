package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.ExecutorAdapter;
import app.dispatch.SwitchDispatcher;

import java.lang.reflect.Field;

import compat.ViewFields;

/**
 * A dialog with a title, a scrolling body and a button bar.
 * {@link #addCloseButton} switches it to the wide layout with a top close button.
 */
public final class SheetDialog {

    /**
     * Fields are public and set by the methods below; sheetHeight is in uiScale units (display
     * pixels / uiScale), not pixels.
     */
    public final HostActivity host;
    public final FocusAwareDialog dialog;
    public final AdaptiveLinearLayout root;
    public final LinearLayout contentLayout;
    public final LinearLayout buttonBar;
    public final TextView titleView;
    public final ScrollSizeView scrollView;
    public final BlurredBackgroundDrawable background;
    public float sheetHeight;
    public float density;

    // Layout state set by applyWrapLayout / markLayoutPending / applyFixedSize;
    // show() measures the panel while a layout is pending.

    public boolean wideLayout;
    /**
     * True only after markLayoutPending and until the next applyWrapLayout or applyFixedSize;
     * show() measures the panel only in that case.
     */
    public boolean needsMeasure;
    public float anchorX, anchorY, offsetY;
    public boolean sizeFixed;

    private FocusChangeListener3 focusListener;

    /** Adds a button to the button bar. */
    public AlphaFadeView addButtonToBar(String text, Runnable onClick) {
        // The first button gets no left margin, so the 6 dp gap only appears between buttons.
        AlphaFadeView b = host.createButton(text, onClick);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (wideLayout) {
            // Pill-style buttons on wide sheets.
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.uiScale * 11.712f);
            b.setPadding(host.toPixels(13.71f), 0, host.toPixels(13.71f), 0);
            b.setBackgroundDrawable(
                    new RoundedDrawable(host.uiScale, 999f, 999f, 0x0DFFFFFF, 0x1FFFFFFF, false, false));
            b.setTextColor(RoundedDrawable.buildStateList(0xFFFFFFFF));
            // 6 dp gap from buttons to the left
            if (buttonBar.getChildCount() > 0) {
                p.leftMargin = host.toPixels(6);
            }
        } else {
            // Non-wide bars give every button 5 dp on both sides, so even the first and last
            // buttons are inset.
            p.setMargins(host.toPixels(5), 0, host.toPixels(5), 0);
        }
        buttonBar.addView(b, p);
        return b;
    }

    /**
     * The construction order matters: the title, body and bar are added to root in that order, and
     * addCloseButton later inserts its top row at index 0 above all of them.
     */
    public SheetDialog(HostActivity host, String title, SheetDialog previous) {
        this.host = host;
        this.dialog = new FocusAwareDialog(this, host);

        contentLayout = host.createColumn();
        buttonBar = host.createRow();

        root = new AdaptiveLinearLayout(this, host, 2);
        sheetHeight = 240f;
        root.addOnAttachStateChangeListener(
                new AttachStateListener2(
                        Toaster.forActivity(host),
                        new ViewBundle(
                                dialog, root, buttonBar, new TaskRouter(5, this)),
                        0));
        root.setOrientation(LinearLayout.VERTICAL);
        
        if (host.isTvLayout()) {
            root.setClipChildren(false);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This padding is the default; on TV the block below overwrites it, so keep the TV block
        // after this call.
        root.setPadding(host.toPixels(30), host.toPixels(27), host.toPixels(30), host.toPixels(25));
        // The TV layout uses an even, unclipped padding.
        if (host.isTvLayout()) {
            root.setPadding(
                    host.toPixels(18), host.toPixels(18), host.toPixels(18), host.toPixels(18));
            root.setClipChildren(false);
            root.setClipToPadding(false);
        }

        // A nested sheet gets a background chained to the previous sheet.
        background =
                previous == null
                        ? new BlurredBackgroundDrawable(host, root)
                        : new BlurredBackgroundDrawable(
                                root,
                                host.uiScale,
                                new SwitchDispatcher(
                                        this, previous, 22), new ExecutorAdapter(1, host));
        root.setBackgroundDrawable(background);

        // Centred title.
        titleView = host.createCenteredText(title, 23);
        if (host.isTvLayout()) { // TV left-aligned title
            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.uiScale * 18f);
        }
        root.addView(
                titleView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The spacer and the bar's top margin are smaller on TV (12 and 18 dp against 18 and 24
        // dp), matching the tighter TV padding.
        host.addSpacer(root, host.isTvLayout() ? 12 : 18);

        // The body scrolls in the remaining space under the title.
        scrollView = new ScrollSizeView(this, host, 4);
        scrollView.setFillViewport(false); // wrap short content; scroll only when it overflows
        scrollView.addView(contentLayout);
        root.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Button bar: end-aligned on TV, centred otherwise.
        buttonBar.setGravity(host.isTvLayout() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        LinearLayout.LayoutParams bp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        host.toPixels(host.isTvLayout() ? 33 : 42));
        bp.topMargin = host.toPixels(host.isTvLayout() ? 18 : 24);

        root.addView(buttonBar, bp);

        // The window is configured after setContentView; the transparent window background leaves
        // root's own background as the only visible panel shape.
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window dims what is behind it; addCloseButton clears this flag because its backdrop
        // view draws the dim instead.
        w.setDimAmount(0.20784314f);
    }

    /** Sizes the panel to wrap its content, up to the given width in dp. */
    public void applyWrapLayout(float width, float offsetY) {
        sizeFixed = false;
        needsMeasure = false;
        this.offsetY = offsetY;
        // root must already have FrameLayout params, which it gets from setContentView or
        // addCloseButton.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
        // The width is capped at the display width less 48 dp, e.g. 444 dp on a 400 dp display
        // gives 352 dp.
        lp.width = Math.min(host.toPixels(width),
                host.getResources().getDisplayMetrics().widthPixels - host.toPixels(48f));
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.setLayoutParams(lp);
        LinearLayout.LayoutParams scrollLp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // A wrapping body with weight 1 stays as short as its content but can still shrink to fit
        // under the title and bar.
        scrollLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        scrollLp.weight = 1f;
        scrollView.setLayoutParams(scrollLp);
    }

    /** Records an anchor and requests a new layout, unless the size is fixed. */
    public void markLayoutPending(float x, float y) {
        // After applyFixedSize, anchors are ignored until applyWrapLayout clears sizeFixed.
        if (sizeFixed) {
            return;
        }
        needsMeasure = true;
        anchorX = x;
        anchorY = y;
        root.requestLayout();
    }

    /** Gives the panel a fixed size in dp, capped by the display; the body fills the rest. */
    public void applyFixedSize(float width, float height) {
        sizeFixed = true;
        needsMeasure = false;
        offsetY = 0f;
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
        lp.width = Math.min(host.toPixels(width), metrics.widthPixels - host.toPixels(48f));
        // Height is capped the same way as width, e.g. 600 dp on a 540 dp display gives 492 dp.
        lp.height = Math.min(host.toPixels(height), metrics.heightPixels - host.toPixels(48f));
        root.setLayoutParams(lp);
        LinearLayout.LayoutParams scrollLp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // With a height of 0 and weight 1, the body takes exactly the space the title and bar
        // leave.
        scrollLp.height = 0;
        scrollLp.weight = 1f;
        scrollView.setLayoutParams(scrollLp);
    }

    /**
     * A body that is not scrollable (a fixed card that fits the panel) shows no scroll bar, fading
     * edge or over-scroll glow.
     */
    public void setScrollable(boolean scrollable) {
        scrollView.setVerticalScrollBarEnabled(scrollable);
        scrollView.setVerticalFadingEdgeEnabled(scrollable);
        scrollView.setOverScrollMode(scrollable ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
    }

    /** Adds a full-width, start-aligned button to the body. */
    public AlphaFadeView addContentButton(String text, Runnable onClick) {
        AlphaFadeView b = host.createButton(text, onClick);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        b.setBackgroundDrawable(
                host.isNotChildBlock()
                        ? host.createButtonBackground()
                        : host.createRoundBackground(9f));
        // Body buttons are 43 dp rows with a 6 dp gap below each one.
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, host.toPixels(43));
        float spacing = 6f;
        p.bottomMargin = host.toPixels(spacing);
        contentLayout.addView(b, p);
        return b;
    }

    /**
     * Switches to the wide layout: the title moves into a top row beside a small
     * close button, and a dimmed backdrop that also closes the sheet is placed behind the panel.
     */
    public AlphaFadeView addCloseButton(String text, Runnable onClose) {
        // This must be set before setActionsVisible below, which only applies the wide margins
        // when it is true.
        wideLayout = true;

        root.setClickable(true); // swallow clicks so they don't reach the backdrop

        root.setPadding(
                host.toPixels(18.75f), host.toPixels(18.75f), host.toPixels(18.75f),
                host.toPixels(18.75f));
        root.setBackgroundDrawable(background);
        // Move the title into the top row.
        root.removeView(titleView);
        LinearLayout topRow = host.createRow();

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.uiScale * 19.2f);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Title flexes; the close button keeps its fixed width at the end.
        topRow.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        0, host.toPixels(26.88f), 1f));

        AlphaFadeView close = host.createButton(text, onClose);
        close.setContentDescription(text);
        close.setTag("sheet-close");
        Field cachedField = ViewFields.cachedField;
        close.setId(View.generateViewId());
        close.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.uiScale * 10.08f);
        close.setPadding(0, 0, 0, 0);

        RoundedDrawable closeBackground = new RoundedDrawable(host.uiScale, 999f, 999f, 0x0DFFFFFF, 0x1FFFFFFF, false, false);
        close.setBackgroundDrawable(closeBackground);
        
        LinearLayout.LayoutParams closeLp =
                new LinearLayout.LayoutParams(host.toPixels(41.2f), host.toPixels(25.2f));

        topRow.addView(close, closeLp);

        // Insert the title row at the top of the panel.
        root.addView(
                topRow, 0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, host.toPixels(26.88f)));

        buttonBar.getLayoutParams().height = host.toPixels(34.56f);
        // Reapplies the wide paddings and margins and recomputes sheetHeight for the new layout.
        setActionsVisible(true);

        // With clipping off, body content can draw into the scroll view's padding, which
        // setActionsVisible stretches to the panel edges.
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);

        View backDrop = new View(host);
        backDrop.setBackgroundColor(0x35000000); // a subtle dim over the backdrop
        backDrop.setOnClickListener(new ClickDispatcher(this, onClose, 11)); // tapping outside the panel closes

        FrameLayout dialogLayout = new FrameLayout(host);
        dialogLayout.setClipChildren(false);
        dialogLayout.addView(
                backDrop,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) root.getParent()).removeView(root);
        // The panel wraps its content and sits centred; the backdrop behind it fills the window,
        // which show() sizes to MATCH_PARENT in this layout.
        dialogLayout.addView(root,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog.setContentView(dialogLayout);

        dialog.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // the backdrop draws its own dim

        return close;
    }

    /** Shows or hides the button bar and updates the body height limit. */
    public void setActionsVisible(boolean visible) {
        // Only the wide layout changes paddings here; all layouts recompute sheetHeight.
        buttonBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (wideLayout) {
            float edge = 18.75f;
            float top = 12f;
            float bottom = visible ? 18f : edge;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            // Negative margins equal to root's padding extend the body to the panel's edges, and
            // its matching padding keeps the content inset.
            params.setMargins(-host.toPixels(edge), -host.toPixels(top), -host.toPixels(edge), 0);
            scrollView.setLayoutParams(params);
            scrollView.setPadding(
                    host.toPixels(edge), host.toPixels(top), host.toPixels(edge),
                    host.toPixels(bottom));
            // When the bar is hidden, root drops its bottom padding; the body's own bottom padding
            // of 18.75 dp then gives the same inset.
            root.setPadding(
                    host.toPixels(edge), host.toPixels(edge), host.toPixels(edge),
                    visible ? host.toPixels(edge) : 0);
            ((LinearLayout.LayoutParams) buttonBar.getLayoutParams()).topMargin = 0;
        }

        // Height left for the body depends on whether the button bar shows.
        float footer = wideLayout ? (visible ? 30f : 30.75f) : 0f;
        // For example, 1080 px high at uiScale 1.5 gives 720 − 46.08 − 128.94 = 544.98, or 574.98
        // with a visible bar in the wide layout; it is never below 120.
        sheetHeight = Math.max(120f,
                host.getResources().getDisplayMetrics().heightPixels / host.uiScale - 46.08f - 128.94f
                + (visible ? 0f : 52.56f) + footer);
    }

    /** Shows the dialog and focuses {@code focusTarget} if one is given. */
    public void show(View focusTarget) {
        final Dialog d = dialog;
        Window w = d.getWindow();
        // The default window width is 444 dp (448 on TV); a pending layout replaces it with the
        // measured width.
        int w320 = host.toPixels(host.isTvLayout() ? 448f : 444f);
        if (needsMeasure && !wideLayout) {
            // Measure the content to size the window to its width.
            root.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            host.getResources().getDisplayMetrics().widthPixels,
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(
                            host.getResources().getDisplayMetrics().heightPixels,
                            View.MeasureSpec.AT_MOST));
            w320 = root.getMeasuredWidth();
        }
        // The wide layout needs a full-screen window so its backdrop covers everything outside the
        // panel.
        w.setLayout(wideLayout ? ViewGroup.LayoutParams.MATCH_PARENT : w320,
                wideLayout ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        // These flags lay the dialog out under the system bars and keep the bars hidden while it
        // shows.
        w.getDecorView()
                .setSystemUiVisibility(
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (background != null) {
            // Refresh in place when already showing with focus; otherwise start hidden.
            if (dialog.isShowing() && w.getDecorView().hasWindowFocus()) {
                background.refresh(new DialogDismissTask(this, 1), true);
            } else {
                ViewAnimations.resetView(root);
                root.setAlpha(0f);
            }
        }
        d.show();
        // This listener is registered at most once on the current window's observer.
        if (host.isTvLayout()) {
            if (focusListener == null) {
                focusListener = new FocusChangeListener3();
            }
            w.getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
            w.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        }

        // Focus is requested after show() so the target is attached to a window.
        if (focusTarget != null) {
            focusTarget.requestFocus();
        }
    }

    /** A secondary body line (used by the confirm dialogs). */
    public void addMessage(String text) {
        TextView message = host.createCenteredText(text, 13);
        message.setTextColor(0xB3FFFFFF);
        message.setLineSpacing(host.toPixels(5), 1f);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (wideLayout) {
            message.setGravity(Gravity.START); // start-aligned body copy
            // The text size must be set before the font metrics are read, because the metrics
            // follow the paint size.
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.uiScale * 12.96f);
            // Add extra spacing so each line is 22.032 dp tall, split as padding above and below.
            Paint.FontMetrics fm = message.getPaint().getFontMetrics();
            float fontLine = fm.descent - fm.ascent;
            float spec = host.uiScale * 22.032f;
            // For example, at uiScale 2 the target is 44.064 px; a 34 px font line gives 10.064 px
            // extra and about 5 px of padding above and below.
            float extra = Math.max(0f, spec - fontLine);
            // In the wide layout this replaces the 5 dp line spacing set above.
            message.setLineSpacing(extra, 1f);
            float pad = extra / 2f;
            message.setPadding(0, Math.round(pad), 0, Math.round(pad));
            message.setMinimumHeight(host.toPixels(22.032f));
            ((LinearLayout.LayoutParams) p).topMargin = host.toPixels(12.96f);
            ((LinearLayout.LayoutParams) p).bottomMargin = host.toPixels(12.96f);
        }
        contentLayout.addView(message, p);
    }

}
