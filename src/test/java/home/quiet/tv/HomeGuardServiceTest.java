package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;

import app.ui.DeviceReport;
import app.ui.DiagnosticLog2;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home guard as the system runs it: the accessibility service is connected, then a window of
 * the TV's original launcher comes to the front; the guard hands the user back to this home. Where
 * it may filter keys, a short HOME press asks for this home and a long one opens Recents. A HOME
 * intent that reaches the running home screen shows in the diagnostics and the log; while the home
 * screen is resumed the guard counts it in front and its poll leaves the user there.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeGuardServiceTest {
    static final String LAUNCHER = "com.example.launcher";
    static final String LAUNCHER_ACTIVITY = "com.example.launcher.Launcher";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Past the boot window: no boot handling, no revival on connect.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // This home is not in front (a home screen started by another test stays marked resumed).
        HomeGuardService.homeResumed = false;
        HomeGuardService.topologyOverride = false;
        installSystemActivity(app, LAUNCHER, LAUNCHER_ACTIVITY, true);
        installSystemActivity(app, "com.example.player", "com.example.player.Main", false);
        new HomeGuardController(app, false, 1).prefs.edit()
                .putBoolean("migrated", true).putBoolean("configured", true)
                .putString("mode", "AUTO").putBoolean("observeHome", true)
                .putString("home", LAUNCHER + "/" + LAUNCHER_ACTIVITY).commit();
    }

    static void installSystemActivity(Application app, String pkg, String cls, boolean home) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.applicationInfo = ai;
        activity.enabled = true;
        activity.exported = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The activity goes in after the package, so that it gets a list for its intent filters.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    HomeGuardService connect() {
        HomeGuardService service = Robolectric.setupService(HomeGuardService.class);
        service.onServiceConnected();
        return service;
    }

    void windowShown(HomeGuardService service, String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    Intent nextHomeStart() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && HomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void originalLauncherWindowBringsHomeBack() {
        HomeGuardService service = connect();
        windowShown(service, LAUNCHER, LAUNCHER_ACTIVITY);
        Intent home = nextHomeStart();
        assertEquals(new ComponentName(app, HomeActivity.class), home.getComponent());
        assertEquals(service, HomeGuardService.instance);
    }

    @Test
    public void otherAppWindowIsLeftAlone() {
        HomeGuardService service = connect();
        windowShown(service, "com.example.player", "com.example.player.Main");
        assertNull(nextHomeStart());
    }

    @Test
    public void pausedGuardIgnoresTheLauncher() {
        new HomeGuardController(app, false, 1).prefs.edit().putString("mode", "OFF").commit();
        HomeGuardService service = connect();
        windowShown(service, LAUNCHER, LAUNCHER_ACTIVITY);
        assertNull(nextHomeStart());
    }

    @Test
    public void homeKeyShortGoesHomeLongOpensRecents() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // A Mi Box 3 (API 22) whose direct HOME route lets the guard filter the HOME key.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 22);
        try {
            ShadowBuild.setManufacturer("Xiaomi");
            ShadowBuild.setModel("MiBOX3");
            ShadowBuild.setDevice("JurassicPark");
            IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                    new ComponentName(app, HomeActivity.class));
            HomeGuardController guard = new HomeGuardController(app, false, 1);
            guard.prefs.edit().putBoolean("configured", true).putString("mode", "AUTO")
                    .putString("home", LAUNCHER + "/" + LAUNCHER_ACTIVITY)
                    .putBoolean("directHomeKeys", true).putString("routeHome", "DIRECT").commit();
            guard.prefs.edit().putString("routeRevision", new HomeGuardController(app, false, 0).getRouteRevision()).commit();
            HomeGuardService service = connect();
            // The system's side of the binding: it hands the service its info, with key filtering.
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.setCapabilities(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS);
            AccessibilityInteractionClient.addConnection(7, (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                    (proxy, method, args) -> method.getName().equals("getServiceInfo") ? info
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null), false);
            ReflectionHelpers.setField(service, "mConnectionId", 7);
            shadowOf(Looper.getMainLooper()).idle();

            long down = SystemClock.uptimeMillis();
            assertTrue(service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0)));
            assertTrue(service.onKeyEvent(new KeyEvent(down, down + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The home screen is requested (on this old Xiaomi system through a PendingIntent).
            assertEquals("HOME 按键", HomeGuardCoordinator.pendingHomeRequest.category);

            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            down = SystemClock.uptimeMillis();
            service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0));
            service.onKeyEvent(new KeyEvent(down, down + 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0));
            assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_RECENTS));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
            HomeGuardCoordinator.pendingHomeRequest = null;
            AccessibilityInteractionClient.removeConnection(7);
        }
    }

    @Test
    public void homeIntentToTheRunningHomeShowsInDiagnosticsAndLog() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        long at = SystemClock.uptimeMillis();
        home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        String report = DeviceReport.buildReport(app, "", "");
        assertTrue(report, at > 0 && report.contains("最近标准 HOME Intent uptimeMs：" + at + "\n"));
        DiagnosticLog2 log = DiagnosticLog2.instance;
        // The flush task was queued on the log's single worker before these marker tasks.
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        String text = String.join("\n", (Iterable<String>) log.writer.readTail(65536, 200).entries);
        assertTrue(text, text.contains(" home.intent ") && text.contains("via=new_intent home=true"));
    }

    @Test
    public void resumedHomeIsInFrontAndTheUsagePollLeavesItThere() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceReport.buildReport(app, "", "").contains("首页生命周期前台：是\n"));
        int sdk = Build.VERSION.SDK_INT;
        // Fire OS 6 (API 25), whose guard polls the usage events; the Amazon launcher comes to the front.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            installSystemActivity(app, "com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity_vNext", true);
            new HomeGuardController(app, false, 1).prefs.edit()
                    .putString("home", "com.amazon.tv.launcher/com.amazon.tv.launcher.ui.HomeActivity_vNext").commit();
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                    .setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            HomeGuardUsageService poll = Robolectric.buildService(HomeGuardUsageService.class).create().startCommand(0, 1).get();
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                    ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.amazon.tv.launcher")
                            .setClass("com.amazon.tv.launcher.ui.HomeActivity_vNext").setTimeStamp(System.currentTimeMillis() - 1_000L)
                            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(shadowOf(poll).isStoppedBySelf());
            assertNull(nextHomeStart());
            // The poll skipped its checks: the launcher's event was never taken in.
            assertEquals(Long.MIN_VALUE, poll.foregroundTracker.lastShown);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        home.pause();
        assertTrue(DeviceReport.buildReport(app, "", "").contains("首页生命周期前台：否\n"));
    }
}
