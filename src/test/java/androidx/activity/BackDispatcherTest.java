package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Back key reaches an activity's enabled back callback first, as HostActivity's pages add
 * one in onCreate; only once no callback is enabled does Back finish the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackDispatcherTest {

    /** A page whose callback closes an inner level once, then steps aside. */
    public static final class Page extends ComponentActivity {
        int innerLevelsClosed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback() {
                @Override
                public void handleOnBackPressed() {
                    innerLevelsClosed++;
                    setEnabled(false);
                }
            });
        }
    }

    private static void pressBack(Page page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backCallsTheEnabledCallbackBeforeFinishing() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        pressBack(page);
        assertEquals(1, page.innerLevelsClosed);
        assertFalse(page.isFinishing());
        pressBack(page);
        assertEquals(1, page.innerLevelsClosed);
        assertTrue(page.isFinishing());
    }
}
