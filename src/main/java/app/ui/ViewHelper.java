/*
 * Static helpers for text weight, the bundled variable typeface, the focus highlight, animator
 * state and broadcast receiver registration. Typefaces are built anew on each call from the asset
 * font with a 'wght' variation setting. Receivers are registered as either exported or not
 * exported.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.core.ScreenOffReceiver;

public abstract class ViewHelper {

    public static void applyLightWeight(TextView target) {
        // The weight is set through font variation settings, so it applies only to variable fonts.
        target.setFontVariationSettings("'wght' 300");
    }

    // Outfit typeface at bold weight
    public static Typeface createBoldTypeface(Context context) {
        return new Typeface.Builder(context.getAssets(), "fonts/outfit.ttf").setFontVariationSettings("'wght' 700").build();
    }

    // Turns off the default focus highlight drawn by the framework
    public static void disableFocusHighlight(View target) {
        target.setDefaultFocusHighlightEnabled(false);
    }

    /**
     * This and areAnimationsEnabled read the same system setting, so they always agree.
     */
    public static boolean areAnimatorsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    public static boolean areAnimationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    // Outfit typeface at the given variable font weight
    public static Typeface createOutfitTypeface(Context context, int weight) {
        // Example: weight 500 gives the settings string 'wght' 500.
        return new Typeface.Builder(context.getAssets(), "fonts/outfit.ttf").setFontVariationSettings("'wght' " + weight).build();
    }

    // Receivers Methods
    public static void registerExportedReceiver(Context context, ScreenOffReceiver receiver, IntentFilter intentFilter) {
        // An exported receiver can get broadcasts from other apps; the not-exported variant below
        // accepts only this app and the system.
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void registerPrivateReceiver(Context context, ScreenOffReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
