package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.ui.AppItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The home screen lists two launchable TV apps, launches the focused one on OK, opens the app
 * menu on a long OK, and starts moving an app when the menu answers "move".
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static void addTvApp(String packageName, String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        // A launcher entry is exported, as the platform requires of a MAIN/LAUNCHER activity.
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper until the catalog load on the worker has been applied. */
    private static HomeActivity startHome() throws Exception {
        addTvApp("com.example.alpha", "Alpha");
        addTvApp("com.example.beta", "Beta");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 200 && !home.catalogLoaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static void key(Activity activity, int action, int keyCode, int repeat, long downTime) {
        activity.dispatchKeyEvent(new KeyEvent(downTime, SystemClock.uptimeMillis(), action, keyCode, repeat));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(Activity activity, int keyCode) {
        long down = SystemClock.uptimeMillis();
        key(activity, KeyEvent.ACTION_DOWN, keyCode, 0, down);
        key(activity, KeyEvent.ACTION_UP, keyCode, 0, down);
    }

    @Test
    public void listsTheAppsAndLaunchesTheFocusedOneOnOk() throws Exception {
        HomeActivity home = startHome();
        ArrayList ids = HomeActivity.idsOf(home.drawerApps);
        assertTrue(ids.contains("com.example.alpha"));
        assertTrue(ids.contains("com.example.beta"));

        // Focus starts on the dock (its "add" placeholder); down goes to the first drawer app.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        String focused = home.focusKey();
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(focused, started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());
    }

    @Test
    public void longOkOpensTheAppMenuAndAMoveResultStartsMoveMode() throws Exception {
        HomeActivity home = startHome();
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        AppItem focused = home.focusedApp();

        long down = SystemClock.uptimeMillis();
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, down);
        SystemClock.sleep(600);
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, down);
        key(home, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, down);

        ShadowActivity.IntentForResult menu = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(menu);
        assertEquals(HomeAppActionsActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals(HomeActivity.REQUEST_APP_ACTIONS, menu.requestCode);
        assertEquals(focused.id, menu.intent.getStringExtra("package"));
        // The long press launched nothing: the only start is the menu (Robolectric lists a
        // start for result among the plain starts too).
        assertEquals(HomeAppActionsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        shadowOf(home).receiveResult(menu.intent, Activity.RESULT_OK,
                new Intent().putExtra("action", "move").putExtra("package", focused.id).putExtra("dock", false));
        assertTrue(home.moveSelection.contains(focused.id));
    }
}
