package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.ui.AdbSession;
import app.ui.DesktopGuard;
import app.ui.HomeGuardController;

import hosts.adbd.AdbdStandIn;
import hosts.proxy.ProxyControl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The computer's maintenance API: an ordered broadcast "<package>.DEVICE_MAINTENANCE" with an
 * operation and the user id, answered with a result code and status JSON (or a failure message).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMaintenanceReceiverTest {
    int code;
    String data;

    void send(String operation, int user, String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE")
                .setPackage(app.getPackageName())
                .putExtra("operation", operation).putExtra("user", user);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        code = 5;
        data = null;
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code = getResultCode();
                data = getResultData();
            }
        }, null, 5, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inspectAnswersStatusJson() throws Exception {
        send("inspect", android.os.Process.myUid() / 100000);
        assertEquals(data, -1, code);
        JSONObject status = new JSONObject(data);
        assertEquals("home.quiet.tv", status.getString("package"));
        assertEquals(1, status.getInt("schemaVersion"));
        assertTrue(status.getJSONObject("bootHome").has("ready"));
    }

    @Test
    public void otherUserIsRefused() {
        send("inspect", android.os.Process.myUid() / 100000 + 1);
        assertEquals(5, code);
        assertEquals("维护未完成：目标用户不一致", data);
    }

    @Test
    public void unknownOperationFails() {
        send("format_disk", android.os.Process.myUid() / 100000);
        assertEquals(5, code);
        assertEquals("维护未完成：不支持的维护操作", data);
    }

    /** The system's default HOME, as the TV's adbd sets it. */
    static void preferHome(String component) {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String pkg : new String[]{"com.example.launcher", "home.quiet.tv.proxy"}) app.getPackageManager().clearPackagePreferredActivities(pkg);
        app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, ComponentName.unflattenFromString(component));
    }

    /** The computer's proxy setup through the maintenance API: the proxy becomes HOME and the guard's route. */
    void setUpProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int user = android.os.Process.myUid() / 100000;
        String launcher = "com.example.launcher/com.example.launcher.Launcher";
        String proxy = "home.quiet.tv.proxy/home.quiet.proxy.ProxyHomeActivity";
        HomeGuardServiceTest.installSystemActivity(app, "com.example.launcher", "com.example.launcher.Launcher", true);
        HomeGuardServiceTest.installSystemActivity(app, "home.quiet.tv.proxy", "home.quiet.proxy.ProxyHomeActivity", true);
        Robolectric.buildContentProvider(ProxyControl.class).create("home.quiet.tv.proxy.control");
        preferHome(launcher);
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            adbd.addPackage("home.quiet.tv.proxy", false, 1, proxy);
            adbd.onHome = DeviceMaintenanceReceiverTest::preferHome;
            send("remember_home", user, "home", launcher);
            assertEquals(data, -1, code);
            send("proxy_prepare", user);
            // The proxy app restarts and forgets its epoch: it refuses to enable under the guard's.
            Robolectric.buildContentProvider(ProxyControl.class).create("home.quiet.tv.proxy.control");
            send("proxy_repair", user);
            assertEquals("维护未完成：代理版本不一致", data);
            send("proxy_prepare", user);
            assertEquals(data, -1, code);
            String epoch = new JSONObject(data).getString("proxyEpoch");
            // The computer sets the proxy as HOME through the TV's adbd.
            AdbSession computer = new AdbSession(app, null);
            computer.connect(adbd.port(), computer.nextGeneration(), true);
            computer.exec("cmd package set-home-activity " + proxy);
            computer.close();
            send("proxy_repair", user);
            assertEquals(data, -1, code);
            send("proxy_finish", user, "epoch", epoch);
            assertEquals(data, -1, code);
        }
    }

    @Test
    public void proxySetupFromTheComputerConfiguresTheGuard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setUpProxy();
        int user = android.os.Process.myUid() / 100000;
        send("inspect", user);
        assertTrue(data, new JSONObject(data).getBoolean("guardConfigured"));

        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(app, AppManagementActivity.class).putExtra("management-page", 11)).setup().get();
        DesktopGuard guard = activity.desktopGuard;
        activity.findViewById(android.R.id.content).findViewWithTag("desktop-guard").performClick();
        for (int i = 0; i < 600 && (guard.busy || guard.loading || guard.state.optInt("presentationVersion") == 0); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("running", guard.state.getJSONObject("guard").getString("state"));
    }

    @Test
    public void appUpdateRestoresTheProxy() throws Exception {
        setUpProxy();
        HomeGuardController guard = new HomeGuardController(RuntimeEnvironment.getApplication(), true, 0);
        // The route revision an older app version stored; the new process upgrades it at start.
        guard.prefs.edit().putString("routeRevision", guard.getRouteRevision().replace(":10103:", ":10102:")).commit();
        guard.upgradeRoute(false);
        assertEquals("代理已恢复，当前版本实体场景待验证", guard.prefs.getString("status", ""));
    }
}
