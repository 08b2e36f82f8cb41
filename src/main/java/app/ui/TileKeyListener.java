package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Keys on a wallpaper tile of the picker (kind 1). Holding OK (or Enter) until the key repeats
 * asks to delete the tile's imported wallpaper; the held key and its down time go to the
 * confirmation, so the same press cannot also press a button of that dialog.
 */
public final class TileKeyListener implements View.OnKeyListener {
    public final WallpaperScreen screen;
    public final String key;
    public final int kind;

    public TileKeyListener(WallpaperScreen screen, String key, int kind) {
        this.screen = screen;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        if (!ok || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() == 0) {
            return false;
        }
        if (event.getRepeatCount() == 1) {
            screen.confirmDelete(keyCode, event.getDownTime(), key);
        }
        return true;
    }
}
