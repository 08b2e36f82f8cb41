package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.logging.LogBuffer;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The segment log: a redacted line is written, survives a reopen, and is read back in order. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {

    private static File dir(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void lineIsWrittenRedactedAndReadBackAfterReopen() throws Exception {
        DiagnosticLog log = new DiagnosticLog(dir("diagnostic-log"));
        ArrayList entries = new ArrayList();
        String line = DiagnosticLog.redact("1700000000000 INFO test.event host=192.168.1.20 token=abc123 done");
        entries.add((line + "\n").getBytes(Charsets.UTF_8));
        log.appendEntries(entries);

        LogBuffer tail = new DiagnosticLog(dir("diagnostic-log")).readTail(65536, 100);
        assertEquals(1, tail.entries.size());
        String read = (String) tail.entries.get(0);
        assertTrue(read, read.startsWith("1700000000000 INFO test.event "));
        assertTrue(read.endsWith(" done"));
        assertFalse(read.contains("192.168.1.20"));
        assertFalse(read.contains("abc123"));
        assertEquals(1, tail.sequence);
    }

    @Test
    public void tailKeepsOnlyNewestLinesWithinTheLineBudget() throws Exception {
        DiagnosticLog log = new DiagnosticLog(dir("log-budget"));
        ArrayList entries = new ArrayList();
        for (int i = 0; i < 5; i++) entries.add(("line-" + i + "\n").getBytes(Charsets.UTF_8));
        log.appendEntries(entries);
        LogBuffer tail = log.readTail(65536, 2);
        assertEquals(2, tail.entries.size());
        assertEquals("line-3", tail.entries.get(0));
        assertEquals("line-4", tail.entries.get(1));
        assertEquals(3, tail.omitted);
    }

    @Test
    public void oversizedEntryLeavesTheSegmentUntouched() throws Exception {
        DiagnosticLog log = new DiagnosticLog(dir("log-limit"));
        ArrayList entries = new ArrayList();
        entries.add("kept\n".getBytes(Charsets.UTF_8));
        entries.add(new byte[4097]);
        try {
            log.appendEntries(entries);
            throw new AssertionError("oversized entry accepted");
        } catch (java.io.IOException expected) {
            assertEquals(0, log.readTail(65536, 100).entries.size());
        }
    }
}
