package app.tasks;

import android.content.Context;

import app.ui.HomeGuardCoordinator;

/**
 * Delayed boot steps posted on the main looper; {@code kind} picks the step. Kind 4 ends the boot
 * revival wait and runs the held boot callback.
 */
public final class BootDelayTask implements Runnable {
    public final Context context;
    public final int kind;

    public BootDelayTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                HomeGuardCoordinator.cancelBootTask();
                break;
        }
    }
}
