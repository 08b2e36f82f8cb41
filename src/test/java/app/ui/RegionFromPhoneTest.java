package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The weather location from the phone (PairingServer): "Phone input" in the city picker serves a
 * six-digit code; the phone searches, sends a district, and Save on the TV stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionFromPhoneTest {
    @Test
    public void districtSentFromThePhoneIsSavedOnTheTv() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PhoneHttp.joinLan(app);
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class,
                new Intent(app, DesktopSettingsActivity.class).putExtra("management-page", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WeatherSettingsSheet sheet = ((DesktopSettings) activity.activePanel).displaySettings;
        RegionPicker picker = sheet.cityPicker;
        sheet.showCityPicker();
        picker.clearButton.performClick();
        PhoneHttp.idleUntil(() -> picker.pendingTask != null);
        PairingServer server = picker.pendingTask;
        assertTrue(picker.detailView.getText().toString().contains(server.pairingCode));
        try {
            String origin = server.originUrl();
            String wrong = server.pairingCode.equals("000000") ? "111111" : "000000";
            assertEquals(403, PhoneHttp.post(origin + "/connect", wrong).code);
            String path = new JSONObject(PhoneHttp.post(origin + "/connect", server.pairingCode).text()).getString("path");
            String code = new JSONObject(PhoneHttp.get(origin + path + "search?q=" + URLEncoder.encode("海淀", "UTF-8")).text())
                    .getJSONArray("results").getJSONObject(0).getString("code");
            byte[] body = new JSONObject().put("code", code).toString().getBytes("UTF-8");
            PhoneHttp sent = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", origin + path + "select",
                    Collections.singletonMap("Content-Type", "application/json"), body));
            assertEquals(sent.text(), 200, sent.code);
        } finally {
            server.stop();
        }
        assertEquals("海淀区", picker.selectedDistrict.title);
        picker.confirmButton.performClick();
        assertEquals("110108", new HomePrefs(activity, 3).prefs.getString("adcode", ""));
    }
}
