package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.HomeButtonStore;
import app.ui.HomeClockView;
import app.ui.HomePrefs;
import app.ui.QuizSettingsStore;
import app.ui.SoundEffects;
import app.ui.Toaster;
import app.ui.WeatherReport;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The home screen's header (clock, date, greeting, weather line, network button), its home
 * buttons and their shortcuts, the key-click sounds and toasts, the deferred start-up steps, and
 * the dock's add picker, each from a started HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done answers true (workers post their results to it). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    /** Starts home with a fresh cached weather report, so that no test fetches weather online. */
    static ActivityController<HomeActivity> launchHome() throws Exception {
        new HomePrefs(app(), 3).saveWeatherCache(false, new WeatherReport(new JSONObject()
                .put("city", "Springfield").put("weather", "Sunny").put("temperature", 21)
                .put("fetchedAt", System.currentTimeMillis()).put("source", "cache")));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> controller.get().catalogLoaded);
        return controller;
    }

    static HomeActivity startHome() throws Exception {
        return launchHome().get();
    }

    static void press(Activity activity, int keyCode) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setHomeButtons(String... keys) throws Exception {
        HomeButtonStore store = new HomeButtonStore(app());
        store.saveButtons(store.getButtons().revision, new java.util.ArrayList<>(Arrays.asList(keys)));
    }

    /** Registers an activity that answers a settings action, as the TV's settings app does. */
    static void addSettingsScreen(String action) {
        ComponentName component = new ComponentName("com.android.tv.settings", "com.android.tv.settings.Screen");
        ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        info.exported = true;
        info.enabled = true;
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static void setNetwork(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    @Test
    public void headerShowsClockDateGreetingWeatherAndNetwork() throws Exception {
        setHomeButtons("network");
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        HomeActivity home = startHome();
        HomeClockView header = home.homeLayout;
        assertTrue(header.timeText.getText().toString().matches("\\d\\d:\\d\\d"));
        assertFalse(header.dateText.getText().toString().isEmpty());
        assertEquals(QuizSettingsStore.greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), false),
                header.greetingText.getText().toString());
        assertEquals("21°C  Sunny  Springfield", header.weatherLabel.getText().toString());
        TextView network = header.buttonViews.get(header.homeButtons.indexOf("network"));
        assertEquals("Wi-Fi connected", network.getContentDescription().toString());

        // The network goes away: the platform's callback refreshes the button.
        setNetwork(null);
        home.networkCallback.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wi-Fi offline", network.getContentDescription().toString());
    }

    @Test
    public void homeButtonSheetAddsWifiSlotAndItsShortcutOpensWifiSettings() throws Exception {
        // The quick-controls page in "buttons" mode edits the home buttons.
        HomeToolsActivity tools = Robolectric.buildActivity(HomeToolsActivity.class,
                new Intent(app(), HomeToolsActivity.class).putExtra("mode", "buttons")).setup().get();
        waitFor(() -> tools.homeButtonTools.viewsByTag.containsKey("slot-empty-0"));
        ((android.view.View) tools.homeButtonTools.viewsByTag.get("slot-empty-0")).performClick();
        waitFor(() -> tools.homeButtonTools.viewsByTag.containsKey("catalog-network"));
        ((android.view.View) tools.homeButtonTools.viewsByTag.get("catalog-network")).performClick();
        waitFor(() -> new HomeButtonStore(app()).getButtons().buttons.contains("network"));

        addSettingsScreen("android.settings.WIFI_SETTINGS");
        HomeActivity home = startHome();
        assertEquals(Arrays.asList("network", "control"), home.homeLayout.homeButtons);
        // Up from the dock reaches the header's rightmost button; left is the Wi-Fi shortcut.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("network", home.focusedButtonId());
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("android.settings.WIFI_SETTINGS", started.getAction());
    }

    @Test
    public void navigationClicksAndAFailedShortcutShowsAToast() throws Exception {
        app().getSharedPreferences("desktop-settings", 0).edit().putBoolean("key-sounds", true).commit();
        ((AudioManager) app().getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        setHomeButtons("bluetooth");
        SoundEffects.instance = null;
        HomeActivity home = startHome();
        SoundEffects sounds = SoundEffects.instance;
        assertNotNull(sounds);
        shadowOf(sounds.soundPool).notifyResourceLoaded(R.raw.quiet_key_nav_g1, true);
        shadowOf(sounds.soundPool).notifyResourceLoaded(R.raw.quiet_key_tick_g1, true);

        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shadowOf(sounds.soundPool).wasResourcePlayed(R.raw.quiet_key_nav_g1));
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        // No Bluetooth settings screen answers here: OK clicks and a warning toast says so.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(sounds.soundPool).wasResourcePlayed(R.raw.quiet_key_tick_g1));
        assertNull(shadowOf(home).getNextStartedActivity());
        waitFor(() -> Toaster.forActivity(home).container != null);
        assertEquals("设置未能打开，请从原设置进入", Toaster.forActivity(home).message);
    }

    @Test
    public void deferredStepsTraceFirstDrawAndReloadChangedSettingsOnResume() throws Exception {
        ActivityController<HomeActivity> controller = launchHome();
        HomeActivity home = controller.get();
        assertFalse(home.firstDrawPending);
        assertTrue(home.foregroundReady);
        assertEquals(4, home.columns);

        // Desktop settings changed on another page are applied when home comes back.
        app().getSharedPreferences("desktop-settings", 0).edit().putString("icon-size", "small").commit();
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, home.columns);
    }

    @Test
    public void okOnTheDockPlaceholderPicksAnAppOntoTheDock() throws Exception {
        HomeActivityTest.addTvApp("com.example.movies", "Movies");
        HomeActivityTest.addTvApp("com.example.music", "Music");
        HomeActivity home = startHome();
        // Focus starts on the empty dock's add placeholder: OK opens the picker.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent add = shadowOf(home).getNextStartedActivityForResult().intent;
        HomeAppActionsActivity picker = Robolectric.buildActivity(HomeAppActionsActivity.class, add).setup().get();
        waitFor(() -> picker.actionContainer.findViewWithTag("app-choice-com.example.music") != null);
        ViewGroup music = (ViewGroup) picker.actionContainer.findViewWithTag("app-choice-com.example.music");
        assertNotNull(((ImageView) music.getChildAt(0)).getDrawable());
        assertEquals("Music", ((TextView) music.getChildAt(1)).getText().toString());

        music.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(add, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> HomeActivity.idsOf(home.homeApps).contains("com.example.music"));
    }
}
