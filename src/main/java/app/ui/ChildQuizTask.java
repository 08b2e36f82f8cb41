/*
 * Runs one quiz-screen action on a ChildQuizActivity, chosen by action. Cases 1 and 5 submit a
 * QuizTimerAction coded 3 or 1 for the current session id through store.submitAction, keep the
 * returned question and call launchTargetApp. Case 2 hands a code-2 action to submitAnswer. The
 * other cases load state, return home, reset the session, or put the screen back into its
 * parent-prompt state. When a step fails, the exception message goes into errorMessage and
 * renderQuiz shows it.
 */
package app.ui;

import home.quiet.tv.ChildQuizActivity;

import java.io.IOException;

import org.json.JSONException;

public final class ChildQuizTask implements Runnable {
    /**
     * Case labels 0 to 5 are explicit, and any other value runs the default branch.
     */
    public final int action;
    public final Marker host;

    @Override
    public void run() {
        switch (action) {
            case 1:
                ChildQuizActivity activity = (ChildQuizActivity) host;
                // Study time is flushed before the checks, so it is recorded even when the action
                // is then refused.
                activity.flushStudyTime();
                // The action proceeds only when no error is showing, a session exists and
                // enforceUsageRules() returns false.
                if (activity.errorMessage.isEmpty() && activity.currentQuestion != null && activity.currentQuestion.getSession() != null && !activity.enforceUsageRules()) {
                    try {
                        activity.currentQuestion = activity.store.submitAction(new QuizTimerAction(3, activity.currentQuestion.getSession().getLong("id")));
                        activity.launchTargetApp();
                        return;
                    } catch (IOException | JSONException e) {
                        // Both IO and JSON failures are reported the same way: the message is
                        // stored and the quiz is re-rendered.
                        activity.errorMessage = e.getMessage();
                        activity.renderQuiz();
                        return;
                    }
                }
                return;
            default:
                ChildQuizActivity activity2 = (ChildQuizActivity) host;
                // Without a session nothing changes. With one, the start time is zeroed,
                // quizParent is set, feedback is hidden and any error is cleared before
                // re-rendering.
                if (activity2.currentQuestion != null && activity2.currentQuestion.getSession() != null) {
                    activity2.flushStudyTime();
                    activity2.sessionStartMillis = 0L;
                    activity2.quizParent = true;
                    activity2.feedbackVisible = false;
                    activity2.errorMessage = "";
                    activity2.renderQuiz();
                    return;
                }
                return;
            case 0:
                ((ChildQuizActivity) host).loadQuizState();
                return;
            case 3:
                ((ChildQuizActivity) host).returnToHome();
                return;
            case 4:
                ((ChildQuizActivity) host).resetQuizSession();
                return;
            case 5:
                ChildQuizActivity activity3 = (ChildQuizActivity) host;
                // Unlike case 1, this path needs both feedbackVisible and quizParent to be true,
                // and it neither flushes study time nor checks errorMessage.
                if (activity3.feedbackVisible && activity3.quizParent && activity3.currentQuestion != null && activity3.currentQuestion.getSession() != null && !activity3.enforceUsageRules()) {
                    try {
                        activity3.currentQuestion = activity3.store.submitAction(new QuizTimerAction(1, activity3.currentQuestion.getSession().getLong("id")));
                        activity3.launchTargetApp();
                        return;
                    } catch (IOException | JSONException e2) {
                        activity3.errorMessage = e2.getMessage();
                        activity3.renderQuiz();
                        return;
                    }
                }
                return;
            case 2:
                ChildQuizActivity activity4 = (ChildQuizActivity) host;
                activity4.flushStudyTime();
                if (activity4.errorMessage.isEmpty() && activity4.currentQuestion != null && activity4.currentQuestion.getSession() != null) {
                    try {
                        // Only JSONException is caught, which covers reading "id" from the
                        // session.
                        activity4.submitAnswer(new QuizTimerAction(2, activity4.currentQuestion.getSession().getLong("id")));
                        return;
                    } catch (JSONException e3) {
                        activity4.errorMessage = e3.getMessage();
                        activity4.renderQuiz();
                        return;
                    }
                }
                return;
        }
    }

    public ChildQuizTask(ChildQuizActivity activity, int type) {
        action = type;
        host = activity;
    }
}
