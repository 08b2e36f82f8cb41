package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AdbGuard puts adb_enabled back on for a user who opted in, and only then. */
@RunWith(RobolectricTestRunner.class)
public class AdbGuardTest {
    private static int adbEnabledAfterRestore(Application app) throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "adb_enabled", 0);
        AdbGuard.requestRestore(app);
        // The restore runs on AdbGuard's single worker; a no-op task queued after it marks its end.
        AdbGuard.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return Settings.Global.getInt(app.getContentResolver(), "adb_enabled", -1);
    }

    @Test
    public void restoresTheSwitchForAUserWhoOptedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        AdbGuard.setKeepAdb(app, true);
        assertEquals(1, adbEnabledAfterRestore(app));
    }

    @Test
    public void leavesTheSwitchAloneWithoutTheOption() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        assertFalse(AdbGuard.isKeepAdb(app));
        assertEquals(0, adbEnabledAfterRestore(app));
    }
}
