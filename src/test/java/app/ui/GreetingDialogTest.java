package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import home.quiet.tv.AppManagementActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** Page 7's greeting editor: a greeting typed in the dialog is saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class GreetingDialogTest {

    @Test
    public void typedGreetingIsSavedAndReadBack() throws Exception {
        AppManagementActivity activity = DesktopSettingsTest.openPage();
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        GreetingDialog greeting = page.greetingEditor;

        // The settings row tagged "greeting" opens the editor.
        page.rootLayout.findViewWithTag("greeting").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(greeting.dialog.dialog.isShowing());

        // Nine characters are refused before anything is written.
        greeting.inputField.setText("123456789");
        greeting.confirmButton.performClick();
        assertEquals(false, greeting.busy);
        assertEquals("", page.prefs.getGreetingText(""));

        greeting.inputField.setText("晚上好");
        greeting.confirmButton.performClick();
        assertTrue(greeting.busy);
        // The save runs on the dialog's executor and reports back through the main handler.
        for (int i = 0; i < 100 && greeting.busy; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(greeting.dialog);
        assertEquals("晚上好", page.prefs.getGreetingText(""));

        // Opening again reads the saved text back into the field.
        greeting.show();
        assertEquals("晚上好", greeting.inputField.getText().toString());
    }

    @Test
    public void greetingTypedOnThePhoneIsReceivedAndSaved() throws Exception {
        PhoneHttp.joinLan(RuntimeEnvironment.getApplication());
        AppManagementActivity activity = DesktopSettingsTest.openPage();
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        GreetingDialog greeting = page.greetingEditor;
        greeting.show();

        // "Type on phone" serves the QrRequest session; its code is shown on the TV.
        greeting.phoneButton.performClick();
        PhoneHttp.idleUntil(() -> greeting.pendingTask != null);
        QrRequest server = greeting.pendingTask;
        assertTrue(greeting.networkLabel.getText().toString().contains(server.connectionCode));
        String origin = server.origin();
        String path = new JSONObject(PhoneHttp.post(origin + "/connect", server.connectionCode).text()).getString("path");
        byte[] body = new JSONObject().put("text", "晚上好").toString().getBytes("UTF-8");
        PhoneHttp sent = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", origin + path + "text",
                Collections.singletonMap("Content-Type", "application/json"), body));
        assertEquals(sent.text(), 200, sent.code);
        assertEquals("晚上好", greeting.inputField.getText().toString());

        greeting.confirmButton.performClick();
        PhoneHttp.idleUntil(() -> !greeting.busy);
        assertEquals("晚上好", page.prefs.getGreetingText(""));
    }

    @Test
    public void greetingChangedElsewhereIsNotOverwritten() throws Exception {
        AppManagementActivity activity = DesktopSettingsTest.openPage();
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        GreetingDialog greeting = page.greetingEditor;
        greeting.show();

        // The phone's settings page saves another greeting while the dialog is open.
        page.prefs.saveGreetingSettings(true, "早上好", false, "", null);
        greeting.inputField.setText("晚上好");
        greeting.confirmButton.performClick();
        for (int i = 0; i < 100 && greeting.busy; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The draft stays in the open dialog with the conflict message; the other save is kept.
        assertTrue(greeting.dialog.dialog.isShowing());
        String status = greeting.statusText.getText().toString();
        assertTrue(status, status.contains("其他位置") || status.contains("elsewhere"));
        assertEquals("早上好", page.prefs.getGreetingText(""));
    }
}
