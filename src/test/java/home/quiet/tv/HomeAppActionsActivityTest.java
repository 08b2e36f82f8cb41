package home.quiet.tv;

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
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The per-app menu's Hide action: an installed TV app is recorded in the dock's hidden apps and
 * the menu closes with a success result for the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAppActionsActivityTest {
    static final String PKG = "com.example.player";

    @Test
    public void hideRecordsAppAndFinishesWithResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        packages.installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = PKG;
        activityInfo.name = main.getClassName();
        activityInfo.exported = true;
        activityInfo.enabled = true;
        activityInfo.applicationInfo = info.applicationInfo;
        packages.addOrUpdateActivity(activityInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);

        Intent intent = new Intent(app, HomeAppActionsActivity.class).putExtra("package", PKG);
        HomeAppActionsActivity activity = Robolectric.buildActivity(HomeAppActionsActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.actionContainer.findViewWithTag("app-menu-隐藏").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("feedback-success", false));
        JSONObject hidden = new JSONObject(app.getSharedPreferences("dock", 0).getString("hidden-apps", "{}"));
        assertTrue(hidden.has(PKG));
    }
}
