package app.tasks;

import app.ui.ChildModeStore;

import home.quiet.tv.ChildQuizActivity;

/**
 * The outcome of a parent-PIN check on the quiz page, back on the main thread. Kind 3: a result
 * for an older request (the page paused, closed or reset since) is dropped; a right PIN clears the
 * failure count and shows the parent's "continue" step, a wrong one counts as a failure.
 */
public final class VerifyResultTask implements Runnable {
    public final ChildQuizActivity activity;
    public final int requestId;
    public final boolean correct;
    public final int kind;

    public VerifyResultTask(ChildQuizActivity activity, int requestId, boolean correct, int kind) {
        this.activity = activity;
        this.requestId = requestId;
        this.correct = correct;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChildQuizActivity page = activity;
        switch (kind) {
            default:
                if (requestId != page.requestCounter || page.finishing) return;
                page.submitting = false;
                ChildModeStore rules = page.childRules;
                if (correct) {
                    rules.clearFailures();
                    page.feedbackVisible = true;
                    page.errorMessage = "";
                } else {
                    rules.recordFailure();
                    page.errorMessage = "密码不正确，请重试";
                }
                page.renderQuiz();
        }
    }
}
