package app.graphics;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Tints a drawable, with one colour or with a colour state list that follows the view's state
 * (focused, selected, disabled...). Callers mutate the drawable first when it is shared.
 */
public final class DrawableTint {
    private DrawableTint() {
    }

    public static void applyTint(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }
}
