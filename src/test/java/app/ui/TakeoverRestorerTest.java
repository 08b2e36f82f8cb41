package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import home.quiet.tv.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The computer records a takeover and restores it over the maintenance broadcast. */
@RunWith(RobolectricTestRunner.class)
public class TakeoverRestorerTest {
    private static final String ORIGINAL = "com.google.android.tvlauncher/com.google.android.tvlauncher.MainActivity";
    private int code;
    private String data;

    private JSONObject send(Application app, Intent extras) throws Exception {
        Intent intent = new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE").setPackage(app.getPackageName())
                .putExtras(extras).putExtra("user", android.os.Process.myUid() / 100000);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code = getResultCode();
                data = getResultData();
            }
        }, null, 5, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(data, -1, code);
        return new JSONObject(data);
    }

    /** The TV's own launcher is installed and is the default HOME. */
    private static void installOriginalHome(Application app) {
        ComponentName original = ComponentName.unflattenFromString(ORIGINAL);
        PackageInfo info = new PackageInfo();
        info.packageName = original.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = info.packageName;
        activity.name = original.getClassName();
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(original, filter);
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, HomeActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Test
    public void aTakeoverIsRecordedThenRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installOriginalHome(app);
        send(app, new Intent().putExtra("operation", "remember_takeover_home").putExtra("home", ORIGINAL));
        String target = new ComponentName(app, HomeActivity.class).flattenToString();
        JSONObject record = new JSONObject().put("user", android.os.Process.myUid() / 100000)
                .put("fingerprint", Build.FINGERPRINT).put("target", target).put("original", ORIGINAL)
                .put("state", "applied").put("steps", new JSONArray().put(new JSONObject().put("kind", "home")
                        .put("key", target).put("before", ORIGINAL).put("after", target).put("attempted", true)));
        String revision = send(app, new Intent().putExtra("operation", "inspect")).getString("takeoverRevision");
        JSONObject status = send(app, new Intent().putExtra("operation", "takeover_record")
                .putExtra("record_json", record.toString()).putExtra("revision", revision));
        assertEquals("applied", status.getJSONObject("takeoverRecord").getString("state"));

        JSONObject plan = send(app, new Intent().putExtra("operation", "takeover_plan")).getJSONObject("restorePlan");
        assertEquals(1, plan.getJSONArray("steps").length());
        send(app, new Intent().putExtra("operation", "pause"));
        // The computer read the original HOME back as the default again.
        send(app, new Intent().putExtra("operation", "takeover_finish").putExtra("revision", plan.getString("revision"))
                .putExtra("proof", new JSONObject().put("0", ORIGINAL).toString()));
        JSONObject takeover = new QuizSettingsStore(app, 1).getRecord().getJSONObject("takeover");
        assertEquals("restored", takeover.getString("state"));
        assertEquals("computer_readback", takeover.getString("restorationSource"));
    }
}
