package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.dispatch.AnswerTask;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timed quiz in the learning record: after a wrong answer the record refuses to let the child
 * go on, even when asked directly (the quiz page only offers "try again").
 */
@RunWith(RobolectricTestRunner.class)
public class QuizLearningRecordTest {
    static final String APP = "com.example.cartoons";

    @Test
    public void aWrongAnswerDoesNotLetTheChildGoOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DesktopBackupManager.learningInstance = null;
        DesktopBackupManager record = DesktopBackupManager.getInstance(app);
        record.updateLearning(new ChildRecordAction(APP, 1));
        QuizSettingsStore state = record.updateLearning(
                r -> r.recordWatch(APP, 15 * 60_000L, ChildModeStore.todayDate(), true));
        long id = state.getSession().getLong("id");
        QuestionParser question = state.getSessionQuestion();

        state = record.updateLearning(new AnswerTask((question.answer + 1) % 4, id, question.id));
        assertFalse(state.getSession().getBoolean("passed"));
        try {
            record.updateLearning(new QuizTimerAction(3, id));
            fail("a wrong answer let the child go on");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("答对后"));
        }
        assertEquals(0L, record.loadLearningRecord().remainingTime(APP));
    }
}
