package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily movie prefetch (DesktopBackupManager.prepareAsset): a superseded prefetch stops before
 * any request and leaves the movie cache untouched; a malformed day is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePrefetchTest {

    @Test
    public void supersededOrMalformedPrefetchStoresNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WallpaperStore wallpapers = WallpaperStore.getInstance(context);
        DesktopBackupManager resolver = new DesktopBackupManager(context, wallpapers, new WallpaperLoader(context));
        int[] checks = {0};
        try {
            resolver.prepareAsset("2026-12-15", () -> {
                checks[0]++;
                throw new InterruptedIOException("Cinema preparation cancelled");
            });
            fail("a superseded prefetch must stop");
        } catch (InterruptedIOException expected) {
            assertEquals(1, checks[0]);
        }
        try {
            resolver.prepareAsset("2026-12-1", () -> { });
            fail("a malformed day must be refused");
        } catch (IOException expected) {
            assertEquals("Invalid cinema date", expected.getMessage());
        }
        assertFalse(new File(wallpapers.storageDir, "movie-cache").exists());
    }
}
