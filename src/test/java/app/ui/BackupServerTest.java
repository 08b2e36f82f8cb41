package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;

import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Desktop backup over the LAN, from the backup sheet: the current desktop is exported to the phone
 * after the six-digit code, behind the token path, and the same file is imported back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServerTest {
    private static void click(DesktopBackupSheet sheet, String tag) throws Exception {
        PhoneHttp.idleUntil(() -> !sheet.busy && sheet.sheet.dialog.getWindow().getDecorView().findViewWithTag(tag) != null);
        View view = sheet.sheet.dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertTrue(tag + " on " + sheet.screenName + " busy=" + sheet.busy + " shown=" + sheet.canShowSheet() + " "
                + sheet.noticeText + sheet.errorText + sheet.backupWorker.storeError, view != null && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupIsExportedToThePhoneAndImportedBack() throws Exception {
        PhoneHttp.joinLan(RuntimeEnvironment.getApplication());
        // One executor and one store of each asset kind per process: drop those an earlier test built.
        BackupExecutor.instance = null;
        WallpaperStore.instance = null;
        CoverStore.instance = null;
        CatalogStore.instance = null;
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent().putExtra("management-page", 11)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.activePanel.rootLayout.findViewWithTag("desktop-backups").performClick();
        DesktopBackupSheet sheet = activity.desktopBackupController;

        click(sheet, "backup-export-current");
        click(sheet, "backup-export-phone");
        PhoneHttp.idleUntil(() -> sheet.session != null);
        BackupServer server = sheet.session;
        String origin = server.serverOrigin();
        assertEquals(404, PhoneHttp.get(origin + "/download").code);
        String path = new JSONObject(PhoneHttp.post(origin + "/connect", server.pairingCode).text()).getString("path");
        assertEquals("export", new JSONObject(PhoneHttp.get(origin + path + "info").text()).getString("mode"));
        byte[] exported = PhoneHttp.get(origin + path + "download").body;
        assertArrayEquals(Files.readAllBytes(sheet.exportFile.toPath()), exported);

        // The phone sends the file back: it is checked and saved to the records after the confirm.
        sheet.cancelSession();
        sheet.navigate("list", "backup-import");
        int before = sheet.backupIndex.items.size();
        click(sheet, "backup-import");
        click(sheet, "backup-phone-import");
        PhoneHttp.idleUntil(() -> sheet.session != null);
        BackupServer receiver = sheet.session;
        String importPath = new JSONObject(PhoneHttp.post(receiver.serverOrigin() + "/connect", receiver.pairingCode).text())
                .getString("path");
        PhoneHttp sent = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", receiver.serverOrigin() + importPath + "upload",
                Collections.singletonMap("x-file-name", "desktop.json"), exported));
        assertEquals(sent.text(), 201, sent.code);
        click(sheet, "backup-confirm");
        PhoneHttp.idleUntil(() -> !sheet.busy && sheet.backupIndex.items.size() == before + 1);
        assertEquals(before + 1, sheet.backupIndex.items.size());
    }
}
