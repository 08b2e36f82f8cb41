package app.ui;

import java.util.concurrent.Callable;

/**
 * Backup steps run on the desktop-backup worker and awaited by the caller; {@code kind} picks the
 * step. Kind 0 takes the "before" snapshot of the current desktop ahead of an icon replacement
 * (an identical newest automatic snapshot is reused by the store).
 */
public final class BackupExecutorTask implements Callable<Object> {
    public final int kind;
    public final BackupExecutor owner;

    public BackupExecutorTask(int kind, BackupExecutor owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            default: {
                BackupStore store = owner.requireStore();
                Object record = store.isAutomatic() ? store.resolveRestoreSource("before") : null;
                BackupExecutor.scheduleRefresh();
                return record;
            }
        }
    }
}
