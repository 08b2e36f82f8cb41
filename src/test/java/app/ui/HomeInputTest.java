package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import home.quiet.tv.DeviceMaintenanceReceiver;
import home.quiet.tv.HomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen switches inputs: one picked from the "source" button's popup, a source the
 * computer opens over the maintenance broadcast, and the tested input at the next boot; a boot
 * input that is gone is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeInputTest {
    private static final String HDMI1 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
    private static final String HDMI2 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW6";

    private static HomeActivity startHome(Intent intent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle(home);
        return home;
    }

    /** Lets the main looper and the home screen's worker queue run what they were handed. */
    private static void settle(HomeActivity home) throws Exception {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            home.workerQueue.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the last activity started with a data URI (the Live TV player). */
    private static Uri playerData(Application app) {
        Uri data = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getData() != null) data = started.getData();
        }
        return data;
    }

    @Test
    public void theComputerOpensAnInputThroughTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        InputPairingManager.instance = null;
        app.sendOrderedBroadcast(new Intent(app.getPackageName() + ".DEVICE_MAINTENANCE").setPackage(app.getPackageName())
                .putExtra("operation", "input_open").putExtra("source", HDMI1)
                .putExtra("user", android.os.Process.myUid() / 100000), null);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceMaintenanceReceiver.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        startHome(home);
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), playerData(app));
        assertEquals("dispatched", DeviceInputProfile.lastInputResult.getString("result"));
    }

    @Test
    public void theSourceButtonListsTheInputsAndSwitches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"), TvInputsFixture.hdmi(HDMI2, "HDMI 2"));
        HomeActivity home = startHome(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        home.openButton("source", true);
        settle(home);
        ViewGroup rows = (ViewGroup) home.inputMenu.getContentView();
        TextView second = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if ("HDMI 2".equals(String.valueOf(row.getText()))) second = row;
        }
        assertEquals(2, rows.getChildCount());
        second.performClick();
        settle(home);
        assertNull(home.inputMenu);
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI2), playerData(app));
    }

    @Test
    public void bootGoesToTheTestedInputAndReportsOneThatIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bootToTestedInput(app);
        // The pairing test already opened the input once.
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), playerData(app));
        // The TV restarts.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 2);
        startHome(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), playerData(app));

        // The input is gone at the next start.
        TvInputsFixture.install(app);
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        startHome(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(problem);
        assertTrue(problem.isShowing());
        assertEquals("Input switch incomplete", String.valueOf(shadowOf(problem).getTitle()));
        assertEquals(null, playerData(app));
    }

    @Test
    public void anActionDeferredDuringTheBootInputSwitchRunsWhenTheSwitchEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bootToTestedInput(app);
        playerData(app);
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 2);
        // The home screen resumes and starts the switch; an action asked for meanwhile waits for it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create().start().postCreate(null).resume().get();
        assertTrue(home.awaitingInput);
        boolean[] ran = {false};
        home.runAfterInput("input.setup", () -> ran[0] = true);
        settle(home);
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), playerData(app));
        assertTrue(ran[0]);
    }

    /** HDMI 1 is installed, tested and saved as the input the TV boots to, in the first boot. */
    static void bootToTestedInput(Application app) throws Exception {
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        TvInputsFixture.saveTestedDefault(app, HDMI1);
        new ChildModeStore(app, 0).setBootHdmi(true);
    }
}
