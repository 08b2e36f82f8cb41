package app.ui;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;

import app.ui.TagKeys;

/**
 * Builds a label that can end in a check-mark icon, drawn by a span over one object-replacement
 * character added to the end of the text.
 */
public abstract class CheckLabelDrawable extends Drawable {
    public static CharSequence labelWithCheck(String str, boolean z, float f) {
        if (!z) {
            return str;
        }
        String str2 = TagKeys.concat(str, "\ufffc");
        SpannableString spannableString = new SpannableString(str2);
        VectorIcon animatedRenderer = new VectorIcon("check");
        // Sizes scale with f: at f = 2 the icon is round(21.12) = 21 px square and the span gets
        // round(9.6) = 10.
        int round = Math.round(10.56f * f);
        int round2 = Math.round(4.8f * f);
        animatedRenderer.setBounds(0, 0, round, round);
        spannableString.setSpan(new BadgeSpan(round2, round, animatedRenderer), str.length(), str2.length(), 33);
        return spannableString;
    }
}
