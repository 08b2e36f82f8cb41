package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.ui.HomeGuardController;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The home guard as the system runs it: the accessibility service is connected, then a window of
 * the TV's original launcher comes to the front; the guard hands the user back to this home.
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
        installSystemActivity(LAUNCHER, LAUNCHER_ACTIVITY, true);
        installSystemActivity("com.example.player", "com.example.player.Main", false);
        new HomeGuardController(app, false, 1).prefs.edit()
                .putBoolean("migrated", true).putBoolean("configured", true)
                .putString("mode", "AUTO").putBoolean("observeHome", true)
                .putString("home", LAUNCHER + "/" + LAUNCHER_ACTIVITY).commit();
    }

    void installSystemActivity(String pkg, String cls, boolean home) {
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
}
