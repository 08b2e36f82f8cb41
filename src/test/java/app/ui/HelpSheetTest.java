package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import home.quiet.tv.AppManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Page 4 (updates and help) opens the help and recovery sheet: a topic leads to the desktop guard,
 * back returns to the topics, and about leads to the open-source page with its QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpSheetTest {

    static void click(View root, String tag) {
        root.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topicsLeadToTheGuardAndAboutToTheQrCode() {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                        .putExtra("management-page", 4)).setup().get();
        assertTrue(activity.activePanel instanceof SettingsPage);
        HelpSheet help = activity.helpTools;

        click(activity.activePanel.rootLayout, "help-topics");
        assertTrue(help.isSheetOpen());
        assertEquals("help", help.section);
        assertNotNull(help.sheet.root.findViewWithTag("help-topic-4"));
        click(help.sheet.root, "help-topic-0");
        assertEquals(0, help.topicIndex);
        click(help.sheet.root, "help-topic-action");
        assertEquals("guard", help.section);
        help.goBack();
        help.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("help", help.section);
        help.sheet.dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isSheetOpen());

        click(activity.activePanel.rootLayout, "help-about");
        assertEquals("about", help.section);
        click(help.sheet.root, "help-opensource");
        assertEquals("opensource", help.section);
        assertNotNull(help.qrBitmap);
    }
}
