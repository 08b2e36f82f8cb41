package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page 0's rename sheet: AppActionTask kind 1 opens a sheet with the phone QR code, listens to the
 * phone link and the "app-names" preference, and closes once the phone has saved a new name.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameSheetTest {
    @Test
    public void renameFromPhoneClosesTheSheet() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                .putExtra("management-page", 0);
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class, intent).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        AppEntry2 app = new AppEntry2();
        app.packageName = "com.example.player";
        app.activityName = "com.example.player.Main";
        app.label = "Player";

        new AppActionTask(panel, app, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        QrDockController dock = panel.qrDock;
        SheetDialog sheet = dock.sheet;
        assertNotNull(sheet);
        assertTrue(sheet.dialog.isShowing());
        assertTrue(PairingManager.getInstance(activity).queued.contains(dock.preferenceListener));
        // A second press while the sheet is open opens nothing new.
        new AppActionTask(panel, app, 1).run();
        assertSame(sheet, dock.sheet);

        // The phone saves the name the way SettingsApi does: into "app-names" of the dock prefs.
        activity.getSharedPreferences("dock", 0).edit()
                .putString("app-names", new JSONObject().put(app.packageName, "Movies").toString())
                .commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dock.sheet);
        assertFalse(sheet.dialog.isShowing());
        assertFalse(PairingManager.getInstance(activity).queued.contains(dock.preferenceListener));
        assertFalse(panel.loading);
    }

    @Test
    public void anotherAppsNameLeavesTheSheetOpen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                .putExtra("management-page", 0);
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class, intent).setup().get();
        AppsPanel panel = (AppsPanel) activity.panels[0];
        AppEntry2 app = new AppEntry2();
        app.packageName = "com.example.player";
        app.activityName = "com.example.player.Main";
        app.label = "Player";
        new AppActionTask(panel, app, 1).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Only a new name for the sheet's own package closes it.
        activity.getSharedPreferences("dock", 0).edit()
                .putString("app-names", new JSONObject().put("com.example.other", "Other").toString())
                .commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(panel.qrDock.sheet);
        assertTrue(panel.qrDock.sheet.dialog.isShowing());
    }
}
