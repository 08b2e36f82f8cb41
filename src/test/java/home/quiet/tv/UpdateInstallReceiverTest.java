package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import app.ui.CleanupTask;
import app.ui.UpdateManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session route of the self-update (older systems, where the package installer cannot read the
 * app's own files): the written session is committed with UpdateInstallReceiver as its result
 * target; a result for another session is ignored, and the installer's success for this one ends
 * the install with the new build read back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
    @Test
    public void installerResultForTheCommittedSessionIsTaken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateManager.instance = null;
        UpdateManager manager = UpdateManager.getInstance(context);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int session = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // What the prepared session leaves behind (InstallSessionStore), then the dialog's commit.
        manager.prefs.edit().putInt("installSession", session).putString("installPhase", "committing")
                .putString("pendingVersion", "2.1.0").putLong("pendingCode", 10200).commit();
        manager.installSessionId = session;
        manager.installing = true;
        manager.phase = 5;
        manager.worker.submit(new CleanupTask(manager, session, 0)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("submitted", manager.prefs.getString("installPhase", ""));

        new UpdateInstallReceiver().onReceive(context, new Intent(context.getPackageName() + ".UPDATE_INSTALL." + (session + 1))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(6, manager.phase);
        assertEquals(session, manager.prefs.getInt("installSession", -1));

        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.versionName = "2.1.0";
        installed.setLongVersionCode(10200);
        installed.signatures = new Signature[] {new Signature("quiet-tv test signer certificate".getBytes())};
        // The installer answers through the commit's callback; on the older systems this route
        // serves, it fills in the session's status (the test's SDK keeps such a PendingIntent
        // immutable, so the status is filled in here).
        shadowOf(installer).setSessionSucceeds(session);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(UpdateInstallReceiver.class.getName(), result.getComponent().getClassName());
        new UpdateInstallReceiver().onReceive(context, result.putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(10, manager.phase);
        assertEquals(-1, manager.prefs.getInt("installSession", -1));
        assertEquals(-1, manager.installSessionId);
    }
}
