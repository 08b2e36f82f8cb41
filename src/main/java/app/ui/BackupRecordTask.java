/*
 * Runs one of several actions on a DiagnosticExportPanel, chosen by kind. Kind 4 disables the
 * record button and hands kind 1 to the executor. Kind 1 fetches a snapshot off the main thread,
 * then posts kind 2 on success or kind 3 on failure to the main handler. Both of those re-enable
 * the button and show a toast only while the panel is active. Kinds 0, 5 and 6 set exportQueued
 * and call startExport, kind 7 requests Bluetooth permission, and any other value finishes the
 * export.
 */
package app.ui;

import android.os.Handler;

public final class BackupRecordTask implements Runnable {
    public final int kind;
    public final DiagnosticExportPanel owner;

    public BackupRecordTask(DiagnosticExportPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        owner.exportQueued = false;
            owner.startExport();
            break;
        case 1:
        final DiagnosticExportPanel panel = this.owner;
        final Handler mainHandler = panel.mainHandler;
        try {
          // Every Exception routes to kind 3, so a failed snapshot still re-enables the record
          // button.
          DiagnosticLog2.fetchSnapshot();
          mainHandler.post(new BackupRecordTask(panel, 2));
        } catch (Exception error) {
          mainHandler.post(new BackupRecordTask(panel, 3));
        }
            break;
        case 2:
        final DiagnosticExportPanel current = this.owner;
        current.recordButton.setEnabled(true);
        // The button is re-enabled even when the panel is inactive; only the toast is skipped.
        if (current.active) Toaster.forActivity(current.activity2).enqueue(
            "已标记，30秒内继续复现，结束后导出完整包；仅保留最近一次标记", 1);
            break;
        case 3:
        final DiagnosticExportPanel panel2 = this.owner;
        panel2.recordButton.setEnabled(true);
        if (panel2.active) Toaster.forActivity(panel2.activity2).enqueue(
            "问题记录失败，请重试", 2);
            break;
        case 4:
        owner.recordButton.setEnabled(false);
        owner.executor.execute(new BackupRecordTask(owner, 1));
            break;
        case 5:
            owner.exportQueued = false;
            owner.startExport();
            break;
        case 6:
            // Of the three kinds that start an export, only kind 6 leaves exportQueued true first.
            owner.exportQueued = true;
            owner.startExport();
            break;
        case 7:
        DiagnosticExportPanel.requestBluetoothPermission(owner);
            break;
default:
    DiagnosticExportPanel.finishExport(owner);
    break;
        }
    }
}
