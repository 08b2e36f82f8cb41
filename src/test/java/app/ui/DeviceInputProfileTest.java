package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import home.quiet.tv.DeviceMaintenanceReceiver;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The computer applies a device input profile over the maintenance broadcast: one input hidden, another named. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInputProfileTest {
    private String data;

    private JSONObject send(Application app, Intent extras) throws Exception {
        Intent intent = new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE").setPackage(app.getPackageName())
                .putExtras(extras).putExtra("user", android.os.Process.myUid() / 100000);
        data = null;
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                data = getResultData();
            }
        }, null, 5, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Input and profile operations run on the receiver's worker.
        DeviceMaintenanceReceiver.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(data);
    }

    @Test
    public void profileIsAppliedThroughTheMaintenanceBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputPairingManager.instance = null;
        String first = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
        String second = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW6";
        TvInputsFixture.install(app, TvInputsFixture.hdmi(first, "HDMI 1"), TvInputsFixture.hdmi(second, "HDMI 2"));
        String revision = send(app, new Intent().putExtra("operation", "profile_get"))
                .getJSONObject("inputProfile").getString("revision");
        String profile = new JSONObject().put("schemaVersion", 1).put("fingerprint", Build.FINGERPRINT)
                .put("hidden", new JSONArray().put(second)).put("labels", new JSONObject().put(first, "Game console"))
                .toString();
        JSONObject status = send(app, new Intent().putExtra("operation", "profile_set")
                .putExtra("profile_json", profile).putExtra("revision", revision));
        assertEquals("active", status.getJSONObject("inputProfile").getString("state"));
        ConfigTask inputs = new ConfigTask(app, 1);
        SnapshotState snapshot = inputs.loadInputs();
        assertEquals(1, snapshot.entries.size());
        assertEquals("profile_hidden", snapshot.byKey.get(second));
        assertEquals("Game console", inputs.inputLabel(snapshot.entries.get(0)));
    }
}
