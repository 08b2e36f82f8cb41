package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.ui.CatalogStore;
import app.ui.DiagnosticArchive;
import app.ui.FileToolsController;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The file tools sheet of the quick controls: received files are listed, an APK opens the
 * installer (request 7444) and its verified result shows, and a file is deleted after the confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void click(FileToolsController tools, View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertTrue(tag + " in " + tools.phase, view != null && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedFilesAreListedInstalledAndDeleted() throws Exception {
        HomeToolsActivity activity = Robolectric.buildActivity(HomeToolsActivity.class).setup().get();
        CatalogStore received = new CatalogStore(new File(activity.getFilesDir(), "received-files"));
        DiagnosticArchive apk = received.receiveFile(new ByteArrayInputStream(new byte[] {'P', 'K', 3, 4}), 4,
                "game.apk", () -> true, (done, total) -> { });
        DiagnosticArchive note = received.receiveFile(new ByteArrayInputStream("hello".getBytes("UTF-8")), 5,
                "note.txt", () -> true, (done, total) -> { });

        activity.openTool("transfer");
        FileToolsController tools = activity.fileTools;
        idleUntil(() -> tools.entries.size() == 2 && !tools.reloading);
        View sheet = tools.panel.dialog.getWindow().getDecorView();
        assertEquals(2, tools.entries.size());

        // Install from the APK's row: the installer opens for the received id under request 7444.
        click(tools, sheet, "file-install-file-" + apk.id);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7444, started.requestCode);
        assertEquals(ApkInstallActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(apk.id, started.intent.getStringExtra("file"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("installer-opened", true).putExtra("installation-verified", true));
        assertEquals("detail", tools.phase);
        assertEquals(apk.id, tools.receipt.id);

        // Delete from the text file's row, after the confirm.
        tools.enterPhase("list", "file-source-0");
        tools.loadList();
        idleUntil(() -> !tools.reloading);
        click(tools, sheet, "file-delete-" + note.id);
        click(tools, tools.deleteDialog.dialog.getWindow().getDecorView(), "file-delete-confirm");
        idleUntil(() -> received.listReceivedFiles().size() == 1 && !tools.busy);
        assertEquals(apk.id, received.listReceivedFiles().get(0).id);
        assertTrue(tools.entries.size() == 1);
    }
}
