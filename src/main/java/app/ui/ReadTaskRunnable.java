/*
 * Reads backup content on a background thread through the given loader, then posts the result and
 * error message to the owner's main handler. Mode 0 also tracks store and restore errors on the
 * owner and refreshes its allowed asset paths. Any other mode reports failures as a message,
 * including runtime errors and out-of-memory.
 */
package app.ui;

import java.util.Collections;

import java.io.IOException;

public final class ReadTaskRunnable implements Runnable {
    public final int mode;
    public final BackupExecutor owner;
    public final ContentLoader reader;
    public final ResultListener callback;

    public ReadTaskRunnable(BackupExecutor owner, ContentLoader reader, ResultListener callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.reader = reader;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // storeFailed stays true unless the asset paths are refreshed successfully below.
                owner.storeFailed = true;
                Object snapshot = null;
                String error = "";
                // The asset path set is refreshed whatever the read outcome.
                try {
                    try {
                        // A recorded restore error blocks the read and is reported again as this
                        // read's error.
                        if (!owner.restoreError.isEmpty()) {
                            throw new IOException(owner.restoreError);
                        }
                        snapshot = reader.load(owner.requireStore());
                        owner.storeError = "";
                    } catch (IOException e) {
                        error = e.getMessage();
                        owner.storeError = error;
                        try {
                            // The error is also kept as restoreError only while the store has a
                            // pending restore. If that check throws, its own message is kept
                            // instead.
                            if (owner.store != null && owner.store.hasPendingRestore()) {
                                owner.restoreError = error;
                            }
                        } catch (IOException restoreFailure) {
                            owner.restoreError = restoreFailure.getMessage();
                        }
                    }
                } finally {
                    // With no store, allowedPaths is left as it was and storeFailed remains true.
                    if (owner.store != null) {
                        try {
                            owner.allowedPaths = Collections.unmodifiableSet(owner.store.collectAssetPaths());
                            owner.storeFailed = false;
                        } catch (IOException ignored) {
                            owner.storeFailed = true;
                        }
                    }
                }
                owner.mainHandler.post(new app.dialog.DispatchTask(owner, callback, snapshot, error, 4));
                return;
            }
            default: {
                Object result;
                String error;
                try {
                    result = reader.load(owner.requireStore());
                    error = "";
                } catch (IOException e) {
                    result = null;
                    error = e.getMessage();
                } catch (RuntimeException | OutOfMemoryError throwable) {
                    DiagnosticLog2.logFailure("backup.read.failed", throwable);
                    result = null;
                    // Runtime failures are logged and shown as a generic message. result stays
                    // null whenever error is set.
                    error = "备份处理失败，请检查电视状态后重试";
                }
                owner.mainHandler.post(new app.action.DispatchTask(callback, result, error, 16));
            }
        }
    }
}
