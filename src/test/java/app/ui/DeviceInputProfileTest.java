package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device input profile hides one input and names another. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInputProfileTest {
    @Test
    public void profileIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String first = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
        String second = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW6";
        TvInputsFixture.install(app, TvInputsFixture.hdmi(first, "HDMI 1"), TvInputsFixture.hdmi(second, "HDMI 2"));
        DeviceInputProfile profile = new DeviceInputProfile(app);
        String revision = profile.describeProfileState().getString("revision");
        profile.saveProfile(new JSONObject().put("schemaVersion", 1).put("fingerprint", Build.FINGERPRINT)
                .put("hidden", new JSONArray().put(second)).put("labels", new JSONObject().put(first, "Game console"))
                .toString(), revision, false);
        ConfigTask inputs = new ConfigTask(app, 1);
        SnapshotState snapshot = inputs.loadInputs();
        assertEquals(1, snapshot.entries.size());
        assertEquals("profile_hidden", snapshot.byKey.get(second));
        assertEquals("Game console", inputs.inputLabel(snapshot.entries.get(0)));
        assertEquals("active", profile.describeProfileState().getString("state"));
    }
}
