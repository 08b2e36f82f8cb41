package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.robolectric.RuntimeEnvironment;

import home.quiet.tv.AppManagementActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Page 12: the extra opens the about section; the license panel is served from
 * assets/about/license.html and nothing else loads.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensePageTest {

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void licenseIsServedFromAssetsOnly() throws Exception {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppManagementActivity.class)
                        .putExtra("management-page", 12)).setup().get();
        // The extra 12 opens the "about" section over page 4 (updates & help); panel 12 itself
        // is built only when the activity shows page 12.
        assertEquals(4, activity.currentPage);
        assertEquals("about", activity.helpTools.section);
        activity.showPage(12);
        LicensePage page = (LicensePage) activity.activePanel;

        WebResourceResponse license = LicensePage.licenseResponse(page, "https://quiet-tv.invalid/about/license.html");
        assertEquals("text/html", license.getMimeType());
        assertTrue(read(license.getData()).contains("ZXing"));

        WebResourceResponse other = LicensePage.licenseResponse(page, "https://example.com/tracker.js");
        assertEquals("text/plain", other.getMimeType());
        assertEquals("", read(other.getData()));
    }
}
