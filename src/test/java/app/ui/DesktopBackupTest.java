package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.QuietApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The desktop backup sheet (the desktop page's "backup and restore" row): a manual backup is saved,
 * listed and restored; an interrupted restore is rolled back at the next process start; an imported
 * package whose asset does not match its SHA-256 is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopBackupTest {

    @Before
    public void setUp() {
        // One executor and one store of each asset kind per process: drop those an earlier test built.
        BackupExecutor.instance = null;
        WallpaperStore.instance = null;
        CoverStore.instance = null;
        CatalogStore.instance = null;
    }

    private static SharedPreferences desktop(Context context) {
        return context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
    }

    private static void click(DesktopBackupSheet sheet, String tag) throws Exception {
        PhoneHttp.idleUntil(() -> !sheet.busy && sheet.sheet.dialog.getWindow().getDecorView().findViewWithTag(tag) != null);
        View view = sheet.sheet.dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertTrue(tag + " on " + sheet.screenName + " busy=" + sheet.busy + " shown=" + sheet.canShowSheet() + " "
                + sheet.noticeText + sheet.errorText + sheet.backupWorker.storeError, view != null && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedBackupIsListedRestoredAndRolledBack() throws Exception {
        QuietApplication app = (QuietApplication) RuntimeEnvironment.getApplication();
        desktop(app).edit().putBoolean("show-time", false).commit();
        // The executor as the process start makes it.
        BackupExecutor.getInstance(app);
        // The "desktop backup and restore" row of the desktop page opens the sheet.
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent().putExtra("management-page", 11)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.activePanel.rootLayout.findViewWithTag("desktop-backups").performClick();
        DesktopBackupSheet sheet = activity.desktopBackupController;
        PhoneHttp.idleUntil(() -> sheet.backupIndex != null);
        int before = sheet.backupIndex.items.size();

        // Saved by hand and listed.
        click(sheet, "backup-save");
        PhoneHttp.idleUntil(() -> !sheet.busy && sheet.backupIndex.items.size() == before + 1);
        String id = null;
        for (JsonEntry item : sheet.backupIndex.items) if (item.request.kind.equals("manual")) id = item.request.backupId;
        assertTrue(sheet.backupIndex.items.toString(), id != null);

        // Restored from its record row.
        desktop(app).edit().putBoolean("show-time", true).commit();
        click(sheet, "backup-record-" + id);
        click(sheet, "backup-restore-" + id);
        click(sheet, "backup-confirm");
        PhoneHttp.idleUntil(() -> !desktop(app).getBoolean("show-time", true));
        assertFalse(desktop(app).getBoolean("show-time", true));
        BackupStore store = BackupExecutor.instance.requireStore();
        assertFalse(store.hasPendingRestore());

        // A restore cut short after its journal was written: the next process start puts the
        // recorded original desktop back.
        JsonEntry original = store.buildRecord("before");
        BackupStore.writeJsonAtomically(store.journalFile, new JSONObject().put("version", 1)
                .put("phase", "applying").put("before", original.request.backupId)
                .put("target", id)
                .put("original", new JSONObject().put("record", original.request.manifest)
                        .put("sources", original.payload)));
        desktop(app).edit().putBoolean("show-time", true).commit();
        BackupExecutor.instance = null;
        app.onCreate();
        assertFalse(desktop(app).getBoolean("show-time", true));
        assertFalse(BackupExecutor.instance.requireStore().hasPendingRestore());
        assertEquals("rolled-back", new JSONObject(new String(store.journalFile.readFully(), Charsets.UTF8)).getString("phase"));
    }

    @Test
    public void importedPackageWithBadAssetHashIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String avatar = "avatar-" + UUID.randomUUID() + ".png";
        File avatarFile = new File(context.getFilesDir(), "greeting-avatars/" + avatar);
        avatarFile.getParentFile().mkdirs();
        byte[] image = "avatar-image-bytes".getBytes(Charsets.UTF8);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(avatarFile)) { out.write(image); }
        desktop(context).edit().putString("greeting-avatar-file", avatar).commit();
        BackupExecutor executor = BackupExecutor.getInstance(context);
        JsonEntry record = executor.requireStore().buildRecord("manual");
        assertEquals(1, record.request.assets.length());

        // A package carrying the asset as listed is accepted as an import draft.
        String draftId = executor.freezeImportPackage(new ByteArrayInputStream(zip(record, image)), -1, null);
        JsonEntry draft = executor.requireStore().loadDraft(draftId);
        assertEquals("imported", draft.request.kind);

        // The same package with one byte changed no longer matches the SHA-256 in its manifest.
        byte[] tampered = image.clone();
        tampered[0] ^= 1;
        try {
            executor.freezeImportPackage(new ByteArrayInputStream(zip(record, tampered)), -1, null);
            fail("tampered asset accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("校验失败"));
        }
    }

    private static byte[] zip(JsonEntry record, byte[] asset) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("backup.json"));
            zip.write(DesktopBackup.withAssetsFlag(record.request, true).manifest.toString().getBytes(Charsets.UTF8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("assets/" + record.request.assets.getJSONObject(0).getString("path")));
            zip.write(asset);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
