/*
 * Runs one of five diagnostic-panel actions chosen by mode. Modes 0 and 3 start an export, and
 * mode 3 first flips the signal-source flag. Mode 2 asks for Bluetooth permission. Mode 1 sets the
 * loading flag, rebuilds the panel and hands a mode-4 task to the worker. Any other mode takes the
 * log snapshot off the UI thread and posts the outcome back through the main handler.
 */
package app.ui;

/**
 * 诊断面板的各类动作，按模式分发；模式 4 在后台线程标记诊断日志，再回到界面线程提示结果。
 */
public final class ActionTask implements Runnable {
    public final int mode;

    public final DiagnosticPanel owner;

    public ActionTask(DiagnosticPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                owner.startExport();
                return;
            }
            case 1: {
                // The loading flag stops a repeated tap from queuing a second snapshot while one
                // is pending.
                if (owner.loading) {
                    return;
                }
                owner.loading = true;
                owner.rebuildPanel();
                owner.worker.execute(new ActionTask(owner, 4));
                return;
            }
            case 2: {
                DiagnosticPanel.requestBluetoothPermission(owner);
                return;
            }
            case 3: {
                DiagnosticPanel o = owner;
                o.signalSource = !o.signalSource;
                owner.startExport();
                return;
            }
            default: {
                String message;
                boolean ok;
                try {
                    DiagnosticLog2.fetchSnapshot();
                    ok = true;
                    message = "已标记，继续记录30秒；随后重新生成诊断包";
                } catch (Exception exception) {
                    DiagnosticLog2.logFailure("diagnostic.mark_failed", exception);
                    ok = false;
                    message = "标记失败，请重试";
                }
                owner.mainHandler.post(new LoadTask2(owner, ok, message, 3));
                return;
            }
        }
    }
}
