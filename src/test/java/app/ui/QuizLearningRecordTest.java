package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.dispatch.AnswerTask;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timed quiz in the learning record: watching the interval out asks a question from the
 * bundled bank; a wrong answer does not let the child go on, a right one earns a new interval.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizLearningRecordTest {
    static final String APP = "com.example.cartoons";

    @Test
    public void aRightAnswerEarnsTimeAndAWrongOneDoesNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DesktopBackupManager.learningInstance = null;
        DesktopBackupManager record = DesktopBackupManager.getInstance(app);
        String today = ChildModeStore.todayDate();
        record.updateLearning(new ChildRecordAction(APP, 1));
        QuizSettingsStore state = record.updateLearning(r -> r.recordWatch(APP, 15 * 60_000L, today, true));
        assertEquals(0L, state.remainingTime(APP));
        JSONObject session = state.getSession();
        long id = session.getLong("id");
        QuestionParser question = state.getSessionQuestion();

        int wrong = question.choiceValues[(question.answer + 1) % 4];
        state = record.updateLearning(new AnswerTask(wrong, id, question.id));
        assertFalse(state.getSession().getBoolean("passed"));
        record.updateLearning(new QuizTimerAction(2, id));
        try {
            record.updateLearning(new QuizTimerAction(3, id));
            fail("a wrong answer let the child go on");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("答对后"));
        }

        state = record.updateLearning(new AnswerTask(question.answer, id, question.id));
        assertTrue(state.getSession().getBoolean("passed"));
        state = record.updateLearning(new QuizTimerAction(3, id));
        assertNull(state.getSession());
        assertEquals(15 * 60_000L, state.remainingTime(APP));
    }
}
