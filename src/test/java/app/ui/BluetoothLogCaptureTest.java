package app.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import hosts.adbd.AdbdStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Bluetooth capture runs logcat and dumpsys over the connected link and keeps their tokens. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLogCaptureTest {
    @Test
    public void aCaptureHoldsTheAdbdAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Process-wide state an earlier test may have left on its own application.
        AdbLink.instance = null;
        BluetoothLogCapture.logFile = null;
        BluetoothLogCapture.captureFuture = null;
        BluetoothLogCapture.lastCaptureTime = -1;
        try (AdbdStandIn adbd = AdbdStandIn.start(0)) {
            app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", adbd.port()).commit();
            AdbLink link = AdbLink.getInstance(app);
            ((ToggleControl) link.connector).connect(false);
            link.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            BluetoothLogCapture.startCapture(app, "test", true).get(30, TimeUnit.SECONDS);
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            for (File segment : new DiagnosticLog(new File(app.getFilesDir(), "bluetooth-system-log")).files)
                if (segment.isFile()) DiagnosticLog.copySegment(segment, log);
            String text = log.toString(StandardCharsets.UTF_8.name());
            assertTrue(text, text.contains("source=bluetooth_manager enabled=true"));
            assertTrue(text, adbd.commands.contains("dumpsys bluetooth_manager"));
            link.session.close();
        } finally {
            AdbLink.instance = null;
        }
    }
}
