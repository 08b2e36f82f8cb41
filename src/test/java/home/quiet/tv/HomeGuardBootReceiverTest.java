package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boot: the boot broadcast asks the home guard to revive. With the guard observing and its
 * service not bound, the recovery watchdog turns the accessibility service back on; a paused
 * guard stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeGuardBootReceiverTest {
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        HomeGuardCoordinator.destroy();
    }

    void configure(String mode) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = "com.example.launcher";
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = ai.packageName;
        activity.name = "com.example.launcher.Launcher";
        activity.applicationInfo = ai;
        activity.enabled = true;
        activity.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The activity goes in after the package, so that it gets a list for its intent filters.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(ai.packageName, activity.name), home);
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        new HomeGuardController(app, false, 1).prefs.edit().putBoolean("migrated", true)
                .putBoolean("configured", true).putString("mode", mode)
                .putString("home", "com.example.launcher/com.example.launcher.Launcher").commit();
    }

    void boot() {
        new HomeGuardBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRevivesAnObservingGuard() {
        configure("AUTO");
        boot();
        assertTrue(HomeGuardCoordinator.revivalController.active);
        assertEquals(1, HomeGuardCoordinator.revivalController.attempts);
        String enabled = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        assertTrue(enabled, enabled.contains(new ComponentName(app, HomeGuardService.class).flattenToString()));
    }

    @Test
    public void pausedGuardStaysOff() {
        configure("OFF");
        boot();
        assertNull(HomeGuardCoordinator.revivalController);
    }
}
