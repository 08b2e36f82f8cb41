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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import app.ui.ChildModePanel;
import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.ChildRecordAction;
import app.ui.DesktopBackupManager;
import app.ui.DialogRegistry;
import app.ui.PinHasher;
import app.ui.QuizQuestionEditor;

import org.json.JSONObject;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page 3, child mode: the parent sets the PIN (and is shown the recovery code), turns the master
 * switch off and on, and gives an app one hour on weekdays; behind the PIN, a custom quiz question
 * is written and chosen for the quiz.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildModeActivityTest {
    static final String APP = ChildUsageServiceTest.APP;

    Application app;
    ChildModeStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(APP, APP + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER); }});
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
    }

    @Test
    public void theParentAddsAndSelectsACustomQuestion() throws Exception {
        assertTrue(store.setCredential(PinHasher.createHash("246810"), "246810"));
        DesktopBackupManager.learningInstance = null;
        DesktopBackupManager record = DesktopBackupManager.getInstance(app);
        record.updateLearning(new ChildRecordAction(APP, 1));
        ChildModeActivity page = Robolectric.buildActivity(ChildModeActivity.class).setup().get();
        ChildModePanel panel = (ChildModePanel) page.activePanel;
        await(() -> APP.equals(panel.selectedPackage));

        page.getWindow().getDecorView().findViewWithTag("child-questions").performClick();
        find(DialogRegistry.pinDialogs.get(page).getWindow().getDecorView(), EditText.class, "家长密码")
                .setText("246810");
        await(() -> panel.quizController.editor.dialog != null);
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

        JSONObject saved = (JSONObject) record.loadLearningRecord().primary;
        JSONObject question = saved.getJSONArray("customQuestions").getJSONObject(0);
        assertEquals("一周有几天？", question.getString("prompt"));
        assertEquals(2, question.getInt("answer"));
        assertEquals(question.getString("id"), saved.getJSONArray("selectedCustomIds").getString(0));
        assertNull(editor.dialog);
    }
}
