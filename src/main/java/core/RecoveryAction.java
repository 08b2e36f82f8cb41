package core;

import android.content.Intent;

import app.ui.BackupExecutor;
import home.quiet.tv.DesktopRecoveryActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.MaintenanceHelpActivity;

/**
 * The actions of the desktop recovery page; {@code kind} picks one: 0 retries the pending
 * restore, 1 opens the maintenance help page (computer assistance), 2 is the poll while a
 * recovery runs, 3 runs on the worker (the retry itself) and 4 reports its end on the main
 * thread. When the recovery has finished without error the page returns to the home screen.
 */
public final class RecoveryAction implements Runnable {
    public final DesktopRecoveryActivity activity;
    public final int kind;

    public RecoveryAction(DesktopRecoveryActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        BackupExecutor state = activity.recoveryState;
        switch (kind) {
            case 0:
                if (activity.recovering || state.recoveryActive) return;
                activity.recovering = true;
                activity.refreshView();
                state.executor.execute(new RecoveryAction(activity, 3));
                return;
            case 1:
                activity.startActivity(new Intent(activity, MaintenanceHelpActivity.class));
                return;
            case 2:
                if (state.recoveryActive) {
                    activity.refreshView();
                } else {
                    finishIfRecovered(state);
                }
                return;
            case 3:
                state.recoveryActive = true;
                try {
                    state.loadStore();
                } finally {
                    state.recoveryActive = false;
                }
                activity.handler.post(new RecoveryAction(activity, 4));
                return;
            default:
                activity.recovering = false;
                finishIfRecovered(state);
        }
    }

    public void finishIfRecovered(BackupExecutor state) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (state.restoreError.isEmpty()) {
            activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        } else {
            activity.refreshView();
        }
    }
}
