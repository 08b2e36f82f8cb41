package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TV side of a phone-to-TV file transfer: a received file is stored with its record under
 * received-files and listed; a cancelled transfer leaves neither a record nor a part file.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogStoreTest {
    File receivedDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "received-files");
    }

    @Test
    public void receivedFileIsStoredListedAndReadBack() throws Exception {
        CatalogStore store = new CatalogStore(receivedDir());
        byte[] data = "家庭相册".getBytes(StandardCharsets.UTF_8);
        long[] lastProgress = {0};
        DiagnosticArchive record = store.receiveFile(new ByteArrayInputStream(data), data.length,
                "photos/summer.jpg", () -> true, (done, total) -> lastProgress[0] = done);

        assertEquals("photos summer.jpg", record.name);
        assertEquals(data.length, record.bytes);
        assertEquals(data.length, lastProgress[0]);
        assertEquals(1, store.listReceivedFiles().size());
        assertEquals(record.id, store.readRecord(record.id).id);
        assertEquals(data.length, store.dataFile(record.id).length());

        store.deleteReceivedFile(record.id);
        assertTrue(store.listReceivedFiles().isEmpty());
    }

    @Test
    public void cancelledTransferLeavesNothingBehind() throws Exception {
        CatalogStore store = new CatalogStore(receivedDir());
        byte[] data = new byte[40000];
        try {
            store.receiveFile(new ByteArrayInputStream(data), data.length, "movie.mp4", () -> false,
                    (done, total) -> { });
            fail("a cancelled transfer must fail");
        } catch (IOException expected) {
        }
        assertTrue(store.listReceivedFiles().isEmpty());
        String[] left = receivedDir().list();
        assertFalse(left != null && left.length > 0);
    }
}
