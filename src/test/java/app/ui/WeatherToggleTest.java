package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The weather toggle of the desktop settings page (7) writes the "weather" preference file's
 * "enabled" flag, which the weather pages read; a second click turns it back on.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherToggleTest {

    @Test(timeout = 120_000)
    public void weatherToggleWritesTheWeatherPreference() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                .putExtra("management-page", 7);
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        SharedPreferences weather = activity.getSharedPreferences("weather", Context.MODE_PRIVATE);
        assertTrue(weather.getBoolean("enabled", true));
        assertTrue(new HomePrefs(activity, 3).isWeatherEnabled());

        SettingsRow row = page.rowsByKey.get("weather");
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(weather.getBoolean("enabled", true));
        assertFalse(new HomePrefs(activity, 3).isWeatherEnabled());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(weather.getBoolean("enabled", false));
    }
}
