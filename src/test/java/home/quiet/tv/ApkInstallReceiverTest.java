package home.quiet.tv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import app.ui.QuietTvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PackageInstaller result of a received APK lands where ApkInstallActivity reads it. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {
    @Test
    public void onlyTheRecordedSessionResultCounts() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("received-apk-install", 0);
        prefs.edit().putInt("session", 7).putString("action", "x.RECEIVED_APK.1").putInt("status", -2).commit();
        ApkInstallReceiver receiver = new ApkInstallReceiver();

        receiver.onReceive(context, new Intent("x.RECEIVED_APK.0").putExtra(PackageInstaller.EXTRA_STATUS, 0));
        assertEquals(-2, prefs.getInt("status", 0));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(context, new Intent("x.RECEIVED_APK.1").putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(-1, prefs.getInt("status", 0));
        assertEquals(confirm.getAction(), QuietTvUtils.lastExternalIntent.getAction());

        receiver.onReceive(context, new Intent("x.RECEIVED_APK.1")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, prefs.getInt("status", 0));
        assertEquals("storage", prefs.getString("reason", ""));
    }
}
