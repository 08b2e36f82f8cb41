package app.ui;

import android.content.Context;

import androidx.activity.ComponentDialog;

/**
 * The wallpaper screen's picker dialog. WallpaperScreen fills, styles and shows it; Back goes
 * through the dialog's back dispatcher, where the screen adds its DismissDialogCallback.
 */
public final class PickerDialog extends ComponentDialog {
    public final WallpaperScreen screen;

    public PickerDialog(WallpaperScreen screen, Context context) {
        super(context);
        this.screen = screen;
    }
}
