package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dock's app list under child mode: an app whose rule hides it leaves the list, its stored
 * day rolls over to today and is written back with a new revision, and an app
 * whose rule is turned off (override FALSE) shows although it is marked hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherResolverChildRulesTest {
    private Application app;

    private void installLauncher(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        activity.enabled = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ArrayList<String> labels(ArrayList items) {
        ArrayList<String> names = new ArrayList<>();
        for (Object item : items) names.add(((LaunchTarget) item).key);
        Collections.sort(names);
        return names;
    }

    @Test
    public void hiddenRulesLeaveTheListAndRollOverToToday() throws Exception {
        app = RuntimeEnvironment.getApplication();
        installLauncher("com.example.cartoons");
        installLauncher("com.example.games");
        installLauncher("com.example.school");
        JSONObject rules = new JSONObject()
                .put("com.example.games", new JSONObject().put("hidden", true).put("day", "2020-01-01"))
                .put("com.example.school", new JSONObject().put("hidden", true).put("enabled", false)
                        .put("day", "2020-01-01"));
        app.getSharedPreferences("child-mode", 0).edit()
                .putBoolean("enabled", true).putString("rules", rules.toString()).putLong("revision", 3).commit();

        ArrayList items = new LauncherResolver(app).loadDockItems(new ArrayList());

        assertEquals(Arrays.asList("com.example.cartoons", "com.example.school"), labels(items));
        ChildModeStore store = new ChildModeStore(app, 1);
        JSONObject saved = store.loadRules();
        assertEquals(ChildModeStore.todayDate(), saved.getJSONObject("com.example.games").getString("day"));
        assertEquals(4L, store.getRevision());
    }
}
