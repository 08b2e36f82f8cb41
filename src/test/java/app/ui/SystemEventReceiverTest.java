package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import home.quiet.tv.HomeGuardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screen, dream and unlock broadcasts: mode 0 tracks the dream, mode 1 runs the unlock-only
 * start-up steps once the user is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiverTest {
    @After
    public void tearDown() {
        HomeGuardService.dreaming = false;
        BackupExecutor.instance = null;
    }

    @Test
    public void dreamIsTracked() {
        Application app = RuntimeEnvironment.getApplication();
        new SystemEventReceiver(0).onReceive(app, new Intent(Intent.ACTION_DREAMING_STARTED));
        assertTrue(HomeGuardService.dreaming);
        new SystemEventReceiver(0).onReceive(app, new Intent(Intent.ACTION_DREAMING_STOPPED));
        assertFalse(HomeGuardService.dreaming);
    }

    @Test
    public void unlockRunsStartupTasks() {
        Application app = RuntimeEnvironment.getApplication();
        new SystemEventReceiver(1).onReceive(app, new Intent(Intent.ACTION_USER_UNLOCKED));
        assertNotNull(BackupExecutor.instance);
    }
}
