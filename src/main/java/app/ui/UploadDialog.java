/*
 * Builds a full-screen TV dialog that guides an upload. A dim scrim covers the screen, and a
 * centered card with a blurred background holds a title row with a close button, three numbered
 * steps beside a QR image and address line, an error line and a reconnect button. Sizes come from
 * a 960 px-wide design through UiFactory. The status, address, QR, error and reconnect views are
 * public fields, and showStarting returns the first three to their starting state.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadDialog {
    public final Activity activity;
    public final UiFactory styles;
    public final boolean chinese;
    public final TvDialog dialog;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final TextView statusText;
    public final TextView errorText;
    public final TextView addressText;
    public final BlurredBackgroundDrawable background;
    public final RoundedImageView qrImage;
    public final PressTextView reconnectButton;

    public UploadDialog(Activity activity,
                 boolean chinese,
                 WallpaperCommand view,
                 String title,
                 String detail,
                 ActionRunnable8 presetDismiss,
                 ActionRunnable8 presetReconnect,
                 String presetTitle) {
        this.activity = activity;
        // Scale is the screen width over 960; for example, a 1920 px-wide screen gives 2.0. The
        // value is passed to UiFactory, the blur drawable, the QR view and the close button
        // background.
        float scale = (float) activity.getResources().getDisplayMetrics().widthPixels / 960.0F;
        this.styles = new UiFactory(activity, scale);
        this.chinese = chinese;
        dialog = new TvDialog(activity);
        // A window feature must be requested before setContentView, which is called near the end
        // of the constructor.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(activity);
        View scrim = new View(activity);
        scrim.setBackgroundColor(0x35000000);
        // -1 is MATCH_PARENT, so the scrim fills the dialog; the -2 values below are WRAP_CONTENT.
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout card = new FrameLayout(activity);
        // The blur drawable gets the card, the scale, view and this dialog's executor. Blurring is
        // requested once, while the dialog is built.
        background = new BlurredBackgroundDrawable(card, scale, view, executor);
        card.setBackgroundDrawable(background);
        background.requestBlur();
        card.setElevation(styles.dp(18.0F));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int canvasWidth = styles.dp(30.0F);
        // The same value pads all four sides of the content.
        content.setPadding(canvasWidth, canvasWidth, canvasWidth, canvasWidth);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = styles.createTextView(title, 23);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all the header space left after the fixed 33-unit
        // close button; long titles end in an ellipsis.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // The close button has no text: a left compound icon and a content description identify
        // it. Its click action is a DeferredAction2 built from presetDismiss and the activity.
        PressTextView dismissButton = styles.createButton("", new DeferredAction2(presetDismiss, activity));
        dismissButton.setContentDescription(chinese ? "关闭上传" : "Close upload");
        dismissButton.setPadding(styles.dp(8.0F), styles.dp(8.0F), styles.dp(8.0F), styles.dp(8.0F));
        dismissButton.setCompoundDrawables(styles.createIconDrawable(12, -1, "x"), null, null, null);
        dismissButton.setBackgroundDrawable(RoundedButtonDrawable.create(0x99000000, 0x38FFFFFF, scale, 100.0F));
        header.addView(dismissButton, new LinearLayout.LayoutParams(styles.dp(33.0F), styles.dp(33.0F)));
        content.addView(header, new LinearLayout.LayoutParams(-1, styles.dp(42.0F)));

        LinearLayout body = new LinearLayout(activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setMinimumHeight(styles.dp(258.0F));
        LinearLayout steps = new LinearLayout(activity);
        steps.setOrientation(LinearLayout.VERTICAL);
        addStep(steps,
                "1",
                chinese ? "连接同一个局域网" : "Connect to the same local network",
                chinese ? "电视可使用 Wi-Fi 或网线连接" : "Your TV can use Wi-Fi or Ethernet",
                46);
        // Step two has no body text; its text column, returned by addStep, receives statusText
        // instead. Step three shows presetTitle and detail, while title goes to the header.
        LinearLayout stepTwoBody = addStep(steps,
                "2",
                chinese ? "手机扫码，或在电脑浏览器打开" : "Scan with your phone, or open on your computer",
                null,
                64);
        statusText = styles.createTextView(chinese ? "正在开启上传…" : "Starting upload…", 15);
        statusText.setPadding(0, styles.dp(8.0F), 0, 0);
        stepTwoBody.addView(statusText);
        addStep(steps, "3", presetTitle, detail, 46);
        body.addView(steps, new LinearLayout.LayoutParams(0, -2, 1.0F));

        View gap = new View(activity);
        // Fixed 28-unit spacer between the steps and the QR panel.
        body.addView(gap, new LinearLayout.LayoutParams(styles.dp(28.0F), 1));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        qrImage = new RoundedImageView(activity, scale);
        int qrPadding = styles.dp(13.0F);
        qrImage.setPadding(qrPadding, qrPadding, qrPadding, qrPadding);
        qrImage.setContentDescription(chinese ? "上传地址二维码" : "Upload address QR code");
        // FIT_CENTER keeps the whole code visible inside the padded 240-unit square.
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(qrImage, new LinearLayout.LayoutParams(styles.dp(240.0F), styles.dp(240.0F)));
        addressText = styles.createTextView("", 32);
        addressText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        addressText.setGravity(Gravity.CENTER);
        addressText.setLineSpacing(styles.dp(4.0F), 1.0F);
        // INVISIBLE rather than GONE keeps the view's 64-unit slot, so the layout does not shift
        // when an address appears.
        addressText.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(-1, styles.dp(64.0F));
        addressParams.topMargin = styles.dp(12.0F);
        panel.addView(addressText, addressParams);
        body.addView(panel, new LinearLayout.LayoutParams(styles.dp(260.0F), -2));

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = styles.dp(24.0F);
        content.addView(body, bodyParams);

        errorText = styles.createTextView("", 12);
        errorText.setTextColor(0xB3FFFFFF);
        errorText.setVisibility(View.GONE);
        Field accessibilityField = o.w_2.a;
        // A polite live region makes accessibility services announce changes to the error text
        // once it is shown.
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
        errorParams.topMargin = styles.dp(16.0F);
        content.addView(errorText, errorParams);

        reconnectButton = styles.createButton(chinese ? "重新连接" : "Reconnect", presetReconnect);
        reconnectButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams reconnectParams = new LinearLayout.LayoutParams(-2, -2);
        reconnectParams.topMargin = styles.dp(12.0F);
        content.addView(reconnectButton, reconnectParams);
        // Links up and down D-pad focus between the close and reconnect buttons.
        dismissButton.setNextFocusDownId(reconnectButton.getId());
        reconnectButton.setNextFocusUpId(dismissButton.getId());

        card.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(card, new FrameLayout.LayoutParams(styles.dp(740.0F), -2, Gravity.CENTER));
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Transparent window background and no system dim, so only the scrim darkens the
            // screen.
            window.setDimAmount(0.0F);
            // Immersive sticky mode, with the status and navigation bars hidden, keeps the dialog
            // full screen.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        dialog.setOnShowListener(new DialogShowListener(this, dismissButton, 1));
    }

    /**
     * Adds one step row: a 23-unit round badge with the number, and a weighted text column with
     * the title plus a dimmer body line only when body is non-null. Rows after the first get a
     * 12-unit top margin. Returns the text column so callers can append views to it.
     */
    public final LinearLayout addStep(LinearLayout parent, String number, String title, String body, int minHeight) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        TextView badge = styles.createTextView(number, 11);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundDrawable(styles.createRoundedBackground(0x99000000, 0, 100.0F, 0.0F));
        row.addView(badge, new LinearLayout.LayoutParams(styles.dp(23.0F), styles.dp(23.0F)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(styles.dp(11.0F), styles.dp(2.0F), 0, 0);
        text.addView(styles.createTextView(title, 13));
        if (body != null) {
            TextView bodyView = styles.createTextView(body, 11);
            bodyView.setTextColor(0xB3FFFFFF);
            bodyView.setPadding(0, styles.dp(5.0F), 0, 0);
            text.addView(bodyView);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // minHeight is given in design units and goes through styles.dp like the other sizes.
        row.setMinimumHeight(styles.dp(minHeight));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (parent.getChildCount() > 0) {
            params.topMargin = styles.dp(12.0F);
        }
        parent.addView(row, params);
        return text;
    }

    /**
     * Resets the status, address and QR views to the starting state; the error text and reconnect
     * button are left unchanged.
     */
    public final void showStarting() {
        String starting = chinese ? "正在开启上传…" : "Starting upload…";
        statusText.setText(starting);
        statusText.setVisibility(View.VISIBLE);
        addressText.setText("");
        addressText.setContentDescription(null);
        addressText.setVisibility(View.INVISIBLE);
        qrImage.setImageDrawable(null);
    }
}
