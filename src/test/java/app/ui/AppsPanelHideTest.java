package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import home.quiet.tv.AppManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page 0: an app hidden from the desktop is shown again by the panel's restore action. */
@RunWith(RobolectricTestRunner.class)
public class AppsPanelHideTest {

    @Test
    public void hiddenAppIsRestored() {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                        .putExtra("management-page", 0)).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(activity.getPackageManager()).installPackage(info);

        HomePrefs prefs = new HomePrefs(activity, 1);
        assertTrue(prefs.hideApp("com.example.player"));
        assertTrue(prefs.isHidden("com.example.player"));

        AppsPanel panel = (AppsPanel) activity.panels[0];
        AppEntry2 app = new AppEntry2();
        app.packageName = "com.example.player";
        app.activityName = app.label = "Player";
        // Kind 9 is the background half of "restore display"; its result is posted to the UI.
        new AppActionTask(panel, app, 9).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.isHidden("com.example.player"));
        assertFalse(panel.loading);
    }

    @Test
    public void restoreRefusesAnAppThatIsNotHidden() {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        AppEntry2 app = new AppEntry2();
        app.packageName = "com.example.absent";
        app.activityName = app.label = "Absent";
        new AppActionTask(panel, app, 9).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new HomePrefs(activity, 1).isHidden("com.example.absent"));
    }
}
