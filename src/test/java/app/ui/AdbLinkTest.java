package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;

import hosts.adbd.AdbdStandIn;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TV's adbd already listens on the default port (5555, loopback) when the program starts:
 * QuietApplication connects, and the ADB sheet of the settings page (11) shows the link,
 * disconnects, reconnects, checks it, and shows a refused port's error.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbLinkTest {
    private static AdbdStandIn adbd;

    @BeforeClass
    public static void startAdbd() throws Exception {
        // Runs before the first test's application starts; a link left by another test class
        // belongs to that test's application.
        adbd = AdbdStandIn.start(5555);
        AdbLink.instance = null;
    }

    @AfterClass
    public static void stopAdbd() throws Exception {
        adbd.close();
    }

    @After
    public void tearDown() {
        AdbLink.current().session.close();
        AdbLink.instance = null;
    }

    /** The link that QuietApplication started, once its first attempt has ended. */
    private static AdbLink settle() throws Exception {
        AdbLink link = AdbLink.current();
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return link;
    }

    private static AdbManagementPanel openSheet() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                .putExtra("management-page", 11);
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class, page).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("adb-management").performClick();
        return activity.adbController;
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void connectsAtStartAndTheSheetDisconnectsReconnectsAndChecks() throws Exception {
        AdbLink link = settle();
        assertEquals(3, link.getState());
        AdbManagementPanel sheet = openSheet();
        assertEquals("ADB 已连接", text(sheet.statusTitle));
        assertEquals("5555", text(sheet.portValue));
        sheet.primaryButton.performClick();
        settle();
        assertEquals("已暂停连接", text(sheet.statusTitle));
        assertTrue(link.prefs.getBoolean("managementPaused", false));
        sheet.primaryButton.performClick();
        settle();
        assertEquals("ADB 已连接", text(sheet.statusTitle));
        assertEquals("断开连接", text(sheet.primaryButton));
        sheet.checkButton.performClick();
        settle();
        assertEquals(3, link.getState());
    }

    @Test
    public void aRefusedConnectionShowsItsError() throws Exception {
        AdbLink link = settle();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        link.prefs.edit().putInt("port", port).commit();
        AdbManagementPanel sheet = openSheet();
        sheet.primaryButton.performClick();
        settle();
        sheet.primaryButton.performClick();
        settle();
        assertEquals(1, link.getState());
        assertEquals("连接失败", text(sheet.statusTitle));
        assertEquals(String.valueOf(port), text(sheet.portValue));
        assertTrue(((ToggleControl) link.connector).statusText.startsWith("连接失败"));
    }

    @Test
    public void aPhoneUploadRefusedForItsLengthCanBeSentAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogStore jobs = new CatalogStore();
        ActionRunnable9 refresh = new ActionRunnable9(new PairingManager(context), 2);
        AdbLink uploads = new AdbLink(context, jobs, "phone", "", refresh,
                new FileTransferBridge(context, jobs, "phone", refresh), null);
        String id = uploads.beginUpload(new org.json.JSONObject().put("kind", "file").put("name", "note.txt")
                .put("size", 5), () -> true).getString("uploadId");
        try {
            uploads.receive(id, new java.io.BufferedInputStream(new java.io.ByteArrayInputStream(new byte[4])), 4, () -> true);
            org.junit.Assert.fail();
        } catch (InvalidRequestException expected) {
        }
        org.json.JSONObject done = uploads.receive(id, new java.io.BufferedInputStream(
                new java.io.ByteArrayInputStream("hello".getBytes("UTF-8"))), 5, () -> true);
        assertEquals("completed", done.getString("state"));
    }
}
