package app.ui;

import android.app.Dialog;
import android.view.View;

/** The Cancel button of the wallpaper delete confirmation: closes it and deletes nothing. */
public final class CancelClickListener implements View.OnClickListener {
    public final WallpaperScreen screen;
    public final Dialog dialog;

    public CancelClickListener(WallpaperScreen screen, Dialog dialog) {
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
