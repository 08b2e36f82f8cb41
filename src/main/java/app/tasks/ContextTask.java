package app.tasks;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import app.ui.DiagnosticLog2;
import app.ui.SyncRecoveryHelper;

/**
 * Background steps that need only a context, run on the sync-recovery executor; {@code kind}
 * picks the step. Kind 5 sets up the guard's sync account (when allowed) and asks the system for
 * one immediate sync, whose callback revives the guard.
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                SyncRecoveryHelper.enableSync(context);
                if (!SyncRecoveryHelper.isSyncEnabled(context)) return;
                Account account = SyncRecoveryHelper.getSyncAccount(context);
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                try {
                    ContentResolver.requestSync(account, "settings", extras);
                } catch (SecurityException | IllegalArgumentException e) {
                    DiagnosticLog2.logFailure("home_guard.sync.request_failed", e);
                }
                break;
            }
        }
    }
}
