package home.quiet.tv;

import static app.ui.AppsPanelUninstallTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.ui.HomeGuardController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The maintenance help page shows the takeover status and the docs QR code; "选择系统默认桌面"
 * opens the system's home choice, "暂停桌面接管" pauses the takeover once confirmed, and "导出诊断"
 * opens the diagnostics page.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceHelpActivityTest {

    @Test
    public void showsStatusChoosesHomePausesTakeoverAndOpensExport() {
        // The TV's settings app answers "choose the default home".
        ComponentName settings = new ComponentName("com.android.tv.settings", "com.android.tv.settings.HomeSettings");
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
        info.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Settings.ACTION_HOME_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings, filter);

        MaintenanceHelpActivity activity = Robolectric.buildActivity(MaintenanceHelpActivity.class).setup().get();
        assertFalse(activity.statusText.getText().toString().isEmpty());
        assertNotNull(activity.qrBitmap);

        assertEquals(View.VISIBLE, activity.homeButton.getVisibility());
        activity.homeButton.performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.actionButtons[1].performClick();
        View confirm = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续");
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeGuardController guard = new HomeGuardController(activity, true, 1);
        assertEquals("OFF", guard.prefs.getString("mode", ""));
        assertFalse(guard.prefs.getBoolean("enabled", true));

        activity.actionButtons[3].performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppManagementActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("management-page", -1));
    }
}
