/*
 * Stops a ChildBridgeServer and closes its sheet dialog on behalf of a ChildQrCard. Mode 0 does
 * the work directly; any other mode reposts the task as mode 0 through owner.owner.post.
 */
package app.ui;

import java.io.IOException;

public final class StopConnectionTask implements Runnable {

    public final ChildQrCard owner;
    public final ChildBridgeServer connection;
    public final SheetDialog dialog;
    public final int mode;

    public StopConnectionTask(ChildQrCard owner, ChildBridgeServer connection, SheetDialog dialog, int mode) {
        this.owner = owner;
        this.connection = connection;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                stopConnection(owner, connection, dialog);
                break;
            default:
                // Hands the stop back to the owner to run as mode 0.
                owner.owner.post(new StopConnectionTask(owner, connection, dialog, 0));
                break;
        }
    }

    private static void stopConnection(final ChildQrCard owner, ChildBridgeServer connection, final SheetDialog dialog) {
        final HostActivity activity = owner.activity;
        try {
            connection.disable();
            // Dismissal and the success toast happen only after disable returns, so if disable
            // throws IOException the dialog stays open and the exception's message shows as a
            // warning instead.
            dialog.dialog.dismiss();
            Toaster.showSuccess(activity, "\u624b\u673a\u52a9\u624b\u8fde\u63a5\u670d\u52a1\u5df2\u505c\u6b62");
        } catch (IOException e) {
            Toaster.showWarning(activity, e.getMessage());
        }
    }
}
