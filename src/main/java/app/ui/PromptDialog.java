package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.TaskRunner;
import app.graphics.DrawableTint;

/**
 * Builds a full-screen dialog: a dimmed root holding a centred card (content) and a close-button
 * layer over the card's top. topBar and buttonRow are public so callers can fill them after
 * construction; their place in the card is fixed here.
 */
public final class PromptDialog {
    public final DeviceRules host;
    public final TvDialog dialog;
    public final AdaptiveLinearLayout content;
    public final LinearLayout topBar;
    public final LinearLayout buttonRow;
    public final BlurredBackgroundDrawable background;
    public final AlphaFadeView closeButton;
    public float width;

    /**
     * width is in dp and sizes both the card and the close layer. wide selects the compact layout
     * with the icon beside the title and smaller type.
     */
    public PromptDialog(DeviceRules host, String title, String message, String iconPath, float width, boolean wide) {
        this.host = host;
        dialog = new TvDialog((HostActivity) host.host);
        HostActivity activity = (HostActivity) host.host;
        content = new AdaptiveLinearLayout(this, activity);
        topBar = activity.createColumn();
        buttonRow = activity.createRow();
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, which
        // is called at the end of the constructor.
        dialog.requestWindowFeature(1);
        content.setClipChildren(false);
        topBar.setClipChildren(false);
        buttonRow.setClipChildren(false);
        FrameLayout root = new FrameLayout(activity);
        root.setClipChildren(false);
        root.setBackgroundColor(Color.TRANSPARENT);
        View dim = new View(activity);
        // The root draws its own translucent black scrim because the window's dim flag is cleared
        // below.
        dim.setBackgroundColor(0x35000000);
        root.addView(dim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Example: width 600, not wide gives 57.6+1 = 58.6 dp horizontal and 40.32+1 = 41.32 dp
        // vertical padding. Width 800 gives 52.84 dp on all sides.
        float paddingH = width > 700.0f ? 51.84f : 57.6f;
        float paddingV = wide ? 30.0f : width > 700.0f ? 51.84f : 40.32f;
        content.setPadding(host.dp(1.0f + paddingH), host.dp(1.0f + paddingV), host.dp(1.0f + paddingH), host.dp(1.0f + paddingV));
        background = new BlurredBackgroundDrawable(activity, content);
        content.setBackgroundDrawable(background);
        background.requestBlur();
        // Gravity 17 is CENTER, so the card sits mid-screen at the given width and its own height.
        root.addView(content, new FrameLayout.LayoutParams(host.dp(width), WRAP_CONTENT, 17));
        ImageView iconView = new ImageView(activity);
        iconView.setImageDrawable(new VectorIcon(iconPath));
        iconView.setColorFilter(0xB3FFFFFF);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setFocusable(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO. The icon is decorative and the title carries the
        // text.
        iconView.setImportantForAccessibility(2);
        TextView titleView = host.createTitle(title, wide ? 32.0f : 36.48F, wide ? 44.0f : 51.0f, Color.WHITE);
        titleView.setGravity(17);
        titleView.setLetterSpacing(0.04F);
        float spacing = 15.36F;
        // In the wide layout the icon and title share one 44 dp row. Otherwise the icon sits
        // centred above the title with a 23.2 dp gap.
        if (wide) {
            LinearLayout titleRow = activity.createRow();
            titleRow.setGravity(17);
            titleRow.addView(iconView, new LinearLayout.LayoutParams(host.dp(36.0f), host.dp(36.0f)));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(WRAP_CONTENT, host.dp(44.0f));
            titleLp.leftMargin = host.dp(14.0f);
            titleRow.addView(titleView, titleLp);
            content.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, host.dp(44.0f)));
        } else {
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(host.dp(36.0f), host.dp(36.0f));
            iconLp.gravity = 1;
            content.addView(iconView, iconLp);
            host.addSpacer(content, 23.2F);
            content.addView(titleView);
        }
        // An empty message adds no spacer and no view, so topBar follows the title directly.
        // message must not be null.
        if (!message.isEmpty()) {
            host.addSpacer(content, wide ? 6.0f : 15.36F);
            TextView messageView = host.createTitle(message, 18.24F, wide ? 28.0f : 31.0f, 0xB3FFFFFF);
            messageView.setGravity(17);
            content.addView(messageView);
        }
        // topBar is always placed between the message and the buttons, even while it is empty.
        content.addView(topBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Gap above the buttons: 20 dp when wide, 38.4 dp when width is over 700, otherwise 15.36
        // dp.
        spacing = wide ? 20.0f : width > 700.0f ? 38.4F : 15.36F;
        host.addSpacer(content, spacing);
        buttonRow.setGravity(17);
        content.addView(buttonRow, new LinearLayout.LayoutParams(MATCH_PARENT, host.dp(wide ? 56.0f : 64.32F)));
        FrameLayout holder = new FrameLayout(activity);
        holder.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        closeButton = activity.createIconButton("关闭弹窗", "x", 12, new TaskRunner(16, this));
        DrawableTint.applyTint(closeButton.getCompoundDrawables()[0], RoundedDrawable.buildStateList(Color.WHITE));
        closeButton.setId(View.generateViewId());
        closeButton.setBackgroundDrawable(host.createBackground(0, 0, 22.0f, false));
        // 53 is TOP|RIGHT. The button sits 20.2 dp in from the close layer's top-right corner.
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(host.dp(42.24F), host.dp(42.24F), 53);
        closeLp.topMargin = host.dp(20.2F);
        closeLp.rightMargin = host.dp(20.2F);
        ViewGroup closeLayer = new FrameLayout(activity);
        closeLayer.setClipChildren(false);
        closeLayer.addView(closeButton, closeLp);
        // 49 is TOP|CENTER_HORIZONTAL. The layer is as wide as the card and 80 dp tall, and it is
        // handed to the layout listener on content.
        root.addView(closeLayer, new FrameLayout.LayoutParams(host.dp(width), host.dp(80.0f), 49));
        content.addOnLayoutChangeListener(new LayoutChangeListener2(1, closeLayer));
        dialog.setContentView(holder);
        Window window = dialog.getWindow();
        // The transparent window background and the cleared flag 2 (FLAG_DIM_BEHIND) leave only
        // the root's own scrim visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(2);
        // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN. Flag 131072 is FLAG_ALT_FOCUSABLE_IM, which
        // keeps this window from becoming the keyboard target.
        window.setSoftInputMode(3);
        window.addFlags(131072);
    }

    /**
     * Buttons split the row equally (width 0, weight 1). Every button after the first gets a 15.36
     * dp left gap, so three buttons have two gaps.
     */
    public final AlphaFadeView addButton(Runnable action, String text, boolean enabled) {
        AlphaFadeView button = host.createKey(action, text, enabled);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f);
        if (buttonRow.getChildCount() > 0) {
            params.leftMargin = host.dp(15.36F);
        }
        buttonRow.addView(button, params);
        return button;
    }

    public final void show(View focus) {
        Dialog dialog = this.dialog;
        dialog.show();
        // The size is set after show() so the window spans the whole screen under the centred
        // card.
        dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        // 5894 combines HIDE_NAVIGATION, FULLSCREEN, LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION,
        // LAYOUT_FULLSCREEN and IMMERSIVE_STICKY, which hides the system bars while the dialog is
        // up.
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        // Focus is requested after show(), once the view is attached. A null focus leaves the
        // default focus in place.
        if (focus != null) {
            focus.requestFocus();
        }
    }
}
