/*
 * Runs one of two deferred actions on an InputSwitchController. Kind 0 retries a TV input switch
 * that was waiting for permission, and any other kind refreshes the home activity's focus state.
 */
package app.ui;

public final class HomeStartupTask implements java.lang.Runnable {

    public final int kind;
    public final InputSwitchController host;

    public HomeStartupTask(InputSwitchController controller, int kind) {
        this.kind = kind;
        host = controller;
    }

    @Override
    public final void run() {
        int i = kind;
        InputSwitchController controller = host;
        if (i != 0) {
            home.quiet.tv.HomeActivity activity = controller.activity;
            java.lang.ref.WeakReference weakReference = home.quiet.tv.HomeActivity.activeInstance;
            activity.updateFocusState();
        } else if (controller.pendingPermissionInput != null && controller.activity.resumed && controller.activity.checkCallingOrSelfPermission("android.permission.READ_TV_LISTINGS") == 0) {
            android.media.tv.TvInputInfo input = controller.pendingPermissionInput;
            // The pending input is cleared before switching, so a repeated run cannot start the
            // same switch twice.
            controller.pendingPermissionInput = null;
            controller.startSwitch(input.getId(), "", false);
        }
    }
}
