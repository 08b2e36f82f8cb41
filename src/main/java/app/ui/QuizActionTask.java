/*
 * Runs the actions of a QuizQuestionEditor, chosen by kind. Kind 0 dismisses the dialog, kind 1
 * clears selectedId and refreshes, kind 2 leaves editing or else dismisses, and kinds above 4
 * reload with null. Kind 3 posts kind 4 to callbacks. Kind 4 saves: while editing it submits the
 * question as JSON, otherwise it submits the selected ids. After a successful submit it notifies
 * ChildUsageService and the PairingManager observers. A failure stores its message in errorMessage
 * and refreshes.
 */
package app.ui;

import app.dispatch.SwitchDispatcher;
import app.io.CancelCheck;
import home.quiet.tv.ChildUsageService;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuizActionTask implements Runnable {
    public final int kind;
    public final QuizQuestionEditor editor;

    public QuizActionTask(QuizQuestionEditor editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        // dialog can be null, so it is checked before dismissing.
        if (editor.dialog != null) editor.dialog.dialog.dismiss();
            break;
        case 1:
        QuizQuestionEditor owner = editor;
        owner.selectedId = "";
        owner.refresh();
            break;
        case 2:
        QuizQuestionEditor editor = this.editor;
        // Works in two steps: the first call leaves editing mode and the next call dismisses the
        // dialog.
        if (editor.editing) {
            editor.editing = false;
            editor.refresh();
        } else if (editor.dialog != null) {
            editor.dialog.dialog.dismiss();
        }
            break;
        case 3:
        QuizQuestionEditor owner2 = this.editor;
        // Kind 3 does not save directly; it queues kind 4 on callbacks.
        owner2.callbacks.post(new QuizActionTask(owner2, 4));
            break;
        case 4:
        QuizQuestionEditor owner3 = this.editor;
        HostActivity activity = owner3.activity;
        if (owner3.editing) {
            // Runs before the fields are read into the JSON, so anything it updates is part of the
            // saved question.
            owner3.savePromptInputs();
            try {
                JSONObject question = new JSONObject()
                    .put("id", owner3.editingId)
                    .put("revision", owner3.revision)
                    .put("prompt", owner3.prompt)
                    .put("choices", new JSONArray(Arrays.asList(owner3.choices)))
                    .put("answer", owner3.answer);
                // If submit throws, editing stays true and the question stays open in the editor,
                // so the save can be retried.
                owner3.quizStore.submit(new CancelCheck(20, question));
                owner3.editing = false;
                owner3.errorMessage = "";
                ChildUsageService.notifyCallbacks();
                PairingManager.getInstance(activity).notifyObservers();
                owner3.refresh();
                Toaster.showSuccess(activity, "题目已保存");
            } catch (IOException | JSONException e) {
                owner3.errorMessage = e.getMessage();
                owner3.refresh();
            }
        } else {
            try {
                JSONArray selectedIds = new JSONArray(owner3.selectedIds);
                owner3.quizStore.submit(new SwitchDispatcher(owner3, selectedIds, 5));
                ChildUsageService.notifyCallbacks();
                PairingManager.getInstance(activity).notifyObservers();
                // The dialog is dismissed only after a successful submit; on failure it stays open
                // and shows the error.
                if (owner3.dialog != null) owner3.dialog.dialog.dismiss();
                Toaster.showSuccess(activity, "已使用所选题目");
            } catch (IOException e) {
                owner3.errorMessage = e.getMessage();
                owner3.refresh();
            }
        }
            break;
        default:
        this.editor.load(null);
            break;
        }
    }
}
