package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeGuardService;

import hosts.adbd.AdbdStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The desktop management sheet from the General page, over the TV's adbd: it shows Quiet TV as
 * the main desktop, restores the original desktop as HOME after a confirmation, and pauses the
 * guard; Quiet TV takes HOME back through the same client.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopGuardTest {
    static final String LAUNCHER = "com.example.launcher/com.example.launcher.Launcher";
    Application app = RuntimeEnvironment.getApplication();
    DesktopGuard guard;

    @Before
    public void setUp() {
        // A fresh management link and desktop client for this application; no guard service runs.
        AdbLink.instance = null;
        TvClient.instance = null;
        HomeGuardService.instance = null;
        HomeGuardService.homeResumed = false;
    }

    @After
    public void tearDown() {
        TvClient.instance = null;
        AdbLink.instance = null;
    }

    /** The system's default HOME, as the package manager resolves it. */
    void preferHome(String component) {
        PackageManager pm = app.getPackageManager();
        pm.clearPackagePreferredActivities("com.example.launcher");
        pm.clearPackagePreferredActivities(app.getPackageName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, ComponentName.unflattenFromString(component));
    }

    void installLauncher() {
        ComponentName launcher = ComponentName.unflattenFromString(LAUNCHER);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = launcher.getPackageName();
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.applicationInfo = ai;
        pi.setLongVersionCode(120);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = ai.packageName;
        activity.name = launcher.getClassName();
        activity.applicationInfo = ai;
        activity.enabled = true;
        activity.exported = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Runs the main looper until the guard has loaded a state and no action is in flight. */
    void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        do {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((guard.busy || guard.loading || guard.state.optInt("presentationVersion") == 0)
                && System.currentTimeMillis() < deadline);
    }

    void confirm(String tag) throws InterruptedException {
        guard.sheet.contentLayout.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        guard.sheet.contentLayout.findViewWithTag("guard-confirm").performClick();
        settle();
        assertEquals(guard.infoMessage, "", guard.infoMessage);
    }

    /**
     * The original launcher is installed and this app is HOME on the TV behind adbd; the guard's
     * route was set up for that original home (its revision is current). Links the management
     * client to adbd, which calls onHome when HOME is set, and opens the guard's sheet on page 11.
     */
    HomeGuardController openGuard(AdbdStandIn adbd, Consumer<String> onHome) throws Exception {
        installLauncher();
        HomeGuardController controller = new HomeGuardController(app, false, 1);
        controller.prefs.edit().putBoolean("migrated", true).putBoolean("configured", true).putString("mode", "AUTO")
                .putString("home", LAUNCHER).commit();
        controller.prefs.edit().putString("routeRevision", new HomeGuardController(app, false, 0).getRouteRevision()).commit();
        adbd.addPackage("com.example.launcher", true, 120, LAUNCHER);
        adbd.home = "home.quiet.tv/home.quiet.tv.HomeActivity";
        preferHome(adbd.home);
        adbd.onHome = onHome;
        AdbLink link = AdbLink.getInstance(app);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
        ((ToggleControl) link.connector).connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);

        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(app, AppManagementActivity.class).putExtra("management-page", 11)).setup().get();
        guard = activity.desktopGuard;
        activity.findViewById(android.R.id.content).findViewWithTag("desktop-guard").performClick();
        settle();
        return controller;
    }

    @Test
    public void restoresTakesOverAndPauses() throws Exception {
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            HomeGuardController controller = openGuard(adbd, this::preferHome);
            assertEquals("Quiet TV", guard.state.getJSONObject("mainDesktop").getString("label"));

            confirm("guard-primary");
            assertEquals(LAUNCHER, adbd.home);
            assertEquals("original", guard.state.getJSONObject("mainDesktop").getString("id"));
            assertEquals("paused", guard.state.getJSONObject("guard").getString("state"));

            // Back to Quiet TV through the same client, as the phone settings ask for it (while the
            // switch record carries its message, the sheet lists no switch-back action).
            guard.services.runJson("quiet", guard.state.getString("revision"), () -> true, false);
            assertEquals("home.quiet.tv/home.quiet.tv.HomeActivity", adbd.home);
            assertEquals("AUTO", controller.prefs.getString("mode", ""));
            guard.startLoad();
            settle();
            assertEquals("quiet", guard.state.getJSONObject("mainDesktop").getString("id"));

            confirm("guard-secondary");
            assertEquals("OFF", controller.prefs.getString("mode", ""));
            assertEquals("paused", guard.state.getJSONObject("guard").getString("state"));
        }
    }

    /**
     * The TV's foreground user changes while HOME is being switched: the HOME read-back must come
     * from the link that was checked for the switch's user, so the switch is not reported done.
     */
    @Test
    public void userChangeDuringHomeSwitchLeavesTheSwitchIncomplete() throws Exception {
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            openGuard(adbd, component -> {
                preferHome(component);
                adbd.currentUser = 10;
            });
            try {
                guard.services.runJson("stock", guard.state.getString("revision"), () -> true, false);
                fail("the switch must not be confirmed for another user");
            } catch (java.io.IOException expected) {
                assertEquals("电视当前用户已变化", expected.getMessage());
            }
            assertEquals("incomplete", new QuizSettingsStore(app, 1).getRecord().getJSONObject("desktopSwitch").getString("phase"));
        }
    }

    void back() {
        guard.sheet.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sheet opens twice, its log page loads on the second opening, and leaving the page throws nothing. */
    @Test
    public void reopensAfterCloseAndLeavesCleanly() throws Exception {
        ActivityController<AppManagementActivity> page = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(app, AppManagementActivity.class).putExtra("management-page", 11)).setup();
        guard = page.get().desktopGuard;
        View row = page.get().findViewById(android.R.id.content).findViewWithTag("desktop-guard");
        row.performClick();
        settle();
        back();
        row.performClick();
        settle();
        guard.sheet.contentLayout.findViewWithTag("guard-more").performClick();
        guard.sheet.contentLayout.findViewWithTag("guard-logs").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("导出诊断", guard.sheet.titleView.getText().toString());
        back();
        back();
        page.destroy();
    }
}
