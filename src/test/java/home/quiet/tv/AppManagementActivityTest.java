package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

import app.ui.AppsPanel;
import app.ui.ChildModePanel;
import app.ui.DesktopSettings;
import app.ui.DesktopSettingsPage;
import app.ui.QuickControlsPage;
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

    private static AppManagementActivity start(Intent intent) {
        AppManagementActivity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Class<? extends AppManagementActivity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(AppManagementActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensOnRequestedPageAndTabsSwitchPages() {
        AppManagementActivity activity = start(page(AppManagementActivity.class, 13));
        assertEquals(13, activity.currentPage);
        assertTrue(activity.activePanel instanceof ToolsPage);

        activity.buttons[7].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, activity.currentPage);
        assertTrue(activity.activePanel instanceof DesktopSettings);
        activity.buttons[10].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.activePanel instanceof QuickControlsPage);
        assertTrue(activity.buttons[10].isSelected());
    }

    @Test
    public void entriesOpenTheirPages() {
        // Pages 1 and 2 (dock editor, home order) are retired: their entries open the apps page,
        // and so does anything outside 0..14.
        assertTrue(start(page(DockEditorActivity.class, 7)).activePanel instanceof AppsPanel);
        assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), HomeSortActivity.class)).activePanel instanceof AppsPanel);
        assertEquals(0, start(page(AppManagementActivity.class, 99)).currentPage);
        assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), ChildModeActivity.class)).activePanel instanceof ChildModePanel);
        AppManagementActivity weather = start(new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                .putExtra("section", "weather"));
        assertEquals(8, weather.currentPage);
        assertTrue(weather.activePanel instanceof DesktopSettingsPage);

        WeatherSettingsActivity forward = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        Intent started = shadowOf(forward).getNextStartedActivity();
        assertEquals(DesktopSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("weather", started.getStringExtra("section"));
        assertTrue(forward.isFinishing());
    }

    @Test
    public void cancellingASortKeepsTheItemsRemovedFromAnOversizedList() throws Exception {
        // Nine normal quick controls: removing one keeps the shorter list as a draft.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quick-controls");
        dir.mkdirs();
        Files.write(new File(dir, "shortcuts.json").toPath(), ("{\"version\":1,\"revision\":1,\"items\":[\"network\","
                + "\"bluetooth\",\"keySounds\",\"source\",\"wallpaper\",\"screensaver\",\"mute\",\"transfer\",\"boot\","
                + "\"desktopSettings\"]}").getBytes(StandardCharsets.UTF_8));
        QuickControlsPage page = (QuickControlsPage) start(page(AppManagementActivity.class, 10)).activePanel;
        HomeScreenJobsTest.waitFor(() -> page.viewsByTag.containsKey("action-network-remove"));
        for (String action : new String[]{"network-remove", "bluetooth-sort", "bluetooth-down", "bluetooth-cancel"}) {
            ((View) page.viewsByTag.get("action-" + action)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("bluetooth", "keySounds", "source", "wallpaper", "screensaver", "mute", "transfer", "boot",
                "desktopSettings"), page.order);
    }
}
