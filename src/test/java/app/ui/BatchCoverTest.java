package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import home.quiet.tv.AppManagementActivity;

/** Page 14: "一键替换" gives the matched apps their covers; a batch applies all of its icons or none. */
@RunWith(RobolectricTestRunner.class)
public class BatchCoverTest {

    @Test
    public void refusedBatchLeavesCoversUnchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoverStore store = new CoverStore(context);
        File file = store.newCoverFile();
        ArrayList<ExportRecord> batch = new ArrayList<>();
        batch.add(new ExportRecord("com.example.player", file, new JSONObject(), ""));
        batch.add(new ExportRecord("com.example.player", file, new JSONObject(), ""));
        try {
            store.updateBatch(batch);
            fail("a batch naming one app twice (with no valid cover file) must be refused");
        } catch (IOException expected) {
        }
        assertEquals(0L, store.getRevision());
        assertEquals(0, store.updateBatch(new ArrayList<>()));
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void replaceAllGivesTheInstalledAppACover() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.player";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager()).setApplicationIcon(installed.packageName, new ColorDrawable(0xFF2E7DD1));
        ComponentName component = new ComponentName("com.example.player", "com.example.player.Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = "Player";
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        // The cover store is process-wide; this test's process starts with a fresh one.
        CoverStore.instance = null;

        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(app, AppManagementActivity.class).putExtra("management-page", 14)).setup().get();
        BatchModePanel panel = (BatchModePanel) activity.panels[14];
        panel.batchButton.performClick();
        BatchIconDialog dialog = panel.batchTask;
        await(() -> !dialog.manualPicks.isEmpty());
        assertTrue(dialog.manualPicks.containsKey("com.example.player"));

        AppsPanelUninstallTest.findText(dialog.custom.root, "替换已选 1 个图标").performClick();
        await(() -> AppsPanelUninstallTest.findText(dialog.custom.root, "已替换 1 个图标") != null);
        assertNotNull(AppsPanelUninstallTest.findText(dialog.custom.root, "已替换 1 个图标"));
        assertTrue(CoverStore.getInstance(app).hasCover("com.example.player"));
    }
}
