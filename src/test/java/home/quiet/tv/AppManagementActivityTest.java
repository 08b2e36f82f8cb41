package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.ui.AppsPanel;
import app.ui.LicensePage;
import app.ui.ToolsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The management screen opens on the page its entry asks for, and the tabs switch pages. */
@RunWith(RobolectricTestRunner.class)
/** Runs under the real QuietApplication, as the program starts. */
public class AppManagementActivityTest {

    private static Intent page(Class<?> type, int page) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("management-page", page);
    }

    @Test
    public void opensOnRequestedPageAndSwitchesPages() {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                page(AppManagementActivity.class, 13)).setup().get();
        assertEquals(13, activity.currentPage);
        assertTrue(activity.activePanel instanceof ToolsPage);

        activity.selectPage(12, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, activity.currentPage);
        assertTrue(activity.activePanel instanceof LicensePage);
    }

    @Test
    public void retiredAndOutOfRangePagesFallBackToApps() {
        // Pages 1 and 2 (dock editor, home order) and anything outside 0..14 open the apps page.
        AppManagementActivity dock = Robolectric.buildActivity(DockEditorActivity.class,
                page(DockEditorActivity.class, 7)).setup().get();
        assertEquals(0, dock.currentPage);
        assertTrue(dock.activePanel instanceof AppsPanel);
        assertEquals(0, Robolectric.buildActivity(AppManagementActivity.class,
                page(AppManagementActivity.class, 99)).get().getRequestedPage());
    }

    @Test
    public void entriesAskForTheirPages() {
        assertEquals(9, Robolectric.buildActivity(WatchTvActivity.class).get().getRequestedPage());
        assertEquals(7, Robolectric.buildActivity(DesktopSettingsActivity.class).get().getRequestedPage());
        Intent weather = new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                .putExtra("section", "weather");
        assertEquals(8, Robolectric.buildActivity(DesktopSettingsActivity.class, weather).get().getRequestedPage());

        WeatherSettingsActivity forward = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        Intent started = shadowOf(forward).getNextStartedActivity();
        assertEquals(DesktopSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("weather", started.getStringExtra("section"));
        assertTrue(forward.isFinishing());
    }
}
