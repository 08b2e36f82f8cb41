package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * File transfer page 6, opened from the tools page's "file transfer" row: the PIN and its
 * lock-out, and a file sent both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferServerTest {
    private FileTransferPage page;

    private FileTransferServer start() throws Exception {
        PhoneHttp.joinLan(RuntimeEnvironment.getApplication());
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent().putExtra("management-page", 13)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.activePanel.rootLayout.findViewWithTag("general-tool-transfer").performClick();
        PhoneHttp.idleUntil(() -> activity.activePanel instanceof FileTransferPage
                && ((FileTransferPage) activity.activePanel).session != null);
        page = (FileTransferPage) activity.activePanel;
        return page.session;
    }

    @Test
    public void wrongPinIsRefusedAndFiveLockTheServer() throws Exception {
        FileTransferServer server = start();
        try {
            String base = server.baseUrl();
            String wrong = server.pin.equals("000000") ? "111111" : "000000";
            for (int i = 0; i < 5; i++) assertEquals(403, PhoneHttp.post(base + "/connect", wrong).code);
            PhoneHttp locked = PhoneHttp.post(base + "/connect", server.pin);
            assertEquals(403, locked.code);
            assertTrue(locked.text().contains("尝试过多"));
            assertEquals(404, PhoneHttp.get(base + "/" + "0".repeat(32) + "/files").code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileIsSentBothWays() throws Exception {
        FileTransferServer server = start();
        try {
            String base = server.baseUrl();
            String path = new JSONObject(PhoneHttp.post(base + "/connect", server.pin).text()).getString("path");
            byte[] content = "hello from the phone".getBytes(StandardCharsets.UTF_8);
            PhoneHttp upload = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", base + path + "upload",
                    Collections.singletonMap("x-file-name", "note%20one.txt"), content));
            assertEquals(201, upload.code);
            String id = new JSONObject(upload.text()).getString("id");
            assertEquals("note one.txt", new JSONObject(upload.text()).getString("name"));

            // Not offered to the phone until the TV shares it.
            assertEquals(404, PhoneHttp.get(base + path + "file/" + id).code);
            page.shareFile(id);
            assertEquals(id, new JSONObject(PhoneHttp.get(base + path + "files").text())
                    .getJSONArray("files").getJSONObject(0).getString("id"));
            assertArrayEquals(content, PhoneHttp.get(base + path + "file/" + id).body);
        } finally {
            server.stop();
        }
    }
}
