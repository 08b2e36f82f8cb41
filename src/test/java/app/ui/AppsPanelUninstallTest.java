package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import home.quiet.tv.AppManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page 0: confirming "卸载应用" hands the app to the system uninstall entry. */
@RunWith(RobolectricTestRunner.class)
public class AppsPanelUninstallTest {

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void confirmedUninstallStartsTheSystemEntry() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // No debug shell (the user paused the link), whatever listens on the adb port: with one the
        // list comes from that adbd's pm instead of this package manager.
        AdbLink link = AdbLink.getInstance(RuntimeEnvironment.getApplication());
        synchronized (link.connector) {
            link.connector.cancelled = true;
            link.connector.reset();
        }
        link.executor.submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        // The app list is process-wide; this test's process starts with a fresh one.
        PackageChangeMonitor.instance = null;
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                        .putExtra("management-page", 0)).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        AppEntry2 app = null;
        for (int i = 0; i < 200 && app == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (AppEntry2 each : panel.allApps) if (each.packageName.equals(info.packageName)) app = each;
            Thread.sleep(10);
        }
        assertNotNull(app);
        new AppActionTask(panel, app, 5).run();
        View confirm = findText(((SheetDialog) panel.activeDialog.owner).root, "确认卸载");
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
        assertEquals("package:com.example.player", started.intent.getDataString());
        assertEquals(7412, started.requestCode);
        assertEquals("com.example.player", panel.pendingUninstall);
    }
}
