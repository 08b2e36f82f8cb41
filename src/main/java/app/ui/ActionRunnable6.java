/*
 * Runs one of two UploadController actions when executed: kind 0 starts the upload, and every
 * other kind hides the overlay.
 */
package app.ui;

public final class ActionRunnable6 implements Runnable {
    public final int kind;
    public final UploadController target;

    public ActionRunnable6(final UploadController uploadController, final int kind) {
        this.kind = kind;
        this.target = uploadController;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                target.startUpload();
                break;
            }
            default: {
                target.hideOverlay();
                break;
            }
        }

    }
}
