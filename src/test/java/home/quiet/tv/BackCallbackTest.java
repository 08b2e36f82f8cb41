package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Back on a page goes through the activity's back dispatcher to the page's enabled callback
 * (HostActivity's RunOnBackCallback) before anything finishes the page.
 */
@RunWith(RobolectricTestRunner.class)
public class BackCallbackTest {
    private static void pressBack(Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backRunsThePageCallbackBeforeFinishing() {
        // The tools page's callback answers "focus the control button" and then finishes.
        HomeToolsActivity tools = Robolectric.buildActivity(HomeToolsActivity.class).setup().get();
        pressBack(tools);
        ShadowActivity shadow = Shadows.shadowOf(tools);
        assertTrue(tools.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("control", shadow.getResultIntent().getStringExtra("focus-button"));

        // The recovery page's callback opens maintenance help and leaves the page open.
        DesktopRecoveryActivity recovery = Robolectric.buildActivity(DesktopRecoveryActivity.class).setup().get();
        pressBack(recovery);
        Intent started = Shadows.shadowOf(recovery).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MaintenanceHelpActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(recovery.isFinishing());
    }
}
