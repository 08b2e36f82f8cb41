package app.ui;

import app.dispatch.StatusReporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class VersionIndicator extends FrameLayout {
    private static final int W = 1920;
    private static final int H = 850;
    private static final int RECOVERY_LINK_X = 1792;
    private static final int RECOVERY_VALUE_WIDTH = 394;
    private static final int TITLE_WHITE = 0xFFFFFFFF;
    private static final int TITLE_DIM = 0xB3FFFFFF;

    public final OverlayFrameLayout content;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Typeface typeface;
    public final TextView memoryValue;
    public final TextView storageValue;
    public final TextView displayValue;
    public final TextView displayLabel;
    public final TextView checkUpdateButton;
    public final TextView licenseLink;
    public final TextView upstreamLink;
    public final TextView recoveryLink;
    public final TextView recoveryValue;
    public boolean initialized;
    /** An update is available; the content layer then draws a dot on the check-update button. */
    public boolean showIndicator;
    public final MenuAction onPrimaryAction;

    public VersionIndicator(LicensePage context, CharSequence appName, String versionName,
        String channelText, StatusReporter deviceInfo, MenuAction primaryAction,
        MenuAction licenseAction, MenuAction upstreamAction, UpdateAction checkUpdateAction,
        MenuAction recoveryAction) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setTag("about-native");
        onPrimaryAction = primaryAction;
        // Below API 26 the asset font is not loaded and the system sans-serif is used instead.
        typeface = Build.VERSION.SDK_INT >= 26
                ? Typeface.createFromAsset(context.getAssets(), "fonts/outfit.ttf")
            : Typeface.create("sans-serif", Typeface.NORMAL);
        content = new OverlayFrameLayout(this, context, 0);
        content.setClipChildren(false);
        // The pivot sits at the top-left so that scaling in onSizeChanged starts from the origin.
        // The centring translation there depends on this.
        content.setPivotX(0);
        content.setPivotY(0);
        addView(content, new LayoutParams(W, H));

        var iconImage = new ImageView(context);
        iconImage.setImageResource(2131099703);
        addPositioned(iconImage, 24, 50, 152, 152);

        addText(appName, 84, 500, TITLE_WHITE, 24, 270, 470, 110, "app-name")
            .setLetterSpacing(-0.028846154f);
        var versionLabel = addText("版本 " + versionName, 28, 400, TITLE_WHITE, 24, 412, 470, 42,
            "version-name");
        // The channel chip starts 16 px after the version text, which begins at x = 24. For
        // example, text measuring 150.2 px gives ceil 151 + 40 = 191. The label already has its
        // size and typeface at this point, so the measurement matches what is drawn.
        TextView chLabel = addText(channelText, 21, 400, TITLE_DIM,
            (int) Math.ceil(versionLabel.getPaint().measureText(
                versionLabel.getText().toString())) + 40, 412, 94, 42, "version-channel");
        chLabel.setGravity(Gravity.CENTER);
        RoundRectDrawable channelBg = new RoundRectDrawable(1.0f);
        channelBg.setColor(0x0DFFFFFF);
        channelBg.setCornerRadius(8.0f);
        channelBg.setStroke(1, 0x26FFFFFF);
        chLabel.setBackgroundDrawable(channelBg);

        // No tag is passed here because setupLinkView sets "check-update" afterwards.
        checkUpdateButton = addText("检查更新", 28, 400, TITLE_WHITE, 24, 560, 400, 72, null);
        checkUpdateButton.setGravity(Gravity.CENTER);
        setupLinkView(checkUpdateButton, "check-update", 24, 560, 400, 72, checkUpdateAction);
        checkUpdateButton.setBackgroundDrawable(
            RoundedButtonDrawable.create(0x0DFFFFFF, 0x26FFFFFF, 1.0f, 36.0f));

        addDivider(540, 20, 1, 744);
        addDivider(1308, 20, 1, 744);

        addText("电视信息", 34, 500, TITLE_WHITE, 600, 20, 670, 48, null);
        TextView modelLabel = addText((String) deviceInfo.context, 36, 500, TITLE_WHITE, 600, 76,
            670, 120, "device-model");
        styleValueText(modelLabel);
        addText((String) deviceInfo.summary, 27, 400, TITLE_DIM, 600, 196, 670, 40,
            "device-brand");
        addDivider(600, 244, 670, 1);
        addInfoRow("安卓版本", (String) deviceInfo.owner, 600, 266, 338, "device-android");
        addInfoRow("CPU", (String) deviceInfo.settings, 966, 266, 304, "device-cpu");
        addInfoRow("系统架构", (String) deviceInfo.handler, 600, 388, 338, "device-abis");
        memoryValue = addInfoRow("运行内存", "正在读取", 966, 388, 304,
            "device-memory");
        storageValue = addInfoRow("存储空间", "正在读取", 600, 510, 338,
            "device-storage");
        displayLabel = addText("当前显示模式", 24, 400, TITLE_DIM, 966, 510, 304, 34,
            "device-display-label");
        displayValue = addText("正在读取", 28, 400, TITLE_WHITE, 966, 548, 304, 78,
            "device-display");
        styleValueText(displayValue);
        addDivider(600, 638, 670, 1);
        addText("固件版本", 24, 400, TITLE_DIM, 600, 654, 670, 34, null);
        TextView buildLabel = addText((String) deviceInfo.memoryStats, 28, 400, TITLE_WHITE, 600,
            692, 670, 84, "device-firmware");
        styleValueText(buildLabel);

        addText("开源项目", 34, 500, TITLE_WHITE, 1368, 20, 528, 48, null);
        addText("code.example/quiet-tv", 26, 400, TITLE_WHITE, 1368, 96,
            528, 46, "source-address");
        addDivider(1368, 176, 528, 1);

        RoundedImageView qrView = new RoundedImageView(getContext(), 2.0f);
        qrView.setTag("official-qr");
        qrView.setContentDescription("QQ 群二维码");
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setPadding(4, 4, 4, 4);
        addPositioned(qrView, 1392, 232, 480, 480);
        final String qrAssetPath = "phone-settings/assets/qq-group.webp";
        Bitmap qrBitmap;
        try (InputStream input = getContext().getAssets().open(qrAssetPath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off density scaling keeps the bitmap at the asset's own pixel size.
            options.inScaled = false;
            qrBitmap = BitmapFactory.decodeStream(input, null, options);
            // A missing or undecodable asset throws, so the view cannot be constructed without the
            // QR image.
            if (qrBitmap == null) {
                throw new IllegalStateException("Invalid QR asset: " + qrAssetPath);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Missing QR asset", error);
        }
        qrView.setImageBitmap(qrBitmap);
        addText("扫码进 QQ 交流群", 24, 400, TITLE_DIM, 1408, 736, 448, 34,
            null).setGravity(Gravity.CENTER);

        addDivider(24, 784, 1872, 1);

        final TextView mitText = addText("MIT 许可证 ↗", 24, 400, TITLE_DIM, 17, 796, 184,
            42, null);
        mitText.setPadding(7, 0, 7, 0);
        setupLinkView(mitText, "license-link", 17, 796, 184, 42, licenseAction);
        licenseLink = mitText;
        addText("基于", 24, 400, 0x73FFFFFF, 235, 796, 56, 42, null);
        final TextView upstreamText = addText("tv-vibehack", 24, 400, TITLE_DIM, 295, 796,
            164, 42, null);
        upstreamText.setPadding(7, 0, 7, 0);
        setupLinkView(upstreamText, "upstream-link", 295, 796, 164, 42, upstreamAction);
        upstreamLink = upstreamText;
        addText("感谢 Jordan", 24, 400, 0x73FFFFFF, 500, 796, 260, 42, null);
        final TextView recoveryText = addText("恢复码", 24, 400, TITLE_DIM, RECOVERY_LINK_X,
            796, 104, 42, null);
        setupLinkView(recoveryText, "recovery-link", RECOVERY_LINK_X, 796, 104, 42,
            recoveryAction);
        recoveryLink = recoveryText;
        // This replaces the focus listener that setupLinkView installed, because a view holds only
        // one.
        recoveryLink.setOnFocusChangeListener(new FocusListener(this, 0));
        // The value box spans 1370 to 1764, which leaves a 28 px gap before the recovery link at
        // 1792. It starts empty and invisible.
        recoveryValue = addText("", 24, 400, TITLE_WHITE,
            1370, 796, RECOVERY_VALUE_WIDTH, 42,
            "recovery-value");
        recoveryValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        recoveryValue.setVisibility(INVISIBLE);
    }

    public static void styleValueText(TextView view) {
        // This undoes the single-line setting from addText, allowing two top-aligned lines that
        // still end with an ellipsis.
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setGravity(Gravity.LEFT | Gravity.TOP);
    }

    public final void setupLinkView(TextView view, String tag, int x, int y, int width,
        int height,
        Runnable action) {
        // Views from addText are already attached, so for them the coordinates passed here are
        // ignored. Only unattached views are placed with them.
        if (view.getParent() == null) {
            addPositioned(view, x, y, width, height);
        }
        view.setBackgroundDrawable(
            RoundedButtonDrawable.create(0, 0, 2.0f, 5.0f));
        view.setTag(tag);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnClickListener(new ClickAction2(action, 0));
        view.setOnFocusChangeListener(new FocusListener(this, 1));
    }

    public final void addDivider(int x, int y, int width, int height) {
        final View divider = new View(getContext());
        divider.setBackgroundColor(0x25FFFFFF);
        addPositioned(divider, x, y, width, height);
    }

    public final TextView addText(CharSequence text, float sp, int weight, int color,
        int x, int y, int width, int height, String tag) {
        final TextView view = new TextView(getContext());
        view.setText(text);
        view.setTag(tag);
        view.setTextColor(color);
        // Sizes are raw pixels on the 1920x850 canvas, not scaled units, because the whole
        // container is scaled as one piece.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
        // Only API 28+ accepts a numeric weight. Older versions fall back to bold at 600 and
        // above, so 500 draws as normal weight there.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setTypeface(Typeface.create(typeface, weight, false));
        } else {
            view.setTypeface(Typeface.create(typeface,
                weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        }
        // The 'wght' axis only matters for the asset font, which is loaded only on API 26+.
        if (Build.VERSION.SDK_INT >= 26)
            view.setFontVariationSettings("'wght' " + weight);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        addPositioned(view, x, y, width, height);
        return view;
    }

    public final TextView addInfoRow(String label, String value, int x, int y, int width,
        String tag) {
        // A row is 116 px tall: a 34 px label, a 4 px gap, and a 78 px value. Callers space rows
        // 122 px apart (266, 388, 510).
        addText(label, 24, 400, TITLE_DIM, x, y, width, 34, null);
        TextView text = addText(value, 28, 400, TITLE_WHITE, x, y + 38, width, 78, tag);
        styleValueText(text);
        return text;
    }

    public final void addPositioned(View child, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        content.addView(child, params);
    }

    // Scales the fixed 1920x850 layout to fit the view and centres it.
    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The smaller ratio keeps the whole 1920x850 canvas visible and leaves bars on the other
        // axis. For a 1280x720 view the scale is min(0.667, 0.847) = 0.667, the canvas becomes
        // 1280x567, and it is shifted down by (720 - 567) / 2 ≈ 77.
        float scale = Math.min(width / (float) W, height / (float) H);
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setTranslationX((width - W * scale) / 2f);
        content.setTranslationY((height - H * scale) / 2f);
    }
}
