package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.LocalFeeds;

/**
 * The online icon library from a local mirror: a refresh takes the signed latest.signed.json and
 * merges its sets with the bundled catalog; an icon is then downloaded, checked and cached, and
 * one whose bytes do not match the signed hash is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class IconLibraryTest {
    static final String BASE = "https://raw.githubusercontent.com/sample-dev/quiet-tv-icons/main/";

    Context context;
    LocalFeeds feeds;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IconLibrary.instances.clear();
        feeds = new LocalFeeds();
    }

    @After
    public void tearDown() {
        feeds.close();
    }

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7DD1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static JSONObject spec(String path, byte[] data) throws Exception {
        return new JSONObject().put("path", path).put("bytes", data.length).put("sha256", LocalFeeds.sha256(data));
    }

    @Test
    public void onlineIconsAreRefreshedDownloadedAndChecked() throws Exception {
        byte[] image = png(720, 405);
        byte[] thumbnail = png(320, 180);
        String imagePath = "images/tv-remote/v1/icons/rect-icon.png";
        String thumbnailPath = "images/tv-remote/v1/thumbnails/rect-icon.png";
        JSONObject set = new JSONObject().put("id", "tv-remote").put("name", "遥控器").put("nameEn", "Remote")
                .put("style", "flat").put("source", "test artwork")
                .put("variants", new JSONArray().put(new JSONObject().put("shape", "rectangle").put("form", "icon")
                        .put("image", spec(imagePath, image)).put("thumbnail", spec(thumbnailPath, thumbnail))));
        JSONObject payload = new JSONObject().put("version", 2).put("revision", 2)
                .put("styles", new JSONArray().put(new JSONObject().put("id", "flat").put("name", "扁平化").put("nameEn", "Flat")))
                .put("items", new JSONArray().put(set));
        feeds.serve(BASE + "latest.signed.json", LocalFeeds.envelope("icon-library", "quiettv-icons-1", payload, false));
        feeds.serve(BASE + imagePath, image);
        // The mirror's copy of the thumbnail differs from the signed one in one byte.
        byte[] altered = thumbnail.clone();
        altered[altered.length / 2] ^= 1;
        feeds.serve(BASE + thumbnailPath, altered);

        IconLibrary library = IconLibrary.getInstance(context);
        String[] reply = new String[2];
        library.refresh(true, (error, changed) -> {
            reply[0] = error;
            reply[1] = String.valueOf(changed);
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (reply[0] == null) {
            if (System.currentTimeMillis() > deadline) fail("no refresh result");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("", reply[0]);
        assertEquals("true", reply[1]);

        IconSet remote = null;
        for (Object icon : IconPackManifest.load(context).icons) {
            if (((IconSet) icon).id.equals("tv-remote")) remote = (IconSet) icon;
        }
        OnlineIconOption option = remote.resolveVariant("rectangle", "icon");
        File cached = library.resolveIcon(option.imageSpec, new DownloadHandle(null));
        assertEquals(image.length, cached.length());
        assertTrue(cached.getParentFile().getName().equals("icon-library-v1"));
        try {
            library.resolveIcon(option.thumbnailSpec, new DownloadHandle(null));
            fail("an icon that does not match its signed hash was taken");
        } catch (IOException refused) {
            // expected
        }
    }
}
