package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Signal-source pairing: a test is created, a verdict recorded, and a vanished input reported. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputPairingManagerTest {
    private Context context;
    private InputPairingManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        InputPairingManager.instance = null;
        manager = InputPairingManager.obtain(context);
    }

    private SourceEntry hdmi(String inputId) {
        return new SourceEntry("standard:" + inputId, "scope-1", "HDMI 1", "com.example.tvinput", inputId,
                new InputRoute("standard", inputId, "HDMI 1", "scope-1"), null, null, "native", 0);
    }

    @Test
    public void inputThatIsGoneIsReported() {
        // No TV input service answers for this id, so the listed candidate no longer resolves.
        SourceEntry gone = hdmi("com.example.tvinput/.Hdmi1");
        manager.candidates.add(gone);
        assertEquals(gone, manager.findCandidate(gone.id));
        assertNull(manager.validateCandidate(gone.id));
    }

    @Test
    public void testNeedsCurrentRevisionAndRejectionIsKept() throws Exception {
        SourceEntry entry = hdmi("com.example.tvinput/.Hdmi2");
        manager.candidates.add(entry);
        try {
            manager.startRequest("tv", entry.id, entry.scope, "stale", "");
            fail("a stale revision must be refused");
        } catch (IllegalStateException expected) {
        }
        String revision = manager.buildState().getString("revision");
        String request = manager.startRequest("tv", entry.id, entry.scope, revision, "HDMI 2");
        // The dispatch cannot resolve the input here; the request is current until it fails.
        synchronized (manager) {
            manager.request.status = "DISPATCHED_UNVERIFIED";
            manager.request.dispatchedAt = android.os.SystemClock.elapsedRealtime();
        }
        try {
            manager.startSearch("computer");
            fail("another owner may not take a busy manager");
        } catch (IllegalStateException expected) {
        }
        manager.confirm("tv", request, false, true, "user", "用户报告入口或画面声音异常");
        JSONObject test = manager.buildState().getJSONObject("test");
        assertEquals(request, test.getString("request"));
        assertEquals("REJECTED", test.getString("state"));
        assertTrue(new File(context.getFilesDir(), "source-pairing-evidence.json").isFile());
    }
}
