/*
 * Creates pre-styled buttons, text views and drawables for an Activity. dp sizes are converted
 * with the density passed in, not one read from resources. createSmallButton starts from
 * createButton and overrides its text size, padding, min height and background. createIconDrawable
 * tints a vector icon with a separate colour for the disabled state.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import compat.IconLoader;
import app.graphics.DrawableTint;

public final class UiFactory {
    public final Context context;
    public final float density;

    public UiFactory(Activity activity, float density) {
        this.context = activity;
        this.density = density;
    }

    /**
     * Rounds to the nearest pixel; for example, 13dp at density 1.5 is 19.5, which rounds to 20.
     */
    public final int dp(float value) {
        return Math.round(value * density);
    }

    public final PressTextView createButton(String label, Runnable action) {
        PressTextView button = new PressTextView(context);
        button.setSoundEffectsEnabled(false);
        button.setText(label);
        // Unit 0 means raw pixels, so the dp conversion here is the only scaling applied.
        button.setTextSize(0, dp(12));
        button.setIncludeFontPadding(false);
        button.setTypeface(Typeface.create("sans-serif", 0));
        button.setId(View.generateViewId());
        button.setFocusable(true);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(-1);
        button.setMinHeight(dp(38));
        int horizontalPadding = dp(13);
        int verticalPadding = dp(9);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        Drawable background = RoundedButtonDrawable.create(0xFF000000, 0x38FFFFFF, density, 100.0f);
        button.setBackgroundDrawable(background);
        button.setOnClickListener(new ClickAction2(action, 10));
        return button;
    }

    public final Drawable createIconDrawable(int size, int iconColor, String pathData) {
        VectorIcon icon = new VectorIcon(pathData);
        Drawable drawable = IconLoader.wrap(icon).mutate();
        // State lists are matched in order. The first entry matches when enabled is not set, and
        // the empty set matches everything else, so the disabled colour has to come first.
        int[][] states = new int[][]{{-android.R.attr.state_enabled}, new int[0]};
        int[] colors = new int[]{0x73FFFFFF, iconColor};
        DrawableTint.applyTint(drawable, new ColorStateList(states, colors));
        // Bounds form a square of size dp on each side.
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    public final PressTextView createSmallButton(String label, Runnable action) {
        PressTextView button = createButton(label, action);
        button.setTextSize(0, dp(11));
        button.setSingleLine(true);
        // The min height is reset to 0 and the vertical padding removed, so the small button is
        // only as tall as its text.
        button.setMinHeight(0);
        int hPadding = dp(5);
        button.setPadding(hPadding, 0, hPadding, 0);
        Drawable background = RoundedButtonDrawable.create(0, 0x38FFFFFF, density, 100.0f);
        button.setBackgroundDrawable(background);
        return button;
    }

    public final TextView createTextView(String text, int sizeDp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(-1);
        textView.setTextSize(0, dp(sizeDp));
        textView.setIncludeFontPadding(false);
        // Sizes of 23 or more use the medium family; for example, 24 is medium and 13 is regular.
        String family = sizeDp >= 23 ? "sans-serif-medium" : "sans-serif";
        textView.setTypeface(Typeface.create(family, 0));
        return textView;
    }

    public final RoundedGradientDrawable createRoundedBackground(int fillColor, int strokeColor, float cornerDp, float strokeDp) {
        RoundedGradientDrawable drawable = new RoundedGradientDrawable(density);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(cornerDp));
        drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }
}
