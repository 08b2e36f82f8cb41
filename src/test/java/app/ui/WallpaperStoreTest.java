package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallpaper mode as the settings page saves it: written to files/wallpapers/catalog.json and
 * read back by a fresh store; a mode the store does not know is refused and changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStoreTest {
    @Test
    public void modeIsSavedAndReadBackAndUnknownModeRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One store per process: drop the one an earlier test built on its own application.
        WallpaperStore.instance = null;
        WallpaperStore store = WallpaperStore.getInstance(context);
        store.applyMode(15, "fixed", "yosemite-valley", true);
        WallpaperStore.instance = null;
        WallpaperCatalog read = WallpaperStore.getInstance(context).copyCatalog();
        assertEquals("yosemite-valley", read.current);
        assertFalse(read.rotating);
        try {
            WallpaperStore.getInstance(context).applyMode(15, "sideways", "yosemite-valley", true);
            fail("an unknown mode was saved");
        } catch (IOException refused) {
            assertEquals("yosemite-valley", WallpaperStore.getInstance(context).copyCatalog().current);
        }
    }
}
