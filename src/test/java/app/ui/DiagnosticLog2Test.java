package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.logging.LogBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The process-wide log: an event recorded through the static API is written redacted and read back. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLog2Test {

    @After
    public void tearDown() {
        DiagnosticLog2.instance = null;
    }

    private static void drain(DiagnosticLog2 log) throws Exception {
        // The flush task was queued on the single worker before this marker task.
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        log.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void loggedLineIsWrittenRedactedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiagnosticLog2 log = new DiagnosticLog2(context);
        DiagnosticLog2.instance = log;
        DiagnosticLog2.logInfo("test.event", "host=192.168.1.20 token=abc123 done");
        drain(log);

        LogBuffer tail = log.writer.readTail(65536, 100);
        ArrayList lines = tail.entries;
        String line = null;
        for (Object entry : lines) if (((String) entry).contains(" test.event ")) line = (String) entry;
        assertTrue("line read back: " + lines, line != null);
        assertTrue(line.contains(" INFO test.event "));
        assertTrue(line.contains("done"));
        // Addresses and secrets never reach the segment files.
        assertFalse(line.contains("192.168.1.20"));
        assertFalse(line.contains("abc123"));
        // The log lives in device-protected storage, so it can be written before the first unlock.
        assertTrue(new File(context.createDeviceProtectedStorageContext().getFilesDir(), "diagnostic-log/events-0.log").isFile());
    }
}
