package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signal-source pairing: a tested source saved as default, a rejection kept, a vanished input reported. */
@RunWith(RobolectricTestRunner.class)
public class InputPairingManagerTest {
    private static final String HDMI1 = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
    private Application app;
    private InputPairingManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InputPairingManager.instance = null;
        manager = InputPairingManager.obtain(app);
    }

    private SourceEntry hdmiEntry() {
        return new SourceEntry("standard:" + HDMI1, "scope-1", "HDMI 1", TvInputsFixture.TV_PACKAGE, HDMI1,
                new InputRoute("standard", HDMI1, "HDMI 1", "scope-1"), null, null, "native", 0);
    }

    /** Starts a test of entry and waits until the executor has dispatched it. */
    private String dispatchTest(SourceEntry entry, String label) throws Exception {
        manager.candidates.add(entry);
        String request = manager.startRequest("tv", entry.id, entry.scope, manager.buildState().getString("revision"), label);
        manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return request;
    }

    @Test
    public void searchListsTheHdmiInputWithItsRoute() throws Exception {
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        manager.startSearch("tv");
        manager.searchTask.get(30, TimeUnit.SECONDS);
        JSONObject state = manager.buildState();
        assertEquals("COMPLETE", state.getString("searchState"));
        assertEquals("READY", state.getJSONObject("channels").getJSONObject("standard").getString("state"));
        SourceEntry found = manager.findCandidate("standard:" + HDMI1 + "#native");
        assertEquals("HDMI 1", found.label);
        assertEquals(HDMI1, found.hdmiSource.id);
    }

    @Test
    public void inputThatIsGoneIsReported() throws Exception {
        // No TV input service lists this id any more.
        SourceEntry gone = hdmiEntry();
        String request = dispatchTest(gone, "");
        assertNull(manager.validateCandidate(gone.id));
        JSONObject test = manager.buildState().getJSONObject("test");
        assertEquals(request, test.getString("request"));
        assertEquals("FAILED", test.getString("state"));
        assertEquals("入口已消失，请重新搜索", manager.buildState().getString("error"));
    }

    @Test
    public void testedSourceIsSavedAsDefault() throws Exception {
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        String request = dispatchTest(hdmiEntry(), "Living room");
        assertEquals("DISPATCHED_UNVERIFIED", manager.buildState().getJSONObject("test").getString("state"));
        try {
            manager.startSearch("computer");
            fail("another owner may not take a busy manager");
        } catch (IllegalStateException expected) {
        }
        manager.confirm("tv", request, true, true, "user", "用户确认实际端口、画面与声音正常");
        manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals("SAVED", manager.buildState().getJSONObject("test").getString("state"));
        ChildModeStore boot = new ChildModeStore(app, 0);
        assertEquals("Living room", boot.getWatchLabel());
        assertEquals(HDMI1, InputRoute.fromJson(boot.getWatchHdmi()).id);
        assertTrue(boot.isHdmiTested());
    }

    @Test
    public void rejectedTestKeepsTheOldSourceAndEvidence() throws Exception {
        TvInputsFixture.install(app, TvInputsFixture.hdmi(HDMI1, "HDMI 1"));
        String request = dispatchTest(hdmiEntry(), "");
        try {
            manager.confirm("tv", "another-request", false, true, "user", "x");
            fail("a verdict for another request must be refused");
        } catch (IllegalStateException expected) {
        }
        manager.confirm("tv", request, false, true, "user", "用户报告入口或画面声音异常");
        assertEquals("REJECTED", manager.buildState().getJSONObject("test").getString("state"));
        assertEquals("", new ChildModeStore(app, 0).getWatchHdmi());
        assertTrue(new File(app.getFilesDir(), "source-pairing-evidence.json").isFile());
    }
}
