package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import app.ui.CatalogStore;
import app.ui.DiagnosticArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A received APK is installed: the install permission is asked for, a PackageInstaller session is
 * written and committed, and once the system reports success the installed package is read back
 * (version, signer, update time) before the activity reports it verified.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallActivityTest {
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3, 4});

    private static PackageInfo game(long lastUpdateTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.versionName = "3.0";
        info.setLongVersionCode(3);
        info.signatures = new Signature[] {SIGNER};
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.minSdkVersion = 21;
        return info;
    }

    private static void idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void receivedApkIsInstalledThroughASessionAndVerified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
        }
        DiagnosticArchive received = new CatalogStore(new File(app.getFilesDir(), "received-files")).receiveFile(
                new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), "game.apk", () -> true, (done, total) -> { });
        // The host's package parser: what it reads from this archive.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setPackageArchiveInfo(new File(app.getFilesDir(), "received-files/" + received.id + ".data")
                .getAbsolutePath(), game(0));
        packages.setCanRequestPackageInstalls(false);

        ApkInstallActivity activity = Robolectric.buildActivity(ApkInstallActivity.class, new Intent(app,
                ApkInstallActivity.class).putExtra("file", received.id).putExtra("begin-install", true)).setup().get();
        idleUntil(() -> activity.session != null && activity.actionButton.isEnabled());

        // Without the install permission, the button opens the system's unknown-sources page.
        assertTrue(activity.statusText.getText().toString().startsWith("安装应用需要授权"));
        activity.actionButton.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7411, settings.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        packages.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Install: the session is written and committed.
        activity.actionButton.performClick();
        SharedPreferences state = app.getSharedPreferences("received-apk-install", 0);
        idleUntil(() -> state.getInt("status", 0) == -2);
        int session = state.getInt("session", -1);
        assertEquals("com.example.game", app.getPackageManager().getPackageInstaller().getSessionInfo(session).getAppPackageName());

        // The system installs the package and reports success through the committed status
        // receiver; the activity reads the package back.
        packages.installPackage(game(System.currentTimeMillis()));
        PendingIntent.getBroadcast(app, session, new Intent(app, ApkInstallReceiver.class)
                .setAction(state.getString("action", "")), PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idleUntil(() -> activity.installationVerified);
        assertEquals("应用已安装", activity.statusText.getText().toString());
        activity.finish();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("installation-verified", false));
    }
}
