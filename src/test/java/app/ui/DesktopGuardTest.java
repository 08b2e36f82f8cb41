package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;

import hosts.adbd.AdbdStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesktopGuardTest {
    Application app = RuntimeEnvironment.getApplication();

    void installLauncher(String pkg, String cls) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.setLongVersionCode(120);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.applicationInfo = ai;
        activity.enabled = true;
        activity.exported = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Test
    public void explore() throws Exception {
        installLauncher("com.android.tv.launcher", "com.android.tv.launcher.MainActivity");
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            AdbLink link = AdbLink.getInstance(app);
            link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
            ((ToggleControl) link.connector).connect(false);
            link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            System.out.println("ADB state " + link.getState());
            AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                    new Intent(app, AppManagementActivity.class).putExtra("management-page", 11)).setup().get();
            System.out.println("page " + activity.currentPage);
            DesktopGuard guard = activity.desktopGuard;
            new ClickAction((DesktopSettingsPage) activity.activePanel, 1).onClick(null);
            for (int i = 0; i < 100 && guard.state.optInt("presentationVersion") == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("STATE " + guard.state.toString(1));
        }
    }
}
