package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import hosts.adbd.AdbdStandIn;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording the vendor's own source operation: dumpsys over the local ADB, kept on the TV. */
@RunWith(RobolectricTestRunner.class)
public class InputObservationTest {
    private AdbdStandIn adbd;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adbd = AdbdStandIn.start(0);
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
        // The application's start has already asked the link to connect; once that attempt is over,
        // the link connects again as the program does, to the port saved now.
        AdbLink link = AdbLink.getInstance(app);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        link.connector.connect(false);
        link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        assertTrue(link.session.lastError, link.session.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        adbd.close();
    }

    @Test
    public void observationSamplesTheSystemAndKeepsTheRecord() throws Exception {
        InputPairingManager.instance = null;
        InputPairingManager pairing = InputPairingManager.obtain(app);
        adbd.activeHdmiPort = 2;
        pairing.beginPairing("computer", false);
        assertTrue(InputObservationSession.isRecording());
        // The first sample is the baseline; it turns the capture from PREPARING to RUNNING.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!"RUNNING".equals(InputObservationSession.currentStatus(app).optString("state"))
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("RUNNING", pairing.buildState().getJSONObject("observation").getString("state"));
        InputObservationSession.recordOperation(2, "user", "hdmi", true);
        InputObservationSession.finish("finished");
        JSONObject status = InputObservationSession.currentStatus(app);
        assertEquals("finished", status.getString("state"));
        assertTrue(status.getInt("samples") >= 1);
        assertTrue(new File(app.getFilesDir(), "source-observation.json").isFile());
        assertEquals("0x2000, 0x2000", InputObservationSession.readEvidenceFile(app, "source-observation.json")
                .getJSONArray("samples").getJSONObject(0).getJSONObject("hdmi").optString("mActiveSource"));
    }
}
