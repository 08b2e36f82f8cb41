package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Page 7, desktop display settings: the page builds its live preview, and a toggle and a choice
 * changed on the page are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopSettingsTest {

    /** Opens management page 7, the desktop settings. */
    static AppManagementActivity openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesktopSettingsActivity.class)
                .putExtra("management-page", 7);
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void clockToggleAndIconSizeAreSaved() throws Exception {
        AppManagementActivity activity = openPage();
        assertEquals(7, activity.currentPage);
        assertTrue(activity.activePanel instanceof DesktopSettings);
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        SharedPreferences prefs = activity.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("show-time", true));

        // The clock row ("display-time") turns the time off, and the seconds row follows it.
        View timeRow = page.rootLayout.findViewWithTag("display-time");
        timeRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("show-time", true));
        assertFalse(page.rowsByKey.get("seconds").isEnabled());

        // The page builds its live preview once it is in its window; the preview keeps the 960x540
        // canvas shape at any width.
        HomePreview preview = page.desktopPreview;
        assertEquals(page.previewFrame, preview.getParent());
        preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(270, preview.getMeasuredHeight());

        // A choice row writes through its PrefOption; a value outside the list is refused.
        new PrefOption("icon-size", page.prefs).write("large");
        assertEquals("large", prefs.getString("icon-size", "medium"));
        try {
            new PrefOption("icon-size", page.prefs).write("huge");
            org.junit.Assert.fail("an icon size outside the list must be refused");
        } catch (java.io.IOException expected) {
            assertEquals("large", prefs.getString("icon-size", "medium"));
        }
    }

    @Test
    public void choiceRowsSaveOnTheWorkerAndSayIt() throws Exception {
        AppManagementActivity activity = openPage();
        View root = ((DesktopSettings) activity.activePanel).rootLayout;
        SharedPreferences prefs = activity.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        // Each choice is written on the page's single worker, then its row shows the saved notice.
        String[][] picks = {{"app-title-position", "top-left", "首页应用名称已保存"}, {"icon-shape", "circle", "图标外形已保存"}};
        for (String[] pick : picks) {
            root.findViewWithTag("appearance-" + pick[0] + "-" + pick[1]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.singleExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pick[1], prefs.getString(pick[0], ""));
            assertEquals(pick[2], Toaster.forActivity(activity).message);
        }
    }
}
