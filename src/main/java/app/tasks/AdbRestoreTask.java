package app.tasks;

import android.content.Context;

import app.ui.AdbGuard;

/**
 * A kind-switch task on AdbGuard's single worker. Kind 3 serves restore requests: it puts
 * adb_enabled back on and, once per process, restarts adbd when its port is dead, then repeats
 * while requests came in during the run, and finally lets the next request start a new task.
 */
public final class AdbRestoreTask implements Runnable {
    public final Context context;
    public final int kind;

    public AdbRestoreTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                do {
                    try {
                        while (AdbGuard.restoreRequested.getAndSet(false)) {
                            AdbGuard.tryRestartAdb(context);
                        }
                    } finally {
                        AdbGuard.starting.set(false);
                    }
                    // A request that set the flag after the loop but before starting was cleared
                    // found starting still true and queued nothing, so it is served here.
                } while (AdbGuard.restoreRequested.get() && AdbGuard.starting.compareAndSet(false, true));
                return;
            default:
                return;
        }
    }
}
