/*
 * Does one of two jobs, chosen by kind, which each constructor sets. Kind 0 replays a load-error
 * event, already resolved by MediaEventForwarder, on the owner's reporter. Kind 1 writes a desktop
 * backup to a file and then reports the result. The six generic fields are filled differently by
 * each constructor and cast back in run, so what a field means depends on kind. For kind 1 the
 * result is a message string, empty on success, which is posted with the file to the main handler
 * inside a DispatchTask.
 */
package app.action;

import app.ui.BackupImporter;
import app.ui.DesktopBackup;
import app.ui.DesktopBackupManager;
import app.ui.BackupExecutor;
import app.ui.DiagnosticLog2;
import app.ui.FileSaveTask;
import app.ui.JsonEntry;

import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Forwards a load error event or exports a desktop backup to a file, selected by {@code kind}.
 */
public final class BackupExportTask implements Runnable {
    public final Object store;
    public final Object file;
    public final Object config;
    public final Object cancelSignal;
    public final Object callback;
    public final boolean overwrite;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The pair comes from MediaEventForwarder.resolvePair: first is the index shifted
                // by the mapping offset, and second is the mapped period id or null.
                MediaEventForwarder metricsBuffer = (MediaEventForwarder) this.store;
                Pair pair = (Pair) this.file;
                M.s_2 metricsListener = (M.s_2) this.config;
                M.x_2 data = (M.x_2) this.cancelSignal;
                IOException app = (IOException) this.callback;
                boolean overwrite = this.overwrite;
                ((G.i_2) metricsBuffer.listener.reporter).g((Integer) pair.first, (M.B_2) pair.second, metricsListener, data, app, overwrite);
                return;
            }
            default: {
                BackupExecutor cardManager = (BackupExecutor) this.store;
                File tile = (File) this.file;
                JsonEntry group = (JsonEntry) this.config;
                boolean lessThan = this.overwrite;
                BackupImporter executor = (BackupImporter) this.cancelSignal;
                FileSaveTask progress = (FileSaveTask) this.callback;

                String canvas = "";
                try {
                    // A stored restore error stops the export before any directory or file work,
                    // and its text becomes the reported message.
                    if (!cardManager.restoreError.isEmpty()) {
                        throw new IOException(cardManager.restoreError);
                    }
                    DesktopBackupManager desktopBackupManager = new DesktopBackupManager(cardManager.context, cardManager.store);
                    // The parent directory must already exist or be created here. Each require
                    // call pairs a fixed message with the condition being checked.
                    DesktopBackup.require("\u5907\u4efd\u5bfc\u51fa\u76ee\u5f55\u4e0d\u53ef\u7528",
                            tile.getParentFile().isDirectory() || tile.getParentFile().mkdirs());
                    // Free space on the target volume must be greater than the estimated backup
                    // size plus 33554432 bytes, a 32 MiB margin. The estimate uses the same flag
                    // that is later given to writeBackup.
                    DesktopBackup.require("\u5bfc\u51fa\u5907\u4efd\u6240\u9700\u7a7a\u95f4\u4e0d\u8db3",
                            tile.getParentFile().getUsableSpace() > DesktopBackupManager.estimateSize(group.request, lessThan) + 33554432L);
                    FileOutputStream dataOutputStream = new FileOutputStream(tile);
                    try {
                        desktopBackupManager.writeBackup(group, lessThan, dataOutputStream, executor, new M.h0_2(15));
                        // The sync pushes the written bytes to the storage device before close, so
                        // the file is on disk by the time success is posted.
                        dataOutputStream.getFD().sync();
                    } catch (Throwable th) {
                        try {
                            dataOutputStream.close();
                        } catch (Throwable progress2) {
                            th.addSuppressed(progress2);
                        }
                        throw th;
                    }
                    dataOutputStream.close();
                    // This is checked only after the file has been fully written and closed, so a
                    // cancellation at that point still leaves the file in place while the report
                    // carries the cancel message.
                    DesktopBackup.require("\u5907\u4efd\u64cd\u4f5c\u5df2\u53d6\u6d88", executor.isAvailable());
                } catch (IOException streamData2) {
                    canvas = streamData2.getMessage();
                } catch (RuntimeException | OutOfMemoryError th2) {
                    DiagnosticLog2.logFailure("backup.export.failed", th2);
                    canvas = "\u5907\u4efd\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7535\u89c6\u72b6\u6001\u540e\u91cd\u8bd5";
                }
                // Every path through the try reaches this post, so the callback hears about both
                // success and failure, with an empty string standing for success.
                cardManager.mainHandler.post(new DispatchTask(progress, canvas, tile, 20));
                return;
            }
        }
    }

    /**
     * Kind 0 constructor. It stores the forwarder, its resolved pair, and the event's sink, data,
     * exception and flag, so the event can be replayed later on the dispatcher.
     */
    public BackupExportTask(MediaEventForwarder metricsBuffer2, Pair pair2, M.s_2 metricsListener2, M.x_2 data2, IOException streamData2, boolean group2) {
        this.kind = 0;
        this.store = metricsBuffer2;
        this.file = pair2;
        this.config = metricsListener2;
        this.cancelSignal = data2;
        this.callback = streamData2;
        this.overwrite = group2;
    }

    /**
     * Kind 1 constructor. boundsVisible is the single flag that goes to both the size estimate and
     * writeBackup.
     */
    public BackupExportTask(BackupExecutor cardManager2, File tile2, JsonEntry group2, boolean boundsVisible, BackupImporter executor2, FileSaveTask progress) {
        this.kind = 1;
        this.store = cardManager2;
        this.file = tile2;
        this.config = group2;
        this.overwrite = boundsVisible;
        this.cancelSignal = executor2;
        this.callback = progress;
    }
}
