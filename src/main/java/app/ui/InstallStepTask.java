/*
 * Runs one UpdateManager step: mode 0 reconciles the install and notifies listeners, and any other
 * mode clears the installing flag and reports a failure message.
 */
package app.ui;

public final class InstallStepTask implements Runnable {
    public final int mode;
    public final UpdateManager owner;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.reconcileInstall();
                owner.notifyStateChanged();
                return;
            default:
                owner.installing = false;
                owner.failWith("安装任务无法结束，未切换安装方式，请重试");
        }
    }

    public InstallStepTask(UpdateManager updateManager, int mode) {
        this.mode = mode;
        owner = updateManager;
    }
}
