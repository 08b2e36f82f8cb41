/*
 * Runs one of three quiz-editor actions on a JSON payload, chosen by kind: passing itself on to
 * the editor's callbacks as a delete, deleting a custom question, or loading the payload into the
 * editor.
 */
package app.ui;

import app.dispatch.TokenCallback;
import home.quiet.tv.ChildUsageService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final QuizQuestionEditor owner;
    public final JSONObject payload;

    public DeferredActionRunnable(QuizQuestionEditor owner, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                QuizQuestionEditor editor = owner;
                // Kind 0 does no work itself; it hands a kind 1 copy with the same payload to
                // callbacks.execute.
                editor.callbacks.execute(new DeferredActionRunnable(editor, payload, 1));
                break;
            case 1:
                QuizQuestionEditor mgr = owner;
                HostActivity activity = mgr.activity;
                JSONObject payload = this.payload;

                try {
                    // Both keys are read before anything is saved, so a payload missing id or
                    // revision fails with JSONException and changes nothing.
                    String id = payload.getString("id");
                    long revision = payload.getLong("revision");
                    mgr.quizStore.save(new TokenCallback(revision, id));
                    mgr.selectedIds.remove(id);
                    JSONObject state = (JSONObject) mgr.quizStore.loadState().primary;
                    // baseline becomes the stored selectedCustomIds array as a JSON string,
                    // re-read after the save.
                    mgr.baseline = state.getJSONArray("selectedCustomIds").toString();
                    mgr.selectedId = "";
                    mgr.errorMessage = "";
                    ChildUsageService.notifyCallbacks();
                    PairingManager.getInstance(activity).notifyObservers();
                    mgr.refresh();
                    Toaster.showSuccess(activity, "题目已删除");
                } catch (IOException e) {
                    mgr.errorMessage = e.getMessage();
                    mgr.refresh();
                } catch (JSONException e) {
                    mgr.errorMessage = e.getMessage();
                    mgr.refresh();
                }
                break;
            default:
                owner.load(this.payload);
                break;
        }
    }
}
