package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The computer's maintenance API: an ordered broadcast "<package>.DEVICE_MAINTENANCE" with an
 * operation and the user id, answered with a result code and status JSON (or a failure message).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMaintenanceReceiverTest {
    int code;
    String data;

    void send(String operation, int user) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE")
                .setPackage(app.getPackageName())
                .putExtra("operation", operation).putExtra("user", user);
        code = 5;
        data = null;
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code = getResultCode();
                data = getResultData();
            }
        }, null, 5, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inspectAnswersStatusJson() throws Exception {
        send("inspect", android.os.Process.myUid() / 100000);
        assertEquals(data, -1, code);
        JSONObject status = new JSONObject(data);
        assertEquals("home.quiet.tv", status.getString("package"));
        assertEquals(1, status.getInt("schemaVersion"));
        assertTrue(status.getJSONObject("bootHome").has("ready"));
    }

    @Test
    public void otherUserIsRefused() {
        send("inspect", android.os.Process.myUid() / 100000 + 1);
        assertEquals(5, code);
        assertEquals("维护未完成：目标用户不一致", data);
    }

    @Test
    public void unknownOperationFails() {
        send("format_disk", android.os.Process.myUid() / 100000);
        assertEquals(5, code);
        assertEquals("维护未完成：不支持的维护操作", data);
    }
}
