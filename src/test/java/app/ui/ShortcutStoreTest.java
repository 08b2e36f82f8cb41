package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quick-controls editor: a saved layout is read back with the next revision; a stale save is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutStoreTest {

    @Test
    public void savedLayoutIsReadBackAndStaleSaveRefused() throws Exception {
        File dir = Files.createTempDirectory("quick-controls").toFile();
        ShortcutStore store = new ShortcutStore(dir);
        TimedList defaults = store.reload();
        assertEquals(0L, defaults.timestamp);

        ArrayList<String> layout = new ArrayList<>(Arrays.asList("mute", "network", "desktopSettings", "volume"));
        TimedList saved = store.update(0L, layout);
        assertEquals(1L, saved.timestamp);
        assertEquals(layout, new ShortcutStore(dir).reload().items);

        try {
            store.update(0L, new ArrayList<>(Arrays.asList("network", "desktopSettings")));
            fail("a save against revision 0 must be refused after revision 1 was written");
        } catch (ConflictException expected) {
            assertTrue(expected.getMessage().contains("\u5feb\u6377"));
        }
    }
}
