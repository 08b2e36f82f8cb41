package app.ui;

/**
 * Result of a load that a wallpaper settings dialog asked for, picked by kind. Kind 9 ends the
 * "refresh wallpaper" request of the daily-wallpaper details dialog: while that dialog is still the
 * open one, its details and refresh button are brought up to date; on success the settings page and
 * the backdrop show the new image, on failure the message is shown as a warning.
 */
public final class DeleteTask implements ResultCallback2 {
    public final WallpaperSettings owner;
    public final SheetDialog dialog;
    public final int kind;

    public DeleteTask(WallpaperSettings owner, SheetDialog dialog, int kind) {
        this.owner = owner;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onResult(String message, boolean ok) {
        switch (kind) {
            default: {
                WallpaperSettings settings = owner;
                HostActivity activity = settings.activity;
                // A result for a dialog that has been closed or rebuilt since is dropped.
                if (settings.detailsDialog != dialog || activity.isFinishing()) {
                    return;
                }
                settings.updateDetails();
                if (ok) {
                    settings.refreshView();
                    settings.updatePreview();
                    activity.loadBackdrop();
                    return;
                }
                if (message != null && !message.isEmpty()) {
                    Toaster.showWarning(activity, message);
                }
            }
        }
    }
}
