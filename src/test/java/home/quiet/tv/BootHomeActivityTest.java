package home.quiet.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pre-unlock HOME entry follows the default HOME: on while this app's home screen is the
 * default HOME, off once it is not, so it never takes HOME from another launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class BootHomeActivityTest {
    @Test
    public void entryFollowsTheDefaultHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start reconciled the entry: this app's home screen is the only HOME here, so it is the default.
        assertTrue(BootHomeActivity.isEnabled(app));
        assertTrue(BootHomeActivity.getStatus(app).getBoolean("ready"));

        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, HomeActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        assertFalse(BootHomeActivity.getStatus(app).getBoolean("ready"));
        BootHomeActivity.refreshState(app);
        assertFalse(BootHomeActivity.isEnabled(app));
        assertTrue(BootHomeActivity.getStatus(app).getBoolean("ready"));
    }
}
