package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import home.quiet.tv.QuietApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The process start: QuietApplication sets up the log (a line written redacted and read back, a
 * memory trim logged) and starts the Bluetooth observer, which logs adapter events.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLog2Test {

    private static String tail(DiagnosticLog2 log) throws Exception {
        // The flush task was queued on the single worker before these marker tasks.
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        return String.join("\n", (Iterable<String>) log.writer.readTail(65536, 200).entries);
    }

    @Test
    public void processStartLogsAndObservesBluetooth() throws Exception {
        QuietApplication app = (QuietApplication) RuntimeEnvironment.getApplication();
        // A fresh process with Bluetooth granted: drop what an earlier test's application left in
        // the process-wide statics, then run the start again.
        DiagnosticLog2.instance = null;
        BluetoothObserver.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.onCreate();
        DiagnosticLog2 log = DiagnosticLog2.instance;

        DiagnosticLog2.logInfo("test.event", "host=192.168.1.20 token=abc123 done");
        app.onTrimMemory(20);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, 12));
        shadowOf(Looper.getMainLooper()).idle();
        String text = tail(log);
        assertTrue(text, text.contains(" INFO process.start ") && text.contains("schema=2 version=2.0.6"));
        assertTrue(text, text.contains(" test.event ") && text.contains("done"));
        // Addresses and secrets never reach the segment files.
        assertFalse(text.contains("192.168.1.20"));
        assertFalse(text.contains("abc123"));
        assertTrue(text, text.contains("diagnostic.memory") && text.contains("trimLevel=20"));
        assertTrue(text, text.contains(" bluetooth.observer ") && text.contains("status=recording"));
        assertTrue(text, text.contains("event=STATE_CHANGED device=adapter state=12"));
        // The log lives in device-protected storage, so it can be written before the first unlock.
        Context context = app;
        assertTrue(new File(context.createDeviceProtectedStorageContext().getFilesDir(), "diagnostic-log/events-0.log").isFile());
    }
}
