package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.ui.AdbLink;
import app.ui.ChildModeStore;
import app.ui.InputPairingManager;
import app.ui.InputRoute;
import app.ui.SettingsRow;
import app.ui.SourceSheet;
import app.ui.TvInputsFixtureAccess;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signal-source sheet "信号源配置" from the quick controls and from the watch-TV page. */
@RunWith(RobolectricTestRunner.class)
public class SourceSheetTest {
    @Test
    public void sheetSearchesTestsAndSavesTheDefaultInput() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String hdmi = TvInputsFixtureAccess.installOneHdmi(app);
        // The TV's debug shell is off (the user paused the link), whatever listens on the adb port:
        // with it connected each input also has an adb method, and a click opens the method list.
        AdbLink link = AdbLink.getInstance(app);
        synchronized (link.connector) {
            link.connector.cancelled = true;
            link.connector.reset();
        }
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        InputPairingManager.instance = null;
        HomeToolsActivity tools = Robolectric.buildActivity(HomeToolsActivity.class).setup().get();
        tools.openTool("source");
        SourceSheet sheet = tools.sourceTools;
        assertTrue(sheet.isShowing());
        assertEquals("home", sheet.screen);
        sheet.restartSearch();
        InputPairingManager.obtain(app).searchTask.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        sheet.lastSnapshot = "";
        sheet.refreshState();
        assertEquals("search", sheet.screen);
        click(app, sheet, "source-candidate-standard:" + hdmi + "#native");
        assertEquals("test", sheet.screen);
        click(app, sheet, "source-test-start");
        // The input opened; the user confirms the port, picture and sound.
        assertEquals("confirm", sheet.screen);
        click(app, sheet, "source-confirm");
        ChildModeStore saved = new ChildModeStore(app, 0);
        assertEquals(hdmi, InputRoute.fromJson(saved.getWatchHdmi()).id);
        assertTrue(saved.isHdmiTested());
        // Back home, the sheet shows the saved input, and the D-pad turns on its boot row.
        assertEquals("home", sheet.screen);
        assertEquals(saved.getWatchLabel(), ((SettingsRow) sheet.sheet.root.findViewWithTag("source-target")).v.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        sheet.sheet.root.findViewWithTag("source-boot").requestFocus();
        sheet.sheet.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        sheet.sheet.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("boot", sheet.screen);
        click(app, sheet, "source-boot-confirm");
        sheet.executor.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.isHdmiBoot());
    }

    /** Clicks the sheet's row or button with this tag and lets the pairing work settle. */
    private static void click(Application app, SourceSheet sheet, String tag) throws Exception {
        View view = sheet.sheet.root.findViewWithTag(tag);
        assertNotNull(tag, view);
        view.performClick();
        for (int i = 0; i < 3; i++) {
            InputPairingManager.obtain(app).executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        sheet.lastSnapshot = "";
        sheet.refreshState();
    }

    @Test
    public void watchTvPageOffersSearchAndPairing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvInputsFixtureAccess.installOneHdmi(app);
        InputPairingManager.instance = null;
        WatchTvActivity page = Robolectric.buildActivity(WatchTvActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 9 opens the signal-source sheet over the general settings page (11); its first
        // row searches for the inputs and pairs one.
        assertEquals(11, page.currentPage);
        assertTrue(page.deviceController.isShowing());
        View pair = page.deviceController.sheet.root.findViewWithTag("source-target");
        assertNotNull(pair);
        pair.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tv", InputPairingManager.obtain(app).owner);
    }
}
