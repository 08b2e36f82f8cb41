/*
 * Runs one of two actions on a WallpaperUploadController: kind 0 closes its dialog, and any other
 * kind value calls restart.
 */
package app.ui;

public final class ActionRunnable8 implements Runnable {
    public final WallpaperUploadController target;
    public final int kind;

    public ActionRunnable8(WallpaperUploadController target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                target.closeDialog();
                break;
            default:
                target.restart();
                break;
        }
    }
}
