package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the TV's system settings through the vendor chain. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRouter2Test {
    static void installSettings(Application app, String packageName, String activityName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = activityName;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activityName),
                new IntentFilter(Intent.ACTION_MAIN));
    }

    @Test
    public void opensTheVendorSettingsAndSkipsAUserApp() {
        Application app = RuntimeEnvironment.getApplication();
        // A user app at an earlier place in the chain is not a system settings page.
        installSettings(app, "com.pptv.setting", "com.pptv.setting.root.SettingsActivity", false);
        assertNull(new SettingsRouter2(app).route("android.settings.SETTINGS", false, Collections.<String>emptySet(), ""));
        installSettings(app, "com.tcl.settings", "com.tcl.settings.ui.MainActivity", true);
        SettingsLaunchAttempt attempt = new SettingsRouter2(app).route("android.settings.SETTINGS", false,
                Collections.<String>emptySet(), "");
        assertNotNull(attempt);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.tcl.settings", "com.tcl.settings.ui.MainActivity"), started.getComponent());
    }
}
