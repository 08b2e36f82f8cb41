package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action of the wallpaper settings' custom rotation interval (kind 0): the keyboard's
 * "Done" applies the typed interval as the settings' own apply does, which refuses values outside
 * 1 to 1440 minutes.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final WallpaperSettings owner;

    public EditorActionHandler(int kind, WallpaperSettings owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        owner.apply();
        return true;
    }
}
