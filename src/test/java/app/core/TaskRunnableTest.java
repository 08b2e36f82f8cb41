package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import app.ui.ThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Kind 22, the avatar thumbnail's decoded bitmap coming back from CaptureTask: a bitmap for an
 * older load is recycled, the current one is shown, and a failed decode keeps the view hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    @Test
    public void onlyTheCurrentThumbnailIsShown() {
        ThumbnailView view = new ThumbnailView(RuntimeEnvironment.getApplication());
        view.hideWhenEmpty = true;
        view.loadGeneration = 3;

        Bitmap stale = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new TaskRunnable(view, 2, stale, 22).run();
        assertTrue(stale.isRecycled());
        assertNull(view.avatarBitmap);

        Bitmap fresh = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new TaskRunnable(view, 3, fresh, 22).run();
        assertSame(fresh, view.avatarBitmap);
        assertEquals(View.VISIBLE, view.getVisibility());

        new TaskRunnable(view, 3, null, 22).run();
        assertEquals(View.GONE, view.getVisibility());
    }
}
