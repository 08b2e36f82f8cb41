package app.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared preview cache of the management pages: an invalidation (package change, memory
 * pressure) moves the order stamp, and a preview loaded under the old stamp is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {
    static DiagnosticSnapshot snapshotAt(long orderStamp) {
        QueryKey key = new QueryKey(new ArrayList(), "", 0L, 0L, orderStamp, true, "");
        ArrayList empty = new ArrayList();
        return new DiagnosticSnapshot(new HomeStateKey(key, "", "", ""), empty, empty, empty, empty,
                empty, empty);
    }

    @Test
    public void invalidationDropsPreviewOfEarlierOrderStamp() {
        Application app = RuntimeEnvironment.getApplication();
        ThumbnailCache cache = new ThumbnailCache(app);
        long stamp = cache.getOrderStamp();
        DiagnosticSnapshot current = snapshotAt(stamp);
        cache.storeEntry(current, cache.getGeneration());
        assertSame(current, cache.cachedEntry);

        DiagnosticSnapshot loading = snapshotAt(stamp);
        cache.onLowMemory();
        assertNull(cache.cachedEntry);
        assertNotEquals(stamp, cache.getOrderStamp());
        // Even with the generation read after the invalidation, the stamp is out of date.
        cache.storeEntry(loading, cache.getGeneration());
        assertNull(cache.cachedEntry);
    }
}
