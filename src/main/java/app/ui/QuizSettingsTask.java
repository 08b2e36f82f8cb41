/*
 * Performs one step of the quiz-settings sheet on a shared AnswerRecord, chosen by kind. Kind 0
 * hides the dialog and reloads the editor selection, kind 1 saves the draft answers and notifies
 * listeners, kind 2 dismisses the dialog, and any other kind schedules kind 1 through the record's
 * cancel check.
 */
package app.ui;

import app.action.AnswerRecord;
import app.dispatch.SwitchDispatcher;
import app.io.AnswerSet;
import app.io.CancelCheck;

import home.quiet.tv.ChildUsageService;

import java.io.IOException;

public final class QuizSettingsTask implements Runnable {
    public final int kind;
    public final AnswerRecord holder;

    public QuizSettingsTask(AnswerRecord record, int kind) {
        this.kind = kind;
        holder = record;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AnswerRecord r = holder;
                QuizQuestionEditor tab = r.editor;
                SheetDialog dialog = r.dialog;
                // Unlike kinds 1 and 2, this does not check dialog for null, and it hides the
                // dialog rather than dismissing it.
                dialog.dialog.hide();
                tab.loadSelection();
                break;
            }
            case 1: {
                AnswerRecord r = holder;
                HostActivity activity = r.host;
                try {
                    AnswerSet answers = r.draft;
                    DesktopBackupManager section = r.backupManager;
                    SwitchDispatcher dispatcher = new SwitchDispatcher(r, answers, 6);
                    section.updateLearning(dispatcher);
                    // These notifications, the dismissal and the success toast run only after
                    // updateLearning returns; on IOException none of them run and the dialog stays
                    // open.
                    ChildUsageService.notifyCallbacks();
                    PairingManager.getInstance(activity).notifyObservers();
                    SheetDialog dialog = r.dialog;
                    if (dialog != null) {
                        dialog.dialog.dismiss();
                    }
                    Toaster.showSuccess(activity, "答题设置已保存");
                } catch (IOException exception) {
                    // The message is stored on the record before reportFailure is called.
                    r.errorMessage = exception.getMessage();
                    r.reportFailure();
                }
                break;
            }
            case 2: {
                SheetDialog d = holder.dialog;
                if (d != null) {
                    d.dialog.dismiss();
                }
                break;
            }
            default: {
                AnswerRecord r = holder;
                // Run the save step (kind 1) through the record's cancel check.
                (r.cancelCheck).runOnCancel(new QuizSettingsTask(r, 1));
                break;
            }
        }
    }
}
