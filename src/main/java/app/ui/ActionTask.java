package app.ui;

/**
 * 诊断面板的各类动作，按模式分发；模式 4 在后台线程标记诊断日志，再回到界面线程提示结果。
 * Mode 5 runs an app action of the app-management panel (enable, disable, uninstall, restore)
 * on its worker thread through OperationExecutor; mode 6 then shows the outcome in the action's
 * sheet on the main thread and reloads the list.
 */
public final class ActionTask implements Runnable {
    public final int mode;

    public final DiagnosticPanel owner;
    public final AppsPanel panel;
    public final AppEntry2 app;
    public final AppAction action;
    public final String argument;
    public final DesktopBackupManager holder;
    /** The executor's message (mode 6 on success) or the failure (mode 6 on error). */
    public final Object outcome;

    public ActionTask(DiagnosticPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.panel = null;
        this.app = null;
        this.action = null;
        this.argument = null;
        this.holder = null;
        this.outcome = null;
    }

    public ActionTask(AppsPanel panel, AppEntry2 app, AppAction action, String argument, DesktopBackupManager holder) {
        this(panel, app, action, argument, holder, null, 5);
    }

    public ActionTask(AppsPanel panel, AppEntry2 app, AppAction action, String argument, DesktopBackupManager holder,
                      Object outcome, int mode) {
        this.mode = mode;
        this.owner = null;
        this.panel = panel;
        this.app = app;
        this.action = action;
        this.argument = argument;
        this.holder = holder;
        this.outcome = outcome;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                owner.startExport();
                return;
            }
            case 1: {
                // Blocks a second mark while one is in flight. The flag is set on this thread
                // before the worker is dispatched.
                if (owner.loading) {
                    return;
                }
                owner.loading = true;
                owner.rebuildPanel();
                // Mode 4 runs on the worker thread and reports back through mainHandler.
                owner.worker.execute(new ActionTask(owner, 4));
                return;
            }
            case 2: {
                DiagnosticPanel.requestBluetoothPermission(owner);
                return;
            }
            case 3: {
                DiagnosticPanel o = owner;
                // Flips the source, then re-exports with it.
                o.signalSource = !o.signalSource;
                owner.startExport();
                return;
            }
            case 5: {
                Object result;
                try {
                    // The callable asks for the parent check before an uninstall goes ahead.
                    result = panel.operationExecutor.executeAction(panel.shell, app, action,
                            new CallableTask(panel, action, app, argument));
                } catch (Exception error) {
                    result = error;
                }
                panel.postToUi(new ActionTask(panel, app, action, argument, holder, result, 6));
                return;
            }
            case 6: {
                panel.loading = false;
                AppsPanel.setSheetEnabled(holder, false);
                if (outcome instanceof Exception) {
                    panel.showSheetError(holder, (Exception) outcome);
                } else {
                    holder.showMessage(outcome == null || String.valueOf(outcome).isEmpty()
                            ? action.label + "已完成" : String.valueOf(outcome));
                }
                panel.requestRefresh();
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
                    // The failure is still posted back so the panel always gets a message.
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
