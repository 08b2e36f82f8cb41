package home.quiet.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.ui.HomePrefs;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * App order (the retired pages 1 and 2 of HomeSortActivity and DockEditorActivity): an app moved
 * on the home screen to another slot keeps that order once OK drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSortTest {

    /**
     * Runs the worker (catalog loads, the order save) dry and lets the main looper apply what it
     * posted, until no new catalog load starts. catalogLoaded alone is not enough: the first apply
     * posts a reload (HomeActivityTask 6) and a stale result loads again, and a result applied
     * during a move puts the old order back. The wallpaper's worker is run dry too: its first
     * cover runs the hero row's layout callback (HomeActivityTask 24), which restores the order.
     */
    static void settle(HomeActivity home) throws Exception {
        int request;
        do {
            request = home.catalogRequest;
            home.executor.submit(() -> { }).get();
            home.launcherView.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        } while (request != home.catalogRequest);
    }

    @Test
    public void movedAppKeepsItsNewPlace() throws Exception {
        HomeActivityTest.addTvApp("com.example.alpha", "Alpha");
        HomeActivityTest.addTvApp("com.example.beta", "Beta");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(home);
        ArrayList before = HomeActivity.idsOf(home.drawerApps);
        String first = (String) before.get(0);
        String second = (String) before.get(1);
        // The app menu answers "move" for the first drawer app.
        home.applyAppActionsResult(new Intent().putExtra("action", "move").putExtra("package", first));
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(home);
        ArrayList saved = new HomePrefs(home, 0).getPackageOrder();
        assertTrue(saved.indexOf(second) >= 0 && saved.indexOf(second) < saved.indexOf(first));
    }
}
