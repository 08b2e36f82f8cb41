package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screen, dream and unlock broadcasts. The start registers mode 1 for screen on/off and unlock:
 * screen-on revives the guard and reconnects the local ADB link, unlock runs the unlock-only
 * steps, screen-off ends the TV's source pairing. Mode 0, which the home screen registers, tracks
 * the dream and the sleep on home.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiverTest {
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        HomeGuardService.dreaming = false;
        HomeGuardService.homeResumed = false;
        BackupExecutor.instance = null;
        InputPairingManager.instance = null;
        HomeGuardCoordinator.destroy();
        AdbLink.instance = null;
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnRevivesGuardAndReconnectsAdb() throws Exception {
        new HomeGuardController(app, false, 1).prefs.edit().putBoolean("migrated", true)
                .putBoolean("configured", true).putString("mode", "AUTO").commit();
        AdbLink.instance = null;
        AdbLink link = AdbLink.getInstance(app);
        // This link's first connect attempt ends first.
        ((ToggleControl) link.connector).connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        ToggleControl connector = (ToggleControl) link.connector;
        int attempts = connector.attemptId;
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("亮屏或解锁恢复", HomeGuardCoordinator.lastTriggerSource);
        assertEquals(attempts + 1, connector.attemptId);
    }

    @Test
    public void unlockAndScreenOffSteps() {
        BackupExecutor.instance = null;
        broadcast(Intent.ACTION_USER_UNLOCKED);
        assertNotNull(BackupExecutor.instance);

        InputPairingManager pairing = InputPairingManager.obtain(app);
        pairing.owner = "tv";
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals("", pairing.owner);
    }

    @Test
    public void dreamIsTracked() {
        // The home screen registers mode 0.
        Robolectric.buildActivity(HomeActivity.class).setup();
        broadcast(Intent.ACTION_DREAMING_STARTED);
        assertTrue(HomeGuardService.dreaming);
        broadcast(Intent.ACTION_DREAMING_STOPPED);
        assertFalse(HomeGuardService.dreaming);
    }

    @Test
    public void sleepOnHomeThenWakeIsCounted() {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 4);
        ChildModeStore store = new ChildModeStore(app, 0);
        SharedPreferences prefs = store.prefs;
        prefs.edit().putString("package", "com.example.player").commit();
        SystemEventReceiver receiver = new SystemEventReceiver(0);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        HomeGuardService.homeResumed = true;
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(prefs.getBoolean("sleeping", false));
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(prefs.getBoolean("sleeping", true));
        assertEquals(1, prefs.getLong("wake-generation", 0));
    }

    @Test
    public void wakeOnHomeStartsTheBootAppAgainOnce() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 5);
        BootTargetTest.installTvApp(app, "com.example.video");
        new ChildModeStore(app, 0).setBootApp("com.example.video", "Video");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        sleepAndWakeStartsTheBootApp(home);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Back on the home screen from the app: the wake was handled.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The screen goes off on home and comes back on; home resumes and the boot app starts. */
    void sleepAndWakeStartsTheBootApp(ActivityController<HomeActivity> home) {
        broadcast(Intent.ACTION_SCREEN_OFF);
        home.pause().stop();
        broadcast(Intent.ACTION_SCREEN_ON);
        home.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theFirstWakeOfABootStartsTheBootAppSavedEarlier() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 6);
        BootTargetTest.installTvApp(app, "com.example.video");
        new ChildModeStore(app, 0).setBootApp("com.example.video", "Video");
        // The TV restarts: the boot starts the app, and the user comes back home.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 7);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        sleepAndWakeStartsTheBootApp(home);
    }

    @Test
    public void aWakeOnTheGuardsUsualRouteStartsTheBootApp() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 8);
        BootTargetTest.installTvApp(app, "com.example.video");
        // The system HOME is the TV's launcher, saved as the guard's home.
        BootTargetTest.installTvApp(app, "com.example.launcher");
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, launcher);
        new HomeGuardController(app, false, 1).prefs.edit().putString("home", launcher.flattenToString()).commit();
        new ChildModeStore(app, 0).setBootApp("com.example.video", "Video");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        sleepAndWakeStartsTheBootApp(home);
    }

    @Test
    public void aWakeWhileHomeStaysResumedStartsTheBootAppOnceAtScreenOn() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 9);
        BootTargetTest.installTvApp(app, "com.example.video");
        new ChildModeStore(app, 0).setBootApp("com.example.video", "Video");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
