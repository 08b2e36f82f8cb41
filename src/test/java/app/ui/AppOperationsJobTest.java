package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import hosts.adbd.AdbdStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App operations over ADB as the user runs them, with the TV's adbd on the default port when the
 * program starts: disable and re-enable from page 0's detail actions, and disable from the phone
 * settings page (domain "apps"); each writes its audit lines, and an unknown package is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOperationsJobTest {
    private static final String VIDEO = "com.example.video";
    private static AdbdStandIn adbd;
    private Application app;

    @BeforeClass
    public static void startAdbd() throws Exception {
        adbd = AdbdStandIn.start(5555);
        AdbLink.instance = null;
    }

    @AfterClass
    public static void stopAdbd() throws Exception {
        adbd.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The TV's package manager and its adbd are one device: changes made over adb show locally,
        // and the system announces them.
        PackageManager pm = app.getPackageManager();
        Handler main = new Handler(Looper.getMainLooper());
        adbd.onEnabledSetting = (name, state) -> {
            pm.setApplicationEnabledSetting(name, state, 0);
            main.post(() -> app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + name))));
        };
        adbd.addPackage(VIDEO, false, 42, VIDEO + "/.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = VIDEO;
        info.setLongVersionCode(42);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = VIDEO;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(pm).installPackage(info);
        // The app list is process-wide; this test's process starts with a fresh one.
        PackageChangeMonitor.instance = null;
        // QuietApplication's own start connected to the adbd on port 5555.
        AdbLink link = AdbLink.current();
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        assertEquals(3, link.getState());
    }

    @After
    public void tearDown() {
        AdbLink.current().session.close();
        AdbLink.instance = null;
        PackageChangeMonitor.instance = null;
    }

    private List<String> audit() throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), "app-operations.jsonl").toPath());
    }

    /** Presses the detail action, confirms it in the sheet, and returns the sheet's result text. */
    private static String runPageAction(AppsPanel panel, String label) throws Exception {
        View[] action = new View[1];
        PhoneHttp.idleUntil(() -> (action[0] = panel.detailContainer.findViewWithTag("app-action-" + label)) != null);
        assertNotNull(label + " | " + texts(panel.detailContainer), action[0]);
        action[0].performClick();
        SheetDialog sheet = (SheetDialog) panel.activeDialog.owner;
        AppsPanelUninstallTest.findText(sheet.root, "确认" + label).performClick();
        View[] done = new View[1];
        PhoneHttp.idleUntil(() -> !panel.loading && (done[0] = AppsPanelUninstallTest.findText(sheet.buttonBar, "关闭")) != null);
        assertNotNull(done[0]);
        String shown = texts(sheet.root);
        done[0].performClick();
        return shown;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void pageZeroDisablesAndReEnablesAnApp() throws Exception {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(app, AppManagementActivity.class).putExtra("management-page", 0)).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        // The user picks the installed-apps filter, then the app's row in the list.
        View[] row = new View[1];
        PhoneHttp.idleUntil(() -> AppsPanelUninstallTest.findText(panel.listView, VIDEO) != null
                || AppsPanelUninstallTest.findText(panel.listView, "android") != null);
        panel.rootLayout.findViewWithTag("app-filter-1").performClick();
        PhoneHttp.idleUntil(() -> (row[0] = AppsPanelUninstallTest.findText(panel.listView, VIDEO)) != null);
        assertNotNull(texts(panel.listView), row[0]);
        while (!row[0].hasOnClickListeners()) row[0] = (View) row[0].getParent();
        row[0].performClick();

        String shown = runPageAction(panel, "禁用");
        assertTrue(shown, shown.contains("禁用成功"));
        assertEquals(3, adbd.pkg(VIDEO).enabledSetting);
        assertEquals(2, audit().size());
        assertTrue(audit().get(1), audit().get(1).contains("\"action\":\"DISABLE\"") && audit().get(1).contains("已核对实际状态"));

        shown = runPageAction(panel, "重新启用");
        assertTrue(shown, shown.contains("重新启用成功"));
        assertEquals(0, adbd.pkg(VIDEO).enabledSetting);
        assertTrue(audit().get(3), audit().get(3).contains("\"action\":\"ENABLE\"") && audit().get(3).contains("已核对实际状态"));
    }

    /** One exchange of the phone page with the TV, which answers some of them on its main thread. */
    private static PhoneHttp phone(String lan, String host, Map<String, String> headers, String method, String path,
            String body) throws Exception {
        return PhoneHttp.whileIdling(() -> PhoneHttp.named(method, lan, host, path, headers,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8)));
    }

    private static PhoneHttp change(String lan, String host, Map<String, String> headers, int sequence, String field,
            Object value) throws Exception {
        PhoneHttp bootstrap = phone(lan, host, headers, "GET", "/api/bootstrap", null);
        assertEquals(bootstrap.text(), 200, bootstrap.code);
        JSONObject boot = new JSONObject(bootstrap.text());
        String body = new JSONObject().put("requestId", "phone-request-" + sequence).put("generation", boot.getString("generation"))
                .put("domain", "apps").put("field", field).put("revision", boot.getJSONObject("revisions").getString("apps"))
                .put("value", value).put("sequence", sequence).toString();
        return phone(lan, host, headers, "POST", "/api/settings", body);
    }

    /** Follows the accepted operation's task until it ends, as the phone page polls it. */
    private static JSONObject follow(String lan, String host, Map<String, String> headers, PhoneHttp accepted) throws Exception {
        assertEquals(accepted.text(), 202, accepted.code);
        String path = "/api/tasks/" + new JSONObject(accepted.text()).getJSONObject("operation").getString("taskId");
        JSONObject[] task = new JSONObject[1];
        PhoneHttp.idleUntil(() -> {
            task[0] = new JSONObject(phone(lan, host, headers, "GET", path, null).text());
            return !task[0].getString("state").equals("queued") && !task[0].getString("state").equals("running");
        });
        return task[0];
    }

    @Test
    public void thePhoneDisablesAnAppAndAnUnknownPackageShowsItsError() throws Exception {
        String lan = PhoneHttp.joinLan(app);
        PairingManager.instance = null;
        PairingManager manager = PairingManager.getInstance(app);
        manager.startConnecting();
        PhoneHttp.idleUntil(() -> !manager.starting);
        PairingServer2 server = manager.session;
        try {
            String host = manager.prefsStore.ensureHostname() + ":8766";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", PhoneHttp.named("GET", lan, host, server.pairPath, null, null).header("Set-Cookie").split(";", 2)[0]);
            headers.put("Content-Type", "application/json");

            JSONObject refreshed = follow(lan, host, headers, change(lan, host, headers, 1, "refresh", true));
            assertEquals(refreshed.toString(), "completed", refreshed.getString("state"));
            JSONObject disabled = follow(lan, host, headers,
                    change(lan, host, headers, 2, "DISABLE", new JSONObject().put("package", VIDEO)));
            assertEquals(disabled.toString(), "completed", disabled.getString("state"));
            assertEquals(3, adbd.pkg(VIDEO).enabledSetting);
            assertTrue(audit().get(1), audit().get(1).contains("\"action\":\"DISABLE\"") && audit().get(1).contains("已核对实际状态"));

            PhoneHttp unknown = change(lan, host, headers, 3, "DISABLE", new JSONObject().put("package", "com.example.missing"));
            assertEquals(400, unknown.code);
            assertEquals("应用列表已变化，请刷新后重试", new JSONObject(unknown.text()).getString("message"));
            assertEquals(2, audit().size());
        } finally {
            server.stop();
            manager.statusListener.close();
            PairingManager.instance = null;
        }
    }
}
