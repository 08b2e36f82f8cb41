package app.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;


import app.ui.AdbLink;
import app.ui.PhoneTask;
import app.ui.RetryableIOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Backup commands from the phone (ActionHandler kind 5): an export takes exactly a String "id"
 * and a Boolean "media", and an unknown command is refused; both are final, not retryable.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupCommandOptionsTest {
    @Test
    public void malformedCommandsAreRefused() throws Exception {
        AdbLink link = new AdbLink(RuntimeEnvironment.getApplication(), null, "s", null, null, null);
        expectRefused(link, "export", new JSONObject().put("id", "b").put("media", true).put("extra", 1), "导出选项无效");
        expectRefused(link, "export", new JSONObject().put("id", "b").put("media", "true"), "导出选项无效");
        expectRefused(link, "create", Boolean.FALSE, "备份操作无效");
    }

    private static void expectRefused(AdbLink link, String action, Object body, String message) throws Exception {
        PhoneTask task = new PhoneTask("s/backup/" + action, "桌面备份", action, () -> true, "backup", action);
        try {
            new ActionHandler(link, action, body, 5).execute2(task);
            fail(action + " " + body + " was accepted");
        } catch (RetryableIOException expected) {
            assertEquals(message, expected.getMessage());
            assertFalse(expected.retryable);
        }
    }
}
