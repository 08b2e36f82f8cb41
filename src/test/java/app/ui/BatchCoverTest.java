package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page 14: a batch replacement applies all of its icons or none of them. */
@RunWith(RobolectricTestRunner.class)
public class BatchCoverTest {

    @Test
    public void refusedBatchLeavesCoversUnchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoverStore store = new CoverStore(context);
        File file = store.newCoverFile();
        ArrayList<ExportRecord> batch = new ArrayList<>();
        batch.add(new ExportRecord("com.example.player", file, new JSONObject(), ""));
        batch.add(new ExportRecord("com.example.player", file, new JSONObject(), ""));
        try {
            store.updateBatch(batch);
            fail("a batch naming one app twice (with no valid cover file) must be refused");
        } catch (IOException expected) {
        }
        assertEquals(0L, store.getRevision());
        assertEquals(0, store.updateBatch(new ArrayList<>()));
    }
}
