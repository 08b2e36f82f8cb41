package home.quiet.tv;

import static home.quiet.tv.HomeScreenJobsTest.app;
import static home.quiet.tv.HomeScreenJobsTest.press;
import static home.quiet.tv.HomeScreenJobsTest.setHomeButtons;
import static home.quiet.tv.HomeScreenJobsTest.startHome;
import static home.quiet.tv.HomeScreenJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.ui.PairingManager;
import app.ui.PhoneHttp;
import app.ui.QuickPanelView;
import app.ui.SettingSeekBar;
import app.ui.WallpaperScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What shows over the home screen: the quick-controls overlay and page, the notes sheet, the
 * screensaver, the header's long press, the wallpaper picker and the input-problem dialog, each
 * reached from a started HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOverlaysTest {

    @Test
    public void quickControlsShowTilesAndSliders() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        HomeActivity home = startHome();

        // Up reaches the header's control button; OK opens the overlay with its tiles and sliders.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(home.inlineControls);
        QuickPanelView panel = home.inlineControls.controls;
        waitFor(() -> panel.keyViews.containsKey("network") && panel.tiles.containsKey("volume"));
        assertTrue(panel.tiles.containsKey("brightness"));
        SettingSeekBar volume = panel.tiles.get("volume");
        volume.requestFocus();
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        // Back closes the overlay.
        press(home, KeyEvent.KEYCODE_BACK);
        assertNull(home.inlineControls);
    }

    @Test
    public void quickControlsShowThePhoneLinkQrWhileOpenAndResumed() throws Exception {
        PhoneHttp.joinLan(app());
        ActivityController<HomeActivity> controller = HomeScreenJobsTest.launchHome();
        HomeActivity home = controller.get();
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        QuickPanelView panel = home.inlineControls.controls;
        // The overlay starts the phone link; its QR shows once the link's server and LAN name are up.
        PairingManager pairing = PairingManager.getInstance(app());
        pairing.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        waitFor(() -> panel.qrBitmap != null);
        try {
            // Paused, the overlay stops following the phone link; resumed, it follows it again.
            controller.pause();
            assertTrue(pairing.observers.isEmpty());
            controller.resume();
            assertEquals(1, pairing.observers.size());
        } finally {
            pairing.session.stop();
            pairing.statusListener.close();
        }
    }

    @Test
    public void notesShortcutOpensTheNotesSheetAndSavesANote() throws Exception {
        setHomeButtons("memoShortcut");
        HomeActivity home = startHome();
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeToolsActivity.class.getName(), opened.getComponent().getClassName());

        HomeToolsActivity tools = Robolectric.buildActivity(HomeToolsActivity.class, opened).setup().get();
        waitFor(() -> tools.memoTools.dialog != null && tools.memoTools.dialog.root.findViewWithTag("memo-add") != null);
        tools.memoTools.dialog.root.findViewWithTag("memo-add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) tools.memoTools.dialog.root.findViewWithTag("memo-text")).setText("Buy milk");
        tools.memoTools.dialog.root.findViewWithTag("memo-save").performClick();
        File notes = new File(new File(tools.getFilesDir(), "memos"), "notes.json");
        waitFor(() -> notes.isFile() && new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8).contains("Buy milk"));
    }

    @Test
    public void idleTimerStartsTheScreensaverAndAKeyWakesIt() throws Exception {
        HomeActivity home = startHome();
        assertEquals(1, home.remoteKeys.state);
        // Ten idle minutes (the default) start it: the clock and weather line cover the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        waitFor(() -> home.remoteKeys.state == 3);
        assertEquals(View.VISIBLE, home.remoteKeys.view.getVisibility());
        assertEquals("Springfield  21°C  Sunny", home.remoteKeys.view.dateText.getText().toString());
        assertEquals(View.INVISIBLE, home.tileGrid.getVisibility());

        // A key wakes it.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> home.remoteKeys.state == 1);
        assertEquals(View.VISIBLE, home.tileGrid.getVisibility());
        assertEquals(View.GONE, home.remoteKeys.view.getVisibility());
    }

    @Test
    public void heldOkOnAHeaderButtonRunsItsLongClick() throws Exception {
        HomeActivity home = startHome();
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        long down = SystemClock.uptimeMillis();
        HomeActivityTest.key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, down);
        SystemClock.sleep(600);
        HomeActivityTest.key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, down);
        HomeActivityTest.key(home, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, down);
        // The control button's long click (ShortcutLongClick) opens the quick controls.
        assertNotNull(home.inlineControls);
    }

    @Test
    public void menuOnTheHeaderOpensThePickerAndAnImportComesBackSelected() throws Exception {
        shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "lake.png"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomeActivity home = startHome();
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_MENU);
        WallpaperScreen screen = home.launcherView;
        assertNotNull(screen.picker);

        // "Files / USB" imports a picture; the picker reopens with it selected.
        screen.filesButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(7301, request.requestCode);
        WallpaperFilesActivity files = Robolectric.buildActivity(WallpaperFilesActivity.class, request.intent).setup().get();
        WallpaperFilesActivityTest.click(files, "本地存储");
        WallpaperFilesActivityTest.click(files, "[文件夹] Pictures");
        WallpaperFilesActivityTest.click(files, "lake.png");
        waitFor(files::isFinishing);
        Intent result = shadowOf(files).getResultIntent();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.picker);
        assertEquals(result.getStringExtra("wallpaper"), screen.pickerSelected);
    }

    /** OK on the header's source button: the TV has no input service, so the source picker reports the problem. */
    private AlertDialog openInputProblem(HomeActivity home) throws Exception {
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void inputProblemDialogOffersInputSettingsQuickControlsAndClose() throws Exception {
        setHomeButtons("source");
        HomeActivity home = startHome();
        AlertDialog dialog = openInputProblem(home);
        assertEquals("Quick controls", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DesktopSettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(9, opened.getIntExtra("management-page", -1));
    }

    @Test
    public void inputProblemDialogQuickControlsOpenThePageAndHomeAppliesItsResult() throws Exception {
        setHomeButtons("source");
        HomeActivity home = startHome();
        openInputProblem(home).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The quick controls page opens for REQUEST_HOME_TOOLS with its header and its panel.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_HOME_TOOLS, request.requestCode);
        HomeToolsActivity tools = Robolectric.buildActivity(HomeToolsActivity.class, request.intent).setup().get();
        assertNotNull(tools.quickHeader);
        assertEquals(View.VISIBLE, tools.quickPanel.getVisibility());
        waitFor(() -> tools.quickPanel.keyViews.containsKey("screensaver"));

        // BACK hands back the control button: home focuses it in its header.
        press(tools, KeyEvent.KEYCODE_BACK);
        assertTrue(tools.isFinishing());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.homeLayout.buttonViews.get(home.homeLayout.homeButtons.indexOf("control")).isSelected());
    }
}
