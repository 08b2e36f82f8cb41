/*
 * Builds a full-screen rest screen in one of three themes: a title, three text lines and two
 * buttons with linked focus, placed on a content layer above a center-cropped background image.
 * Positions are given on a 1920 x 1080 design canvas. Whenever the measured size changes,
 * onMeasure derives one scale factor and converts every design rectangle and text size through
 * placeView. The constructor starts a LoadTask2 on a single-thread executor and passes it whether
 * the device is short of memory.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import compat.IconLoader;
import app.graphics.DrawableTint;

import home.quiet.tv.ChildBlockActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen child rest screen in one of three themes, laid out on a 1920 x 1080 design canvas
 * that is scaled to fit the view.
 */
public final class PreviewImageHolder extends FrameLayout {

    /**
     * Indexed by variant to build the view tag, so the constructor throws unless variant is 0, 1
     * or 2.
     */
    public static final String[] themeNames = {"forest", "cloud", "space"};

    /**
     * Variant 2 uses light secondary text on a black fallback, and the other variants use dark
     * text on white. Variant also selects the layout in onMeasure.
     */
    public final int variant;

    public final ImageView imageView;

    public final FrameLayout contentLayer;

    public final TextView titleView;

    public final TextView messageView;

    public final TextView detailView;

    public final TextView hintView;

    public final AlphaFadeView primaryButton;

    public final AlphaFadeView secondaryButton;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Bitmap backgroundBitmap;

    /**
     * Holds the last measured size. Layout is rebuilt only when a measure pass brings a different
     * width or height, and both values start at zero.
     */
    public int lastWidth;

    public int lastHeight;

    public boolean sizeValid;

    /**
     * Factor from design units to pixels. It stays 1 until the first measure pass sets it.
     */
    public float scale = 1f;

    public PreviewImageHolder(final ChildBlockActivity activity, int variant, boolean daily, final ChildBlockRunnable onHome, final ChildBlockRunnable onParental) {
        super(activity);
        this.variant = variant;
        setTag("child-rest-" + themeNames[variant]);
        int hintColor = variant == 2 ? 0xffffffff : 0xe6000000;
        int messageColor = variant == 2 ? 0xb3ffffff : 0x99000000;
        int actionColor = variant == 2 ? 0xe6ffffff : 0xe6000000;
        int fallback = variant == 2 ? Color.BLACK : Color.WHITE;
        setBackgroundColor(fallback);
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The image is added first so that the content layer, added next, draws above it. The -1
        // values mean MATCH_PARENT.
        addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        contentLayer = new FrameLayout(activity);
        // Clipping is turned off so children can draw past their own bounds and past the layer's
        // padding.
        contentLayer.setClipChildren(false);
        contentLayer.setClipToPadding(false);
        addView(contentLayer);

        titleView = createText(0xffffffff, "Quiet TV", true);
        messageView = createText(messageColor, "", false);
        messageView.setText(daily ? "今天的观看时间结束啦" : "这一轮观看结束啦");
        detailView = createText(hintColor,
                variant == 1 ? "看了这么久，我们休息一下吧" : "看了这么久，\n我们休息一下吧", true);
        detailView.setLineSpacing(0, 1.13f);
        // From API 28, fallback line spacing is turned off so taller fallback glyphs do not
        // stretch the 1.13 line spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            detailView.setFallbackLineSpacing(false);
        }
        hintView = createText(messageColor,
                variant == 0 ? "伸个懒腰，和小熊一起放松一下。"
                        : (variant == 1 ? "让眼睛歇一歇，和小云朵伸个懒腰。" : "小小探险家，也需要休息一下。"),
                false);

        primaryButton = activity.createButton("好呀，去休息", onHome);
        primaryButton.setId(View.generateViewId());
        primaryButton.setTextColor(RoundedDrawable.buildStateList(variant == 2 ? 0xe6000000 : 0xffffffff));
        secondaryButton = activity.createButton("家长授权", onParental);
        secondaryButton.setId(View.generateViewId());
        secondaryButton.setTextColor(RoundedDrawable.buildStateList(messageColor));
        primaryButton.setContentDescription("好呀，去休息，返回桌面");
        secondaryButton.setContentDescription("家长授权");
        primaryButton.setSingleLine(true);
        secondaryButton.setSingleLine(true);
        primaryButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        primaryButton.setBackgroundDrawable(createBackground(actionColor));
        secondaryButton.setBackgroundDrawable(createBackground(0));
        // The icon is mutated before tinting so the tint applies only to this copy. Its bounds are
        // set later in onMeasure.
        Drawable lockIcon = IconLoader.wrap(new VectorIcon("lock-keyhole")).mutate();
        DrawableTint.applyTint(lockIcon, RoundedDrawable.buildStateList(messageColor));
        secondaryButton.setCompoundDrawables(lockIcon, null, null, null);
        contentLayer.addView(primaryButton);
        contentLayer.addView(secondaryButton);
        // Every direction from each button points to the other one, so D-pad focus moves only
        // between the two buttons.
        primaryButton.setNextFocusDownId(secondaryButton.getId());
        primaryButton.setNextFocusUpId(secondaryButton.getId());
        primaryButton.setNextFocusLeftId(secondaryButton.getId());
        primaryButton.setNextFocusRightId(secondaryButton.getId());
        secondaryButton.setNextFocusUpId(primaryButton.getId());
        secondaryButton.setNextFocusDownId(primaryButton.getId());
        secondaryButton.setNextFocusLeftId(primaryButton.getId());
        secondaryButton.setNextFocusRightId(primaryButton.getId());
        primaryButton.requestFocus();
        // Low-RAM devices and small heaps get a lighter background load.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service counts as not low on memory. A memory class of 128 MB or less counts
        // as low.
        final boolean lowRam = activityManager != null
                && (activityManager.isLowRamDevice() || activityManager.getMemoryClass() <= 128);
        // The background load starts during construction, on the executor's single thread.
        executor.execute(new LoadTask2(PreviewImageHolder.this, lowRam, activity, 2));
    }

    /**
     * Adds the view to the content layer at once, so creation order sets drawing order. Size and
     * position come later from placeView.
     */
    public final TextView createText(int color, String text, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        contentLayer.addView(view);
        return view;
    }

    public final RoundedDrawable createBackground(int color) {
        // The density passed on is screen width over 960, for example 2 on a display 1920 pixels
        // wide.
        float density = getResources().getDisplayMetrics().widthPixels / 960f;
        return new RoundedDrawable(density, 100f, 100f, color, variant == 2 ? 0x1fffffff : 0x1f000000, false, false);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Layout params are rebuilt only when the size changes. An unchanged size goes straight to
        // the superclass measure.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            // The smaller ratio keeps the whole canvas visible. 1280 x 720 gives 0.667 and a 1280
            // x 720 canvas. 1920 x 1200 gives 1 and a 1920 x 1080 canvas, centered with 60 pixels
            // above and below.
            scale = Math.min(width / 1920f, height / 1080f);
            int canvasWidth = Math.round(1920f * scale);
            int canvasHeight = Math.round(1080f * scale);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                    canvasWidth, canvasHeight, Gravity.CENTER);
            contentLayer.setLayoutParams(contentParams);
            placeView(titleView, 72f, 48f, 320f, 60f, 44f);
            TextView mainText = messageView;
            TextView bodyText = detailView;
            TextView tipText = hintView;
            AlphaFadeView homeButton = primaryButton;
            AlphaFadeView parentalButton = secondaryButton;
            // Each theme places the same five views at its own design coordinates. Variant 1 also
            // centers the three text lines.
            if (variant == 0) {
                placeView(mainText, 1140f, 194f, 708f, 62f, 40f);
                placeView(bodyText, 1140f, 278f, 708f, 246f, 88f);
                placeView(tipText, 1140f, 540f, 708f, 86f, 36f);
                placeView(homeButton, 1190f, 684f, 590f, 140f, 42f);
                placeView(parentalButton, 1330f, 858f, 320f, 76f, 34f);
            } else if (variant == 1) {
                mainText.setGravity(Gravity.CENTER);
                bodyText.setGravity(Gravity.CENTER);
                tipText.setGravity(Gravity.CENTER);
                placeView(mainText, 300f, 572f, 1320f, 62f, 40f);
                placeView(bodyText, 160f, 644f, 1600f, 120f, 80f);
                placeView(tipText, 280f, 774f, 1360f, 68f, 36f);
                placeView(homeButton, 704f, 858f, 512f, 112f, 40f);
                placeView(parentalButton, 1610f, 968f, 240f, 70f, 30f);
            } else {
                placeView(mainText, 128f, 220f, 850f, 66f, 40f);
                placeView(bodyText, 128f, 290f, 850f, 250f, 92f);
                placeView(tipText, 128f, 550f, 850f, 74f, 36f);
                placeView(homeButton, 128f, 664f, 640f, 124f, 42f);
                placeView(parentalButton, 128f, 818f, 310f, 76f, 34f);
            }
            // Index 0 is the lock icon set as the left drawable in the constructor. It is sized
            // here to 24 design units.
            Drawable icon = parentalButton.getCompoundDrawables()[0];
            icon.setBounds(0, 0, Math.round(24f * scale), Math.round(24f * scale));
            parentalButton.setCompoundDrawables(icon, null, null, null);
            parentalButton.setCompoundDrawablePadding(Math.round(16f * scale));
            // Center icon and label together inside the fixed-width button.
            int buttonWidth = parentalButton.getLayoutParams().width;
            int contentWidth = icon.getBounds().width() + parentalButton.getCompoundDrawablePadding()
                    + Math.round(parentalButton.getPaint().measureText(parentalButton.getText().toString()));
            // Half the spare width goes on each side, which centers icon, gap and label together.
            // At scale 1, a 320-wide button with a 24 icon, a 16 gap and a 120 label gets 80 on
            // each side. Content wider than the button gets no padding.
            int sidePadding = Math.max(0, (buttonWidth - contentWidth) / 2);
            parentalButton.setPadding(sidePadding, 0, sidePadding, 0);
            int primarySidePadding = Math.round(18f * scale);
            homeButton.setPadding(primarySidePadding, 0, primarySidePadding, 0);
        }
        // Runs after the new layout params are set, so this pass measures the children at their
        // new sizes.
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Converts a design rectangle to pixels by multiplying by scale and rounding. The last
     * argument is used as a pixel size at design scale, not as sp.
     */
    public final void placeView(View view, float left, float top, float width, float height, float sp) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(width * scale), Math.round(height * scale));
        params.leftMargin = Math.round(left * scale);
        params.topMargin = Math.round(top * scale);
        view.setLayoutParams(params);
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        }
    }

}
