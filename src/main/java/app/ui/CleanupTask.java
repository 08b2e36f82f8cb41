package app.ui;

/**
 * Runs one deferred action on an UpdateManager, chosen by mode; for mode 2 index is compared with
 * verifyGeneration rather than used as a session index.
 */
public final class CleanupTask implements Runnable {
    public final int mode;
    public final UpdateManager target;
    public final int index;

    public CleanupTask(UpdateManager target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                UpdateManager target = this.target;
                int index = this.index;
                UpdateSessionException error;
                try {
                    // A failed commit skips the submitted log entry, and the exception is passed
                    // on instead of null.
                    AppHelpers.commitInstallSession(target.appContext, index);
                    target.logUpdateEvent(index, "submitted", "");
                    error = null;
                } catch (UpdateSessionException e) {
                    error = e;
                }
                // Report the outcome back on the main thread.
                target.mainHandler.post(new TaskRunnable4(target, index, error, 3));
                return;
            }
            case 1: {
                // Modes 1, 3 and any unknown mode all abandon the session.
                target.abandonSession(index);
                return;
            }
            case 2: {
                UpdateManager target = this.target;
                // Only act if no newer verification has started since.
                if (index == target.verifyGeneration) {
                    target.verifying = true;
                    target.notifyStateChanged();
                }
                return;
            }
            case 3: {
                target.abandonSession(index);
                return;
            }
            default: {
                target.abandonSession(index);
            }
        }
    }
}
