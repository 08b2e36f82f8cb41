package app.ui;

import static app.ui.AppsPanelUninstallTest.findText;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import home.quiet.tv.AppManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Page 0: once "设为开机自启" is confirmed, the app's detail button offers to turn it off; once
 * turned off, it offers to set it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPanelAutostartTest {

    @Test
    public void theDetailButtonShowsTheNewAutostart() throws Exception {
        BootTargetTest.installTvApp(RuntimeEnvironment.getApplication(), "com.example.video");
        PackageChangeMonitor.instance = null;
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                        .putExtra("management-page", 0)).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        for (int i = 0; i < 200 && findText(panel.detailContainer, "设为开机自启") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        findText(panel.detailContainer, "设为开机自启").performClick();
        findText(((SheetDialog) panel.activeDialog.owner).root, "开启").performClick();
        for (int i = 0; i < 200 && panel.refreshing; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        findText(panel.detailContainer, "关闭开机自启").performClick();
        findText(((SheetDialog) panel.activeDialog.owner).root, "关闭自启").performClick();
        assertNotNull(findText(panel.detailContainer, "设为开机自启"));
    }
}
