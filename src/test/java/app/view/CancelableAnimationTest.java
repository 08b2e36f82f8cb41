package app.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A one-shot action made for a view that is attached later runs once, not on every pre-draw.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelableAnimationTest {
    @Test
    public void oneShotActionRunsOnceAfterAttach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View view = new View(activity);
        int[] runs = new int[1];
        CancelableAnimation.create(view, () -> runs[0]++);
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnPreDraw();
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, runs[0]);
    }
}
