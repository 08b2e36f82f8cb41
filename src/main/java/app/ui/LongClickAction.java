/*
 * Long-click handler whose kind picks the action. Kind 0 asks a media library panel to confirm
 * removing a theme. Any other kind asks a wallpaper screen to confirm deleting the payload string.
 */
package app.ui;

import android.view.View;

public final class LongClickAction implements View.OnLongClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public LongClickAction(final Object target, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(final View view) {
        switch (kind) {
            case 0:
                final MediaLibraryPanel panel = (MediaLibraryPanel) target;
                final ThemeInfo wallpaper = (ThemeInfo) payload;
                panel.confirmRemove(wallpaper.themeId);
                break;
            default:
                ((WallpaperScreen) target).confirmDelete(0, 0L, (String) payload);
                break;
        }
        // The long click is always reported as consumed, for every kind.
        return true;
    }
}
