package home.quiet.tv;

import static home.quiet.tv.ChildBlockActivityTest.all;
import static home.quiet.tv.ChildBlockActivityTest.await;
import static home.quiet.tv.ChildBlockActivityTest.find;
import static home.quiet.tv.ChildBlockActivityTest.buttonWithText;
import static home.quiet.tv.ChildBlockActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.ui.ChildModeStore;
import app.ui.ChildRecordAction;
import app.ui.DesktopBackupManager;
import app.ui.PinHasher;
import app.ui.QuestionParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The quiz over an app whose watching interval ran out: a wrong answer keeps the child on the
 * quiz, the right one earns a new interval and opens the app again; the parent skips the round
 * with the parent PIN, and a wrong PIN is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildQuizActivityTest {
    static final String APP = ChildUsageServiceTest.APP;

    Application app;
    ComponentName main;
    DesktopBackupManager record;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = ChildUsageServiceTest.installApp(app);
        // The parent turned the timed quiz on; the child has watched the whole 15-minute interval.
        DesktopBackupManager.learningInstance = null;
        record = DesktopBackupManager.getInstance(app);
        record.updateLearning(new ChildRecordAction(APP, 1));
        record.updateLearning(r -> r.recordWatch(APP, 15 * 60_000L, ChildModeStore.todayDate(), true));
        assertEquals(0L, record.loadLearningRecord().remainingTime(APP));
    }

    @Test
    public void aWrongAnswerIsRefusedAndTheRightOneEarnsTime() throws Exception {
        ChildQuizActivity quiz = Robolectric.buildActivity(ChildQuizActivity.class,
                ChildQuizActivity.createIntent(app, APP)).setup().get();
        QuestionParser question = quiz.currentQuestion.getSessionQuestion();
        assertTrue(texts(quiz.quizView).contains(question.prompt));

        choice(quiz, (question.answer + 1) % 4).performClick();
        buttonWithText(quiz.quizView, "确认答案").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(quiz.quizView).contains("再想一想"));
        buttonWithText(quiz.quizView, "重新作答").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        choice(quiz, question.answer).performClick();
        buttonWithText(quiz.quizView, "确认答案").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(quiz.quizView).contains("答对啦！"));
        buttonWithText(quiz.quizView, "继续观看").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15 * 60_000L, record.loadLearningRecord().remainingTime(APP));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the app was not opened again", started);
        assertEquals(main, started.getComponent());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void theParentSkipsTheRoundWithTheRightPinOnly() throws Exception {
        assertTrue(new ChildModeStore(app, 1).setCredential(PinHasher.createHash("246810"), "246810"));
        ChildQuizActivity quiz = Robolectric.buildActivity(ChildQuizActivity.class,
                ChildQuizActivity.createIntent(app, APP)).setup().get();
        buttonWithText(quiz.quizView, "家长处理").performClick();
        EditText pin = find(quiz.quizView, EditText.class, "本轮家长密码");
        pin.setText("111111");
        buttonWithText(quiz.quizView, "验证密码").performClick();
        await(() -> texts(quiz.quizView).contains("密码不正确，请重试"));

        find(quiz.quizView, EditText.class, "本轮家长密码").setText("246810");
        buttonWithText(quiz.quizView, "验证密码").performClick();
        await(() -> texts(quiz.quizView).contains("选择本次操作"));
        buttonWithText(quiz.quizView, "跳过本轮答题").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.loadLearningRecord().remainingTime(APP) > 0L);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    static View choice(ChildQuizActivity quiz, int index) {
        for (View view : all(quiz.quizView)) {
            if (String.valueOf(view.getContentDescription()).startsWith("答案 " + "ABCD".charAt(index))) return view;
        }
        throw new AssertionError("no choice " + index);
    }
}
