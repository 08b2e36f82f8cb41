/*
 * Applies one change, chosen by kind, to the quiz session of a QuizSettingsStore. Kind 0 adds time
 * spent; kind 2 leaves the feedback state; kind 1 and any other value call completeQuestion with
 * today's date and true or false. durationMillis holds a time for kind 0 and a session id for kind
 * 2, and is passed through unchanged otherwise.
 */
package app.ui;

import home.quiet.tv.ChildQuizActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Quiz session updates applied to the settings store; {@code kind} selects the update. */
public final class QuizTimerAction implements JsonReadable {
    public final long durationMillis;
    public final int kind;

    public QuizTimerAction(final int n, final long durationMillis) {
        this.kind = n;
        this.durationMillis = durationMillis;
    }

    @Override
    public final void readFrom(final QuizSettingsStore quizSettingsStore) throws IOException, JSONException {
        switch (this.kind) {
            case 2: {
                final long durationMillis = this.durationMillis;
                final JSONObject session = quizSettingsStore.getSession();
                // Here durationMillis is the expected session id. A different id, a missing
                // session or a status other than feedback throws, and nothing is changed.
                if (session == null || durationMillis != session.getLong("id") || !"feedback".equals(session.getString("status"))) {
                    throw new IOException("答题状态已变化");
                }
                // passed picks complete, otherwise the session goes back to question; the feedback
                // entry is removed either way.
                session.put("status", session.optBoolean("passed") ? "complete" : "question").remove("feedback");
                break;
            }
            case 1: {
                quizSettingsStore.completeQuestion(this.durationMillis, ChildModeStore.todayDate(), true);
                break;
            }
            case 0: {
                if (this.durationMillis < 0L) {
                    throw new IOException("答题计时无效");
                }
                final JSONObject session2 = quizSettingsStore.getSession();
                if (session2 != null && "question".equals(session2.optString("status"))) {
                    // Spent time is capped at 300000 ms. For example, 290000 spent plus 15000
                    // gives 300000, which switches the status to limit with a reason for the
                    // child. A session not in question state is left as it is, with no error.
                    final long min = Math.min(300000L, session2.getLong("spent") + this.durationMillis);
                    session2.put("spent", min);
                    if (min >= 300000L) {
                        session2.put("status", "limit").put("reason", "请家长帮忙后再继续");
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                quizSettingsStore.completeQuestion(this.durationMillis, ChildModeStore.todayDate(), false);
                break;
            }
        }
    }
}
