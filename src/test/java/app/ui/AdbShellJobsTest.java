package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import hosts.adbd.AdbdStandIn;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs over the connected local ADB shell: an input's activity or receiver started by am, with the
 * verb checked against `am help` first; and the 30 s settings capture of a marked incident.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbShellJobsTest {
    private static final String PANEL = "com.example.tvpanel";
    private AdbdStandIn adbd;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdbLink.instance = null;
        adbd = AdbdStandIn.start(0);
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
        AdbLink link = AdbLink.getInstance(app);
        ((ToggleControl) link.connector).connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        assertTrue(link.session.lastError, link.session.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        AdbLink.current().session.close();
        AdbLink.instance = null;
        adbd.close();
    }

    private ActivityInfo component(String name) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = PANEL;
        info.name = PANEL + name;
        info.exported = true;
        info.enabled = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PANEL;
        info.applicationInfo.enabled = true;
        return info;
    }

    @Test
    public void inputCommandsAreCheckedAgainstAmHelp() throws Exception {
        adbd.addPackage(PANEL, true, 3, PANEL + "/.SourceActivity");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PANEL;
        pkg.applicationInfo = component("").applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(component(".SourceActivity"));
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(component(".SwitchReceiver"));

        Intent source = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(PANEL, PANEL + ".SourceActivity"))
                .putExtra("port", 2);
        assertTrue(new AdbHdmiCheck(app, source, null).isSupported(app));
        assertTrue(adbd.commands.contains("am help"));
        assertEquals(PANEL + "/" + PANEL + ".SourceActivity", adbd.foreground);

        TvInputProfile profile = new TvInputProfile(new JSONObject().put("type", "receiver")
                .put("component", PANEL + "/.SwitchReceiver").put("action", PANEL + ".SWITCH")
                .put("labelZh", "切换").put("labelEn", "Switch").put("extras", new JSONObject().put("port", 2)));
        LaunchRecord entry = new LaunchRecord(profile, Availability.READY, new ComponentName(PANEL, PANEL + ".SwitchReceiver"));
        assertTrue(AppHelpers.runComponentCommand(app, entry, null));
        String broadcast = adbd.commands.get(adbd.commands.size() - 1);
        assertTrue(broadcast, broadcast.startsWith("am broadcast --user 0 -n ") && broadcast.contains("--ei 'port' '2'"));

        // The TV refuses a package that is disabled: am's error fails the launch.
        adbd.pkg(PANEL).enabledSetting = 3;
        assertFalse(new AdbHdmiCheck(app, source, null).isSupported(app));
    }

    @Test
    public void anIncidentWatchesTheOpenedSettingsPage() throws Exception {
        SettingsRouter2Test.installSettings(app, "com.tcl.settings", "com.tcl.settings.ui.MainActivity", true);
        adbd.foreground = "com.tcl.settings/.ui.MainActivity";
        // The user marks an incident: its 30 s diagnostic window opens.
        DiagnosticLog2.fetchSnapshot();
        assertTrue(ProbeDiagnostics.isActive());
        new SettingsRouter2(app).route("android.settings.SETTINGS", false, Collections.<String>emptySet(), "");
        SettingsCapture capture = SettingsCapture.instance;
        long deadline = System.currentTimeMillis() + 20_000;
        while (capture.sampleCount == 0 && capture.running && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(capture.buildReport(), capture.sampleCount > 0);
        assertTrue(adbd.commands.contains("dumpsys window windows"));
        assertTrue(capture.lastPage, capture.lastPage.startsWith("resumed=com.tcl.settings/"));
        SettingsCapture.stopCapture("export");
        assertTrue(capture.buildReport(), capture.buildReport().startsWith("采集状态：导出时已结束观察"));
    }
}
