package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.ChildModeStore;
import app.ui.DesktopBackupManager;
import app.ui.DialogRegistry;
import app.ui.PinHasher;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rest screen over a used-up app: the parent PIN guards it (a wrong PIN is refused, the right
 * one lets the parent add minutes and the app comes back), and the recovery code resets the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildBlockActivityTest {
    static final String APP = ChildUsageServiceTest.APP;
    Application app;
    ChildModeStore rules;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DesktopBackupManager.learningInstance = null;
        ChildUsageServiceTest.oneMinuteRule(app, 60_000L);
        // The timer service is on, so time the parent adds can be counted.
        Robolectric.buildService(ChildUsageService.class).create().get().onServiceConnected();
        rules = new ChildModeStore(app, 1);
        assertTrue(rules.setCredential(PinHasher.createHash("246810"), "246810"));
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneGrantsMinutes() {
        ChildBlockActivity page = Robolectric.buildActivity(ChildBlockActivity.class,
                ChildBlockActivity.createIntent(app, APP)).setup().get();
        assertNotNull(page.getWindow().getDecorView().findViewWithTag("child-rest-forest"));

        page.restView.secondaryButton.performClick();
        Dialog pin = DialogRegistry.pinDialogs.get(page);
        EditText field = find(pin.getWindow().getDecorView(), EditText.class, "家长密码");
        field.setText("111111");
        await(() -> !field.isEnabled() || field.getText().length() == 0);
        await(() -> field.isEnabled());
        assertTrue(texts(pin.getWindow().getDecorView()).contains("密码不正确，请重试"));
        assertNull(page.pendingDialog);
        assertTrue(rules.getRule(APP).remainingMillis() <= 0L);

        field.setText("246810");
        await(() -> page.pendingDialog != null);
        View sheet = page.pendingDialog.getWindow().getDecorView();
        EditText minutes = find(sheet, EditText.class, null);
        minutes.setText("30");
        buttonWithText(sheet, "追加时间").performClick();
        await(page::isFinishing);
        assertEquals(30 * 60_000L, rules.getRule(APP).remainingMillis());
        assertFalse(ChildBlockActivity.isBlocked(app, APP));
    }

    @Test
    public void theRecoveryCodeResetsTheParentPin() {
        ChildBlockActivity page = Robolectric.buildActivity(ChildBlockActivity.class,
                ChildBlockActivity.createIntent(app, APP)).setup().get();
        page.restView.secondaryButton.performClick();
        Dialog pin = DialogRegistry.pinDialogs.get(page);
        buttonWithText(pin.getWindow().getDecorView(), "忘记密码").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog recovery = DialogRegistry.pinDialogs.get(page);
        View view = recovery.getWindow().getDecorView();
        EditText code = find(view, EditText.class, "恢复码");
        code.setText("000000".equals(rules.getRecoveryCode()) ? "111111" : "000000");
        buttonWithText(view, "确认").performClick();
        assertTrue(texts(view).contains("恢复码不正确"));

        code.setText(rules.getRecoveryCode());
        buttonWithText(view, "确认").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog setup = DialogRegistry.pinDialogs.get(page);
        assertTrue(setup.isShowing());
        assertTrue(texts(setup.getWindow().getDecorView()).contains("设置家长密码"));
    }

    @Test
    public void destroyingThePageDropsItsOpenPinDialog() {
        ActivityController<ChildBlockActivity> controller = Robolectric.buildActivity(ChildBlockActivity.class,
                ChildBlockActivity.createIntent(app, APP)).setup();
        ChildBlockActivity page = controller.get();
        page.restView.secondaryButton.performClick();
        Dialog pin = DialogRegistry.pinDialogs.get(page);
        assertTrue(pin.isShowing());

        controller.pause().stop().destroy();
        assertFalse(DialogRegistry.pinDialogs.containsKey(page));
        assertFalse(pin.isShowing());
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static <T extends View> T find(View root, Class<T> type, String description) {
        for (View view : all(root)) {
            if (type.isInstance(view) && (description == null
                    || description.contentEquals(String.valueOf(view.getContentDescription())))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + description);
    }

    static Button buttonWithText(View root, String text) {
        for (View view : all(root)) {
            if (view instanceof Button && ((Button) view).getText().toString().contains(text)) return (Button) view;
        }
        throw new AssertionError("no button " + text);
    }

    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        for (View view : all(root)) {
            if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        }
        return all.toString();
    }

    static ArrayList<View> all(View root) {
        ArrayList<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        return views;
    }
}
