package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Page 7: a wallpaper mode and interval, and the screensaver's idle time and content, picked on the
 * page are saved and read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingsTest {

    private static DesktopSettings openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                .putExtra("management-page", 7);
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class, intent)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (DesktopSettings) activity.activePanel;
    }

    private static void pick(View root, String key, String value) {
        root.findViewWithTag("appearance-" + key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View option = root.findViewWithTag("appearance-" + key + "-" + value);
        option.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotationModeAndIntervalAreSavedAndReadBack() throws Exception {
        WallpaperStore.instance = null;
        CatalogStore.instance = null;
        // Rotation needs a second picture besides the bundled one: one imported as a picked file is.
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MediaImporter.importStream(context, new ByteArrayInputStream(png.toByteArray()), png.size(), "lake.png",
                false, () -> true, "source=selected_file").commitImport("lake.png", () -> true);

        DesktopSettings page = openPage();
        pick(page.rootLayout, "wall-mode", "rotation");
        pick(page.rootLayout, "wall-interval", "15");

        WallpaperStore.instance = null;
        WallpaperCatalog saved = WallpaperStore.getInstance(context).copyCatalog();
        assertTrue(saved.rotating);
        assertEquals(15, saved.imageRotationMinutes);

        WallpaperSettings reopened = openPage().wallpaperSettings;
        assertEquals("rotation", reopened.modeSelector.savedValue);
        assertEquals("15", reopened.intervalSelector.savedValue);
    }

    @Test
    public void screensaverIdleTimeAndContentAreSavedAndReadBack() throws Exception {
        WallpaperStore.instance = null;
        CatalogStore.instance = null;
        ScreensaverPanel panel = openPage().screensaverSettings;
        pick(panel.container, "saver-wait", "10");
        pick(panel.container, "saver-content", "flip-clock");

        ScreensaverSettings saved = CatalogStore.getInstance(RuntimeEnvironment.getApplication())
                .loadSettings(WallpaperStore.getInstance(RuntimeEnvironment.getApplication()).copyCatalog());
        assertEquals(10, saved.idleMinutes);
        assertEquals("flip-clock", saved.mode);
        assertEquals("10", openPage().screensaverSettings.saverWaitOption.savedValue);
    }
}
