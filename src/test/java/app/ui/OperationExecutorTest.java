package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import hosts.adbd.AdbdStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App operations over the local ADB link: disable and re-enable a package through
 * OperationExecutor against the adbd stand-in, with the audit lines; an unknown package fails.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationExecutorTest {
    private static final String VIDEO = "com.example.video";
    private AdbdStandIn adbd;
    private Application app;
    private AdbSession session;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A link left by an earlier test reads the adb preferences of that test's application.
        AdbLink.instance = null;
        adbd = AdbdStandIn.start(0);
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
        // The TV's package manager and its adbd are one device: changes made over adb show locally.
        PackageManager pm = app.getPackageManager();
        adbd.onEnabledSetting = (name, state) -> pm.setApplicationEnabledSetting(name, state, 0);
        adbd.addPackage(VIDEO, false, 42, VIDEO + "/.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = VIDEO;
        info.setLongVersionCode(42);
        info.versionName = "4.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = VIDEO;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(pm).installPackage(info);
        AdbLink link = AdbLink.getInstance(app);
        ((ToggleControl) link.connector).connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        session = (AdbSession) link.session;
        assertTrue(session.lastError, session.isConnected());
    }

    @After
    public void tearDown() throws IOException {
        session.close();
        AdbLink.instance = null;
        adbd.close();
    }

    private AppEntry2 find(String name) throws IOException {
        return new TakeoverRestorer(app, 0).findApp(session, name);
    }

    @Test
    public void disablesAndReEnablesAPackageWithAuditLines() throws Exception {
        OperationExecutor operations = new OperationExecutor(app);
        assertEquals("禁用成功", operations.executeAction(session, find(VIDEO), AppAction.DISABLE, () -> true));
        assertEquals(3, adbd.pkg(VIDEO).enabledSetting);
        assertEquals("重新启用成功", operations.executeAction(session, find(VIDEO), AppAction.ENABLE, () -> true));
        // The disable record kept the default setting, so enabling restores "default".
        assertEquals(0, adbd.pkg(VIDEO).enabledSetting);
        List<String> audit = Files.readAllLines(new File(app.getFilesDir(), "app-operations.jsonl").toPath());
        assertEquals(4, audit.size());
        assertTrue(audit.get(1), audit.get(1).contains("\"action\":\"DISABLE\"") && audit.get(1).contains("已核对实际状态"));
    }

    @Test
    public void uninstallsAndRestoresAPreinstalledPackage() throws Exception {
        String guide = "com.example.tvguide";
        adbd.addPackage(guide, true, 7, guide + "/.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = guide;
        info.setLongVersionCode(7);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = guide;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_SYSTEM;
        // The system keeps the APK, so the package can be installed again for the user.
        File apk = new File(app.getCacheDir(), "guide.apk");
        Files.write(apk.toPath(), new byte[] {1});
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // This TV's adaptation rules allow both actions on the preinstalled package.
        app.getSharedPreferences("device-adaptation", Context.MODE_PRIVATE).edit().putString("rules",
                "{\"devices\":[{\"fingerprint\":\"" + android.os.Build.FINGERPRINT + "\",\"apps\":{\"" + guide
                        + "\":{\"actions\":[\"UNINSTALL\",\"RESTORE\"]}}}]}").commit();
        OperationExecutor operations = new OperationExecutor(app);
        assertEquals("卸载成功", operations.executeAction(session, find(guide), AppAction.UNINSTALL, () -> true));
        assertTrue(!adbd.pkg(guide).installed);
        assertEquals("恢复安装成功", operations.executeAction(session, find(guide), AppAction.RESTORE, () -> true));
        assertTrue(adbd.pkg(guide).installed);
        assertTrue(adbd.commands.contains(session.commands.installExistingCommand + " --user 0 " + guide));
        List<String> audit = Files.readAllLines(new File(app.getFilesDir(), "app-operations.jsonl").toPath());
        assertTrue(audit.get(3), audit.get(3).contains("\"action\":\"RESTORE\"") && audit.get(3).contains("已核对实际状态"));
    }

    @Test
    public void anUnknownPackageIsRefused() throws Exception {
        AppEntry2 ghost = find(VIDEO).copy();
        ghost.packageName = "com.example.missing";
        try {
            new OperationExecutor(app).executeAction(session, ghost, AppAction.DISABLE, () -> true);
            fail();
        } catch (IOException e) {
            assertEquals("应用状态已变化，请刷新后重新确认", e.getMessage());
        }
        assertTrue(adbd.commands.stream().noneMatch(c -> c.contains("disable-user")));
    }
}
