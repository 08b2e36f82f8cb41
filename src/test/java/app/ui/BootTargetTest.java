package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;

import home.quiet.tv.AppManagementActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The boot target sheet "开机直达" of the settings page (11): an app is saved at once; the tested
 * default input replaces it after a confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTargetTest {
    private static final String HDMI1 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
    private static final String VIDEO = "com.example.video";

    static void installTvApp(Application app, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    private static void settle(BootSettingsController boot) throws Exception {
        for (int i = 0; i < 3; i++) {
            boot.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(BootSettingsController boot, String tag) {
        View button = boot.sheet.root.findViewWithTag(tag);
        assertNotNull(tag, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesAnAppThenTheTestedInputAsBootTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installTvApp(app, VIDEO);
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        // The default input was tested and confirmed on the signal-source sheet.
        TvInputsFixture.saveTestedDefault(app, HDMI1);

        Intent page = new Intent(app, AppManagementActivity.class).putExtra("management-page", 11);
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class, page).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("startup-destination").performClick();
        BootSettingsController boot = activity.syncController;
        settle(boot);
        click(boot, "boot-target-" + VIDEO);
        ChildModeStore store = new ChildModeStore(app, 0);
        assertEquals(VIDEO, store.getBootPackage());

        BootTarget input = null;
        for (BootTarget target : boot.targets) {
            if (target.hdmi && target.available) input = target;
        }
        assertNotNull(input);
        click(boot, BootSettingsController.targetKey(input));
        // Replacing the boot app asks first.
        assertEquals(input.key, boot.pendingTarget);
        click(boot, "boot-confirm");
        settle(boot);
        assertTrue(store.isHdmiBoot());
        assertEquals("", store.getBootPackage());
        assertEquals("hdmi:" + store.getWatchHdmi(), boot.currentTargetKey());
    }
}
