/*
 * Carries out cover-change work for CoverSheetController, with the step picked by action. Action 0
 * verifies the package and removes the cached cover. It then posts an action 2 task, holding the
 * error message or null, through the controller's mainHandler. Actions 1 and 2 apply an outcome:
 * both clear the committing state, and a null value means success. Going by their toast texts,
 * action 1 reports a saved cover and the other actions report a restored default.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import java.io.IOException;

public final class CoverImageTask implements Runnable {
    public final int action;
    public final CoverSheetController controller;
    public final String value;

    public CoverImageTask(CoverSheetController controller, String value, int action) {
        this.action = action;
        this.controller = controller;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // str stays null on success, so the posted task reads null as success.
                String str = null;
                try {
                    ComponentChecker.verifyPackage(this.controller.context, this.value);
                    // The cover is removed only after a successful check, so a failed check
                    // keeps the old cover.
                    this.controller.cache.removeCover(this.value);
                } catch (IOException e) {
                    str = e.getMessage();
                }
                this.controller.mainHandler.post(new CoverImageTask(this.controller, str, 2));
                return;
            case 1:
                CoverSheetController coverController = this.controller;
                String str2 = this.value;
                coverController.setCommitting(false);
                // On success the candidate file is dropped and the sheet closed. The toast is
                // skipped once the controller is finished or the activity is finishing.
                if (str2 == null) {
                    coverController.candidateFile = null;
                    coverController.dismiss();
                    if (!coverController.finished && !coverController.context.isFinishing()) {
                        Toaster.showSuccess(coverController.context, "已更换应用封面");
                        return;
                    }
                    return;
                } else if (coverController.dialogHolder != null) {
                    coverController.statusMessage = str2;
                    coverController.refreshStatus();
                    coverController.updateApplyEnabled();
                    Toaster.showWarning(coverController.context, "封面保存失败，当前选择已保留");
                    View view = coverController.applyButton;
                    if (view != null) {
                        view.requestFocus();
                        return;
                    }
                    return;
                } else if (!coverController.applied) {
                    coverController.show(coverController.packageName, coverController.label, coverController.onComplete);
                    return;
                } else {
                    return;
                }
            default:
                CoverSheetController coverSheetController = this.controller;
                Activity activity = coverSheetController.context;
                coverSheetController.setCommitting(false);
                if (this.value == null) {
                    coverSheetController.dismiss();
                    if (!coverSheetController.finished && !activity.isFinishing()) {
                        Toaster.showSuccess(activity, "已恢复默认封面");
                        return;
                    }
                    return;
                } else if (coverSheetController.dialogHolder != null) {
                    coverSheetController.statusMessage = this.value;
                    coverSheetController.statusView.setText(this.value);
                    Toaster.applyStatusIcon(coverSheetController.statusView, 2);
                    coverSheetController.statusView.setVisibility(0);
                    return;
                } else {
                    return;
                }
        }
    }
}
