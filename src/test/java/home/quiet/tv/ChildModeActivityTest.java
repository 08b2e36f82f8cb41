package home.quiet.tv;

import static home.quiet.tv.ChildBlockActivityTest.await;
import static home.quiet.tv.ChildBlockActivityTest.buttonWithText;
import static home.quiet.tv.ChildBlockActivityTest.find;
import static home.quiet.tv.ChildBlockActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import app.io.AnswerSet;
import app.ui.ChildModePanel;
import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.DesktopBackupManager;
import app.ui.DialogRegistry;
import app.ui.PinHasher;
import app.ui.QuestionParser;
import app.ui.QuizQuestionEditor;
import app.ui.QuizSettingsStore;
import app.ui.SettingsRow;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page 3, child mode: the parent sets the PIN (and is shown the recovery code), turns the master
 * switch off and on, picks the rest screen, and gives an app one hour on weekdays (and is told the timer service
 * is not on yet); behind the
 * PIN, the app's timed quiz is turned on and set to ask a custom question every 20 minutes. The
 * time sheet's own duration is typed with the D-pad on its keypad, and with the remote's digits.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildModeActivityTest {
    static final String APP = ChildUsageServiceTest.APP;

    Application app;
    ChildModeStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The timer service is off (an earlier test in this JVM may have connected one).
        ChildUsageService.instance = null;
        ChildUsageServiceTest.installApp(app);
        store = new ChildModeStore(app, 1);
    }

    @Test
    public void pinSwitchAndAWeekdayRule() {
        ChildModeActivity page = Robolectric.buildActivity(ChildModeActivity.class).setup().get();
        assertEquals(3, page.currentPage);
        ChildModePanel panel = (ChildModePanel) page.activePanel;
        await(() -> APP.equals(panel.selectedPackage));

        // No PIN yet: the parents button asks for a new one twice, then shows the recovery code.
        page.getWindow().getDecorView().findViewWithTag("child-parents").performClick();
        View setup = DialogRegistry.pinDialogs.get(page).getWindow().getDecorView();
        assertTrue(texts(setup).contains("设置家长密码"));
        EditText pin = find(setup, EditText.class, "家长密码");
        pin.setText("246810");
        buttonWithText(setup, "设置密码").performClick();
        pin.setText("246810");
        buttonWithText(setup, "确认密码").performClick();
        await(store::hasCredential);
        await(() -> DialogRegistry.pinDialogs.get(page) != null
                && texts(DialogRegistry.pinDialogs.get(page).getWindow().getDecorView()).contains("保存家长恢复码"));
        View recovery = DialogRegistry.pinDialogs.get(page).getWindow().getDecorView();
        assertTrue(texts(recovery).contains(store.getRecoveryCode()));
        buttonWithText(recovery, "已保存").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The parents' sheet: the master switch turns child mode off and on again.
        Dialog sheet = panel.activeDialog;
        assertTrue(sheet.isShowing());
        sheet.getWindow().getDecorView().findViewWithTag("child-mode-toggle").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.isChildModeOn());
        assertFalse(page.getWindow().getDecorView().findViewWithTag("child-time").isEnabled());
        panel.settingsContainer.findViewWithTag("child-mode-toggle").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isChildModeOn());
        // The rest screen shown over a used-up app: the starry sky.
        panel.settingsContainer.findViewWithTag("child-rest").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(panel.pendingDialog.getWindow().getDecorView(), View.class, "休息屏保星空").performClick();
        assertEquals(2, store.getRestTheme());
        assertEquals("星空", ((SettingsRow) panel.settingsContainer.findViewWithTag("child-rest")).v.getText().toString());
        panel.pendingDialog.dismiss();
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The app's time sheet: repeat limit, Monday to Friday, one hour a day.
        page.getWindow().getDecorView().findViewWithTag("child-time").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View time = panel.pendingDialog.getWindow().getDecorView();
        for (String tag : new String[]{"child-mode-2", "child-repeat-preset-1", "child-duration-1", "child-time-save"}) {
            time.findViewWithTag(tag).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ChildModeRule rule = store.getRule(APP);
        assertEquals(2, rule.mode);
        assertEquals(31, rule.weekdayMask);
        assertEquals(60 * 60_000L, rule.limitMillis);
        assertTrue(panel.appStatusText.get(APP).contains("循环 1 小时"));
        // The timer service is not on yet: the page says so and shows how to turn it on.
        assertTrue(texts(panel.timerDialog.getWindow().getDecorView()).contains("服务尚未连接"));
    }

    @Test
    public void theParentSetsTheQuizUpWithACustomQuestion() throws Exception {
        assertTrue(store.setCredential(PinHasher.createHash("246810"), "246810"));
        DesktopBackupManager.learningInstance = null;
        DesktopBackupManager record = DesktopBackupManager.getInstance(app);
        ChildModeActivity page = Robolectric.buildActivity(ChildModeActivity.class).setup().get();
        ChildModePanel panel = (ChildModePanel) page.activePanel;
        await(() -> APP.equals(panel.selectedPackage));

        // Behind the PIN: child mode for the app, its timed quiz, then the quiz settings.
        View root = page.getWindow().getDecorView();
        root.findViewWithTag("child-app-enabled").performClick();
        find(DialogRegistry.pinDialogs.get(page).getWindow().getDecorView(), EditText.class, "家长密码")
                .setText("246810");
        await(() -> panel.lockVerified);
        root.findViewWithTag("child-quiz").performClick();
        assertTrue(record.loadLearningRecord().isAppAllowed(APP));
        root.findViewWithTag("child-settings").performClick();
        View settings = panel.quizController.dialog.dialog.getWindow().getDecorView();

        // The custom questions: a new one with C right, ticked for use.
        buttonWithText(settings, "自定义题目").performClick();
        QuizQuestionEditor editor = panel.quizController.editor;
        buttonWithText(editor.dialog.dialog.getWindow().getDecorView(), "新增题目").performClick();
        editor.promptField.setText("一周有几天？");
        String[] choices = {"5", "6", "7", "8"};
        for (int i = 0; i < 4; i++) editor.optionFields[i].setText(choices[i]);
        for (View view : ChildBlockActivityTest.all(editor.dialog.dialog.getWindow().getDecorView())) {
            if (view instanceof RadioButton && "C".contentEquals(((RadioButton) view).getText())) view.performClick();
        }
        buttonWithText(editor.dialog.dialog.getWindow().getDecorView(), "保存题目").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = editor.dialog.dialog.getWindow().getDecorView();
        find(list, CheckBox.class, null).performClick();
        buttonWithText(list, "使用所选题目").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.dialog);

        // Back on the settings: every 20 minutes, custom questions only.
        assertTrue(panel.quizController.dialog.dialog.isShowing());
        settings.findViewWithTag("quiz-0-2").performClick();
        settings.findViewWithTag("quiz-1-6").performClick();
        settings.findViewWithTag("quiz-1-1").performClick();
        buttonWithText(settings, "保存").performClick();
        await(() -> panel.quizController.dialog == null);
        QuizSettingsStore saved = record.loadLearningRecord();
        AnswerSet quiz = saved.getAppSettings(APP);
        assertEquals(20, quiz.intervalMinutes);
        ArrayList pool = saved.buildQuestionPool(quiz);
        assertEquals(1, pool.size());
        QuestionParser question = (QuestionParser) pool.get(0);
        assertEquals("一周有几天？", question.prompt);
        assertEquals(2, question.answer);
    }

    @Test
    public void anHourAndAHalfTypedOnTheKeypadAndWithTheRemotesDigits() {
        assertTrue(store.setCredential(PinHasher.createHash("246810"), "246810"));
        ChildModeActivity page = Robolectric.buildActivity(ChildModeActivity.class).setup().get();
        ChildModePanel panel = (ChildModePanel) page.activePanel;
        await(() -> APP.equals(panel.selectedPackage));
        page.getWindow().getDecorView().findViewWithTag("child-time").performClick();
        find(DialogRegistry.pinDialogs.get(page).getWindow().getDecorView(), EditText.class, "家长密码")
                .setText("246810");
        await(() -> panel.pendingDialog != null);

        // D-pad only: a one-time limit, down to the durations, right to custom, down to the hours
        // and into the keypad: 1; up to the hours, right to the minutes, into the keypad: 3, 0;
        // down to save.
        press(panel.pendingDialog, RIGHT, CENTER, DOWN, RIGHT, RIGHT, DOWN, DOWN, LEFT, CENTER,
                UP, RIGHT, DOWN, RIGHT, CENTER, DOWN, DOWN, DOWN, LEFT, CENTER, DOWN, CENTER);
        assertEquals(1, store.getRule(APP).mode);
        assertEquals(90 * 60_000L, store.getRule(APP).limitMillis);

        // The remote's digit keys: the custom duration shows 2 h 0 min, and the first digit typed
        // into a field replaces its text.
        page.getWindow().getDecorView().findViewWithTag("child-time").performClick();
        await(() -> panel.pendingDialog != null);
        press(panel.pendingDialog, DOWN, RIGHT, RIGHT, DOWN, KeyEvent.KEYCODE_1, RIGHT,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0);
        panel.pendingDialog.getWindow().getDecorView().findViewWithTag("child-time-save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90 * 60_000L, store.getRule(APP).limitMillis);
    }

    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            CENTER = KeyEvent.KEYCODE_DPAD_CENTER;

    /** Presses each key (down and up) on the dialog, as the remote does. */
    static void press(Dialog dialog, int... keyCodes) {
        for (int keyCode : keyCodes) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
