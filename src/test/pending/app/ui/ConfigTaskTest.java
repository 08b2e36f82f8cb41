package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TV inputs listed and switched to, and the remote-key calibration. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTaskTest {
    private static final String HDMI1 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
    }

    @Test
    public void inputIsListedAndSwitchedTo() throws Exception {
        SnapshotState inputs = new ConfigTask(app, 1).loadInputs();
        assertEquals(LoadState.READY, inputs.state);
        assertEquals(HDMI1, inputs.entries.get(0).getId());
        TvInputLauncher launcher = TvInputLauncher.create(app, HDMI1, false);
        assertNotNull(launcher);
        assertTrue(launcher.isSupported(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TvInputsFixture.PLAYER_PACKAGE, started.getComponent().getPackageName());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), started.getData());
    }

    private static Intent step(JSONObject session) throws Exception {
        return new Intent().putExtra("calibration_id", session.getString("id")).putExtra("key", session.getString("step"));
    }

    private static void press(Application app, int code, int scan) {
        long down = SystemClock.uptimeMillis();
        ConfigTask.observeKeyEvent(app, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, 0, scan), "test");
        ConfigTask.observeKeyEvent(app, new KeyEvent(down, down, KeyEvent.ACTION_UP, code, 0, 0, 0, scan), "test");
    }

    @Test
    public void inputsKeyIsCalibrated() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        ConfigTask keys = new ConfigTask(app, 0);
        keys.handleRemoteAction("remote_begin", new Intent().putExtra("revision", keys.profilesRevision()));
        // home and menu keep the system handling; the inputs key is captured, tried and confirmed.
        for (String step : ConfigTask.STEPS) {
            JSONObject session = keys.loadSession();
            assertEquals(step, session.getString("step"));
            String action = "system";
            keys.handleRemoteAction("remote_capture", step(session).putExtra("seconds", 5));
            if ("inputs".equals(step)) {
                press(app, KeyEvent.KEYCODE_TV_INPUT, 97);
                assertEquals("captured", keys.loadSession().getString("phase"));
                action = "inputs";
            } else {
                // No key pressed: the window runs out and the step keeps the system handling.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
                assertEquals("expired", keys.getStatus().getJSONObject("session").getString("phase"));
            }
            keys.handleRemoteAction("remote_preview", step(session).putExtra("action", action));
            if ("inputs".equals(step)) {
                press(app, KeyEvent.KEYCODE_TV_INPUT, 97);
            }
            keys.handleRemoteAction("remote_confirm", step(session)
                    .putExtra("preview_id", keys.loadSession().getString("previewId"))
                    .putExtra("confirmed", true).putExtra("observed", "opened the input list"));
        }
        assertEquals("saved", keys.loadSession().getString("phase"));
        long now = SystemClock.uptimeMillis();
        assertEquals("inputs", keys.actionForKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, 0, 0, 0, 97)));
        assertEquals("", keys.actionForKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT, 0, 0, 0, 98)));
    }
}
