package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Revival and boot entries of the home guard: the process start revives an observing guard and
 * carries the route over an app update; the notification listener's connection revives it; the
 * Fire OS usage monitor hands the Amazon home back to this home; the vendor boot entry is accepted
 * once per boot.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardRevivalTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Left by other tests in this JVM: no guard service, usage monitor or home screen runs.
        HomeGuardService.instance = null;
        HomeGuardService.homeResumed = false;
        HomeGuardService.topologyOverride = false;
        HomeGuardUsageService.instance = null;
        HomeGuardService.clearInputTransition();
        HomeGuardCoordinator.pendingHomeRequest = null;
    }

    @After
    public void tearDown() {
        HomeGuardCoordinator.destroy();
        HomeGuardCoordinator.pendingHomeRequest = null;
    }

    /** An observing, configured guard whose original home is a system launcher. */
    SharedPreferences guard(String pkg, String cls) {
        HomeGuardServiceTest.installSystemActivity(app, pkg, cls, true);
        SharedPreferences prefs = new HomeGuardController(app, false, 1).prefs;
        prefs.edit().putBoolean("migrated", true).putBoolean("configured", true).putString("mode", "AUTO")
                .putString("home", pkg + "/" + cls).commit();
        return prefs;
    }

    @Test
    public void processStartRevivesGuardAndCarriesRouteOverUpdate() {
        SharedPreferences prefs = guard("com.example.launcher", "com.example.launcher.Launcher");
        String current = new HomeGuardController(app, false, 0).getRouteRevision();
        String firmware = Build.FINGERPRINT + ":";
        // Recorded by the previous app build, with a verified HOME scene.
        prefs.edit().putString("routeRevision", firmware + "10102" + current.substring(firmware.length() + 5))
                .putString("routeTest_home", "通过").commit();
        ((QuietApplication) app).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("进程启动", HomeGuardCoordinator.lastTriggerSource);
        assertEquals(current, prefs.getString("routeRevision", ""));
        assertFalse(prefs.contains("routeTest_home"));

        // The next start on the same build keeps the scene results.
        prefs.edit().putString("routeTest_home", "通过").commit();
        ((QuietApplication) app).onCreate();
        assertEquals("通过", prefs.getString("routeTest_home", ""));
    }

    @Test
    public void listenerConnectionRevivesGuard() {
        guard("com.example.launcher", "com.example.launcher.Launcher");
        HomeGuardRevivalListener listener = Robolectric.setupService(HomeGuardRevivalListener.class);
        listener.onListenerConnected();
        assertTrue(HomeGuardRevivalListener.connected);
        assertEquals("通知监听连接", HomeGuardCoordinator.lastTriggerSource);
        assertTrue(HomeGuardCoordinator.revivalController.active);
    }

    @Test
    public void usageMonitorHandsFireOsHomeBack() {
        int sdk = Build.VERSION.SDK_INT;
        // Fire OS 6 (API 25), where no accessibility service is bound.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            guard("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity_vNext");
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                    .setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            HomeGuardUsageService.startIfNeeded(app);
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(HomeGuardUsageService.class.getName(), start.getComponent().getClassName());
            ServiceController<HomeGuardUsageService> service = Robolectric.buildService(HomeGuardUsageService.class, start).create().startCommand(0, 1);

            // The launcher came to the front a second ago: the usage query's end is exclusive, so an
            // event stamped in the poll's own millisecond would not be seen yet.
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                    ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.amazon.tv.launcher")
                            .setClass("com.amazon.tv.launcher.ui.HomeActivity_vNext").setTimeStamp(System.currentTimeMillis() - 1_000L)
                            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent home = shadowOf(app).getNextStartedActivity();
            assertNotNull(home);
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            service.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void vendorBootEntryIsAcceptedOncePerBoot() {
        ShadowBuild.setManufacturer("Skyworth");
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 7);
        SharedPreferences prefs = guard("com.example.launcher", "com.example.launcher.Launcher");
        String revision = new HomeGuardController(app, false, 0).getRouteRevision();
        prefs.edit().putBoolean("vendorBoot", true).putString("vendorFirmware", Build.FINGERPRINT)
                .putString("vendorRevision", revision).putString("routeRevision", revision).commit();
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, VendorBootActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent entry = new Intent("com.skyworth.noriceguide.show").addCategory(Intent.CATEGORY_DEFAULT);

        VendorBootActivity first = Robolectric.buildActivity(VendorBootActivity.class, entry).create().get();
        assertTrue(first.isFinishing());
        assertEquals("count:7", prefs.getString("vendorConsumedBoot", ""));
        assertNotNull(shadowOf(app).getNextStartedActivity());

        HomeGuardCoordinator.pendingHomeRequest = null;
        VendorBootActivity again = Robolectric.buildActivity(VendorBootActivity.class, entry).create().get();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
