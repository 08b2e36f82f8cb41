/*
 * Runnable that reports an install failure on ApkInstallActivity. Code 0 also replaces the
 * progress text with a cannot-install message, and any other code only shows the described error.
 * Both branches do nothing once the activity's destroyed2 flag is set, so a late failure never
 * touches views of a closed screen.
 */
package app.ui;

import home.quiet.tv.ApkInstallActivity;

public final class InstallErrorRunnable implements Runnable {
    public final int action;
    public final ApkInstallActivity activity;
    public final Exception error;

    public InstallErrorRunnable(
            ApkInstallActivity activity,
            Exception error,
            int action
    ) {
        this.action = action;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ApkInstallActivity metadata = activity;
                Exception metadataError = error;
                if (!metadata.destroyed2) {
                    metadata.progressText.setText("无法安装此文件");
                    // describeError turns the exception into the text the user sees; the exception
                    // itself is kept from construction time.
                    metadata.showError(
                            ApkInstallActivity.describeError(metadataError)
                    );
                }
                break;
            default:
                ApkInstallActivity rejected = activity;
                Exception rejectedError = error;
                if (!rejected.destroyed2) {
                    rejected.showError(
                            ApkInstallActivity.describeError(rejectedError)
                    );
                }
                break;
        }
    }
}
