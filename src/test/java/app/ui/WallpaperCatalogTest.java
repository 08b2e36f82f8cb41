package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wallpaper mode and interval: set on the catalog, written as catalog.json would be, read back. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperCatalogTest {
    @Test
    public void rotationModeAndIntervalSurviveSaveAndLoad() throws Exception {
        WallpaperCatalog catalog = new WallpaperCatalog();
        catalog.customEntries.add(new ThemeInfo("user-1b4e28ba-2fa1-11d2-883f-0016d3cca427", "Lake", 1920, 1080, 2048));
        catalog.startRotation(15, "yosemite-valley", false);
        WallpaperCatalog loaded = WallpaperCatalog.fromJson(new JSONObject(catalog.toJson().toString()));
        assertTrue(loaded.rotating);
        assertFalse(loaded.weather);
        assertEquals(15, loaded.imageRotationMinutes);
        assertEquals(15, loaded.rotationMinutes);
        assertEquals("yosemite-valley", loaded.current);
        loaded.advanceRotation();
        assertEquals("user-1b4e28ba-2fa1-11d2-883f-0016d3cca427", loaded.current);
    }

    @Test
    public void renamingAnUploadKeepsItsDiagnosticValues() throws Exception {
        WallpaperCatalog catalog = new WallpaperCatalog();
        ThemeInfo lake = new ThemeInfo("user-1b4e28ba-2fa1-11d2-883f-0016d3cca427", "Lake", 1920, 1080, 2048);
        lake.deviceName = "media-0123456789abcdef0123";
        catalog.customEntries.add(lake);
        catalog.renameEntry(lake.themeId, "Pond");
        WallpaperCatalog loaded = WallpaperCatalog.fromJson(new JSONObject(catalog.toJson().toString()));
        assertEquals("Pond", loaded.findEntry(lake.themeId).fallbackName);
        assertEquals("media-0123456789abcdef0123", loaded.findEntry(lake.themeId).deviceName);
    }

    @Test
    public void outOfRangeIntervalFallsBackToFiveMinutes() throws Exception {
        JSONObject json = new WallpaperCatalog().toJson().put("imageRotationMinutes", 5000);
        assertEquals(5, WallpaperCatalog.fromJson(json).imageRotationMinutes);
    }
}
