package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;
import home.quiet.tv.WeatherSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The weather settings entry opens page 8; its location row leads to the region picker, where a
 * district found by search is chosen and saved as the weather location.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDistrictFoundInThePickerIsSavedAsTheWeatherLocation() {
        WeatherSettingsActivity entry = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class, forwarded)
                .setup().visible().get();
        idle();
        assertEquals(8, activity.currentPage);
        WeatherSection section = ((DesktopSettingsPage) activity.activePanel).pageViews;

        section.cityRow.performClick();
        idle();
        WeatherSettingsSheet sheet = section.refreshController;
        sheet.dialog.contentLayout.findViewWithTag("weather-sheet-city").performClick();
        idle();
        RegionPicker picker = sheet.cityPicker;
        picker.searchBox.setText("洪山");
        // The local search runs once typing has paused for 180 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        View first = picker.resultList.getChildAt(0);
        assertTrue(((TextView) first).getText().toString().contains("洪山"));
        first.performClick();
        idle();
        picker.confirmButton.performClick();
        idle();

        SharedPreferences weather = activity.getSharedPreferences("weather", Context.MODE_PRIVATE);
        assertEquals("420111", weather.getString("adcode", ""));
        assertTrue(section.cityRow.v.getText().toString().contains("洪山"));
    }
}
