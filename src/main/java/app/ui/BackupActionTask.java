package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.action.BooleanRequestAction;
import app.io.CancelCheck;
import app.model.Clock;

/**
 * A single Runnable type serves every DesktopBackupSheet action, selected by actionId. Any id
 * outside 0–26 falls through to onBack().
 */
public final class BackupActionTask implements Runnable {
    public final int actionId;
    public final DesktopBackupSheet controller;


    public BackupActionTask(DesktopBackupSheet controller, int actionId) {
        this.actionId = actionId;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0: {
                DesktopBackupSheet owner = controller;
                // The export token changes before the session is cancelled and busy is cleared.
                owner.exportToken++;
                owner.pendingLabel = "";
                owner.cancelSession();
                owner.busy = false;
                owner.navigate("import", "backup-phone-import");
                return;
            }
            case 1: {
                DesktopBackupSheet owner = controller;
                // On the review screen the selected record is sent to the phone. Elsewhere the
                // pairing session is stopped and a state change posted before a ChildRecordAction
                // for selectedId is sent.
                if (owner.screenName.equals("review")) {
                    owner.sendToPhone(new CancelCheck(22, owner.selectedRecord), new ValueBinding(owner, 2));
                    return;
                }
                String remoteId = owner.selectedId;
                PairingManager pairing = PairingManager.getInstance(owner.activity);
                if (pairing.session != null) {
                    pairing.session.stop();
                }
                pairing.postStateChange();
                owner.sendToPhone(new ChildRecordAction(remoteId, 5), new ValueBinding(owner, 3));
                return;
            }
            case 2:
                controller.navigate("record", "backup-cancel");
                return;
            case 3: {
                DesktopBackupSheet owner = controller;
                owner.selectRecord(owner.selectedRecord, false);
                return;
            }
            case 4:
                controller.navigate("delete", "backup-delete-cancel");
                return;
            case 5: {
                DesktopBackupSheet owner = controller;
                try {
                    // Flag 1 grants read access to the picked URI. The sheet is hidden before
                    // launch, and on failure it is shown again and the notice set, so it never
                    // stays hidden without a picker. Request code 7451 must match the result
                    // handler.
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE")
                            .setType("*/*").addFlags(1);
                    owner.sheetHidden = true;
                    owner.sheet.dialog.hide();
                    owner.activity.startActivityForResult(intent, 7451);
                } catch (ActivityNotFoundException | SecurityException exception) {
                    owner.sheetHidden = false;
                    owner.sheet.dialog.show();
                    owner.noticeText = "系统文件选择器不可用，可浏览存储或通过手机传入";
                    owner.rebuildSheet();
                }
                return;
            }
            case 6: {
                DesktopBackupSheet owner = controller;
                try {
                    owner.sheetHidden = true;
                    owner.sheet.dialog.hide();
                    // 65 is the read grant plus the persistable grant. Request code 7452. On
                    // failure the sheet returns to file options with a notice.
                    owner.activity.startActivityForResult(new Intent(
                            "android.intent.action.OPEN_DOCUMENT_TREE").addFlags(65), 7452);
                } catch (ActivityNotFoundException | SecurityException exception) {
                    owner.sheetHidden = false;
                    owner.sheet.dialog.show();
                    owner.noticeText = "系统目录授权不可用";
                    owner.navigate("files", "backup-file-options");
                }
                return;
            }
            case 7:
                DesktopBackupSheet.openFilePicker(controller);
                return;
            case 8: {
                DesktopBackupSheet owner = controller;
                owner.mediaIncluded = false;
                owner.focusTag = "backup-format-config";
                owner.rebuildSheet();
                return;
            }
            case 9: {
                DesktopBackupSheet owner = controller;
                owner.mediaIncluded = true;
                owner.focusTag = "backup-format-media";
                owner.rebuildSheet();
                return;
            }
            case 10:
                controller.exportLocal(false);
                return;
            case 11:
                controller.exportLocal(true);
                return;
            case 12: {
                DesktopBackupSheet owner = controller;
                // While busy, repeated presses do nothing.
                if (!owner.busy) {
                    owner.selectedRecord = null;
                    owner.pendingLabel = "";
                    owner.phoneTransfer = true;
                    owner.startExport();
                }
                return;
            }
            case 13:
                controller.setFileMode(0);
                return;
            case 14:
                controller.setFileMode(1);
                return;
            case 15:
                controller.setFileMode(2);
                return;
            case 16: {
                DesktopBackupSheet owner = controller;
                // Back step in the browser. In a document tree, the previous root is popped from
                // pendingTasks, and an empty stack clears the tree state. In a local folder, it
                // moves to the parent, becoming null at pickedFile. With neither, it leaves for
                // the import screen without rescanning.
                if (owner.treeUri != null) {
                    if (owner.pendingTasks.isEmpty()) {
                        owner.treeRootUri = null;
                        owner.treeUri = null;
                    } else {
                        owner.treeRootUri = (Uri) owner.pendingTasks.pop();
                    }
                } else if (owner.localDir == null) {
                    owner.navigate("import", "backup-local-import");
                    return;
                } else {
                    owner.localDir = owner.localDir.equals(owner.pickedFile)
                            ? null : owner.localDir.getParentFile();
                }
                owner.scanBackupFiles();
                return;
            }
            case 17:
                controller.navigate("file-options", "backup-file-pick");
                return;
            case 18: {
                DesktopBackupSheet owner = controller;
                owner.cancelSession();
                // phoneTransfer decides which screen cancel returns to.
                boolean phone = owner.phoneTransfer;
                owner.navigate(phone ? "import" : "formats", phone
                        ? "backup-phone-import" : "backup-export-phone");
                return;
            }
            case 19: {
                DesktopBackupSheet owner = controller;
                owner.sendToPhone(new Clock(17), new ValueBinding(owner, 8));
                return;
            }
            case 20: {
                DesktopBackupSheet owner = controller;
                SettingsSnapshot state = owner.backupIndex;
                // Requests the opposite of the current state. With no index loaded, it requests
                // enabling.
                boolean enabled = state == null || !state.enabled;
                owner.sendToPhone(new BooleanRequestAction(enabled), new ValueBinding(owner, 6));
                return;
            }
            case 21: {
                DesktopBackupSheet owner = controller;
                if (!owner.busy) {
                    // busy is set and the sheet rebuilt before queueing, so a second press is
                    // ignored and the busy state is visible at once.
                    owner.busy = true;
                    owner.errorText = "";
                    owner.noticeText = "";
                    owner.rebuildSheet();
                    BackupExecutor worker = owner.backupWorker;
                    ValueBinding binding = new ValueBinding(owner, 4);
                    worker.executor.execute(new TaskDispatcher(worker, binding, 10));
                }
                return;
            }
            case 22:
                controller.navigate("import", "backup-phone-import");
                return;
            case 23: {
                DesktopBackupSheet owner = controller;
                BackupExecutor worker = owner.backupWorker;
                // The queued work carries action 24, which refreshes only if the sheet can still
                // show and no recovery redirect happened.
                BackupActionTask task = new BackupActionTask(owner, 24);
                worker.executor.execute(new TaskDispatcher(worker, task, 12));
                return;
            }
            case 24: {
                DesktopBackupSheet owner = controller;
                if (owner.canShowSheet() && !BackupExecutor.redirectToRecovery(owner.activity)) {
                    owner.refreshRecords();
                }
                return;
            }
            case 25: {
                DesktopBackupSheet owner = controller;
                // Refreshes only on the list screen while idle, so another screen is never
                // replaced.
                if (owner.canShowSheet() && !owner.busy && owner.screenName.equals("list")) {
                    owner.refreshRecords();
                }
                return;
            }
            case 26: {
                DesktopBackupSheet owner = controller;
                // In phone mode the busy guard and reset from action 12 apply. Otherwise the
                // export starts without a busy check.
                if (owner.phoneTransfer) {
                    if (!owner.busy) {
                        owner.selectedRecord = null;
                        owner.pendingLabel = "";
                        owner.phoneTransfer = true;
                        owner.startExport();
                    }
                } else {
                    owner.startExport();
                }
                return;
            }
            default:
                controller.handleBack();
        }
    }
}
