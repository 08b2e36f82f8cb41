package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.LocalFeeds;

/**
 * Self-update against a local release mirror: from the help page the signed manifest is fetched
 * and the newer build offered, its APK downloaded, verified and handed to the system installer,
 * opened again once the user confirms the first installer was closed, and the installed build read
 * back; a manifest with a wrong signature and an APK whose hash does not match are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    static final String MANIFEST_URL = "https://raw.githubusercontent.com/example-owner/quiet-tv/main/updates/updates.json";
    static final String APK_URL = "https://github.com/example-owner/quiet-tv/releases/download/v2.1.0/QuietTV-2.1.0.apk";
    static final byte[] SIGNER = "quiet-tv test signer certificate".getBytes();

    Context context;
    LocalFeeds feeds;
    byte[] apk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        UpdateManager.instance = null;
        feeds = new LocalFeeds();
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[] {new Signature(SIGNER)};
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(new byte[512]);
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write("dex\n035".getBytes());
        }
        apk = zip.toByteArray();
    }

    @After
    public void tearDown() {
        feeds.close();
    }

    /** The archive as the platform's package parser reads it from the downloaded file. */
    void describeArchive(String sha256) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.versionName = "2.1.0";
        archive.setLongVersionCode(10200);
        archive.signatures = new Signature[] {new Signature(SIGNER)};
        archive.applicationInfo = new android.content.pm.ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 21;
        File file = new File(context.getFilesDir(), "updates/" + sha256 + ".apk");
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    }

    void serveRelease(String apkSha256, boolean breakSignature) throws Exception {
        JSONObject artifact = new JSONObject().put("id", "tv-standard").put("packageName", context.getPackageName())
                .put("versionCode", 10200).put("url", APK_URL).put("bytes", apk.length).put("sha256", apkSha256)
                .put("signerSha256", new JSONArray().put(LocalFeeds.sha256(SIGNER))).put("minSdk", 21)
                .put("abis", new JSONArray()).put("compatibility", "standard").put("homeMode", "standard");
        JSONObject release = new JSONObject().put("versionName", "2.1.0").put("channel", "stable")
                .put("features", new JSONArray().put("新的桌面动画")).put("fixes", new JSONArray().put("修复遥控器返回键"))
                .put("artifacts", new JSONArray().put(artifact));
        JSONObject payload = new JSONObject().put("schemaVersion", 1).put("revision", 5)
                .put("releases", new JSONArray().put(release));
        feeds.serve(MANIFEST_URL, LocalFeeds.envelope("updates", "quiettv-update-1", payload, breakSignature));
        feeds.serve(APK_URL, apk);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    UpdateManager checked() throws InterruptedException {
        UpdateManager manager = UpdateManager.getInstance(context);
        await(() -> manager.cachedBytes != null);
        manager.checkForUpdate(true);
        await(() -> !manager.checking);
        return manager;
    }

    static void click(UpdateDialog dialog, String tag) {
        View button = dialog.actionLayout.findViewWithTag(tag);
        assertNotNull("no button " + tag + " in state " + dialog.state, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateIsFoundDownloadedAndInstalledFromTheHelpPage() throws Exception {
        String sha = LocalFeeds.sha256(apk);
        serveRelease(sha, false);
        describeArchive(sha);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<AppManagementActivity> screen = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(context, AppManagementActivity.class).putExtra("management-page", 4)).setup();
        AppManagementActivity activity = screen.get();
        // The screen's start runs the daily check, which finds the signed release.
        UpdateManager manager = UpdateManager.getInstance(context);
        await(() -> !manager.checking && manager.availableUpdate != null);

        // Help page, "Software updates": the sheet opens on the new version's details.
        activity.activePanel.rootLayout.findViewWithTag("help-update").performClick();
        UpdateDialog dialog = activity.helpTools.updater;
        assertEquals("details", dialog.state);
        assertEquals("2.1.0", manager.availableUpdate.owner.versionName);
        click(dialog, "update-details-1");
        await(() -> dialog.state.equals("ready"));
        assertEquals(sha, manager.prefs.getString("readyHash", ""));

        // Install: the verified file goes to the system installer as an UpdateFileProvider URI.
        click(dialog, "update-ready-1");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("content://home.quiet.tv.updates/updates/" + sha + ".apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // The installer is closed without installing: "Install" again asks to confirm that, then,
        // from the saved step, opens the installer again.
        screen.pause().resume();
        assertEquals("file_dispatched", manager.prefs.getString("installPhase", ""));
        click(dialog, "update-pending-0");
        click(dialog, "update-ready-1");
        click(dialog, "update-file_retry-1");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(installer.getData(), shadowOf(activity).getNextStartedActivityForResult().intent.getData());

        // The installer replaces the package; back on the screen the new build is read back.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.versionName = "2.1.0";
        installed.setLongVersionCode(10200);
        screen.pause().resume();
        await(() -> dialog.state.equals("installed"));
        assertEquals(10, manager.phase);
        assertEquals("", manager.prefs.getString("pendingVersion", ""));
    }

    @Test
    public void manifestWithWrongSignatureIsRefused() throws Exception {
        serveRelease(LocalFeeds.sha256(apk), true);
        UpdateManager manager = checked();
        assertNull(manager.availableUpdate);
        assertFalse(manager.statusMessage.isEmpty());
        assertEquals(0L, manager.prefs.getLong("revision", 0L));
    }

    @Test
    public void apkWhoseHashDoesNotMatchIsRefused() throws Exception {
        String wrong = LocalFeeds.sha256("another build".getBytes());
        serveRelease(wrong, false);
        describeArchive(wrong);
        UpdateManager manager = checked();
        assertNotNull(manager.availableUpdate);
        manager.startDownload();
        await(() -> !manager.downloading && !manager.verifying);
        assertFalse(manager.readyToInstall);
        assertFalse(manager.downloadError.isEmpty());
        assertEquals(0L, new File(context.getFilesDir(), "updates/" + wrong + ".apk").length());
    }
}
