package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import home.quiet.tv.HomeGuardService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The remote-key calibration: the computer runs it over the maintenance broadcast's remote_*
 * operations while the home guard (accessibility) sees the keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTaskTest {
    private static final String HDMI1 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
    }

    private static Intent step(JSONObject session) throws Exception {
        return new Intent().putExtra("calibration_id", session.getString("id")).putExtra("key", session.getString("step"));
    }

    private static void press(HomeGuardService guard, int code, int scan) {
        long down = SystemClock.uptimeMillis();
        guard.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, 0, scan));
        guard.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_UP, code, 0, 0, 0, scan));
    }

    private void send(String operation, Intent extras) {
        Intent intent = new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE").setPackage(app.getPackageName())
                .putExtras(extras).putExtra("operation", operation).putExtra("user", android.os.Process.myUid() / 100000);
        String[] result = new String[2];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent reply) {
                result[0] = String.valueOf(getResultCode());
                result[1] = getResultData();
            }
        }, null, 5, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result[1], "-1", result[0]);
    }

    @Test
    public void inputsKeyIsCalibrated() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        HomeGuardService guard = Robolectric.setupService(HomeGuardService.class);
        ConfigTask keys = new ConfigTask(app, 0);
        send("remote_begin", new Intent().putExtra("revision", keys.profilesRevision()));
        // home and menu keep the system handling; the inputs key is captured, tried and confirmed.
        for (String step : ConfigTask.STEPS) {
            JSONObject session = keys.loadSession();
            assertEquals(step, session.getString("step"));
            String action = "system";
            send("remote_capture", step(session).putExtra("seconds", 5));
            if ("inputs".equals(step)) {
                press(guard, KeyEvent.KEYCODE_TV_INPUT, 97);
                assertEquals("captured", keys.loadSession().getString("phase"));
                action = "inputs";
            } else {
                // No key pressed: the window runs out and the step keeps the system handling.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
                assertEquals("expired", keys.getStatus().getJSONObject("session").getString("phase"));
            }
            send("remote_preview", step(session).putExtra("action", action));
            if ("inputs".equals(step)) {
                press(guard, KeyEvent.KEYCODE_TV_INPUT, 97);
            }
            send("remote_confirm", step(session)
                    .putExtra("preview_id", keys.loadSession().getString("previewId"))
                    .putExtra("confirmed", true).putExtra("observed", "opened the input list"));
        }
        assertEquals("saved", keys.loadSession().getString("phase"));
        long now = SystemClock.uptimeMillis();
        assertEquals("inputs", keys.actionForKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, 0, 0, 0, 97)));
        assertEquals("", keys.actionForKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, 0, 0, 0, 98)));
    }
}
