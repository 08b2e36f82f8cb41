package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import home.quiet.tv.AppManagementActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import testing.LocalFeeds;

/**
 * The online icon library from a local mirror: a refresh takes the signed latest.signed.json and
 * merges its sets with the bundled catalog; an icon is then downloaded, checked and cached, and
 * one whose bytes do not match the signed hash is refused. From the icon page (14) the batch
 * matches an installed app to an online set by the feed's rules, downloads its icon and applies it.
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

    static final String IMAGE_PATH = "images/tv-remote/v1/icons/rect-icon.png";
    static final String THUMBNAIL_PATH = "images/tv-remote/v1/thumbnails/rect-icon.png";

    /** The signed feed: one online set "tv-remote" with a rectangle icon, matched to packages. */
    void serveFeed(byte[] image, byte[] thumbnail, String... packages) throws Exception {
        JSONObject set = new JSONObject().put("id", "tv-remote").put("name", "遥控器").put("nameEn", "Remote")
                .put("style", "flat").put("source", "test artwork")
                .put("variants", new JSONArray().put(new JSONObject().put("shape", "rectangle").put("form", "icon")
                        .put("image", spec(IMAGE_PATH, image)).put("thumbnail", spec(THUMBNAIL_PATH, thumbnail))));
        JSONObject matches = new JSONObject().put("version", 1).put("revision", 1).put("items", new JSONArray()
                .put(new JSONObject().put("id", "tv-remote").put("autoMatch", true)
                        .put("aliases", new JSONArray()).put("packages", new JSONArray(packages))));
        JSONObject payload = new JSONObject().put("version", 2).put("revision", 2)
                .put("styles", new JSONArray().put(new JSONObject().put("id", "flat").put("name", "扁平化").put("nameEn", "Flat")))
                .put("items", new JSONArray().put(set)).put("matches", matches);
        feeds.serve(BASE + "latest.signed.json", LocalFeeds.envelope("icon-library", "quiettv-icons-1", payload, false));
        feeds.serve(BASE + IMAGE_PATH, image);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A TV app with a launcher entry, as the package manager lists it. */
    void installApp(String pkg, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.exported = true;
        activity.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        activity.applicationInfo = info.applicationInfo;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    @Test
    public void onlineIconsAreRefreshedDownloadedAndChecked() throws Exception {
        byte[] image = png(720, 405);
        byte[] thumbnail = png(320, 180);
        serveFeed(image, thumbnail);
        // The mirror's copy of the thumbnail differs from the signed one in one byte.
        byte[] altered = thumbnail.clone();
        altered[altered.length / 2] ^= 1;
        feeds.serve(BASE + THUMBNAIL_PATH, altered);

        IconLibrary library = IconLibrary.getInstance(context);
        String[] reply = new String[2];
        library.refresh(true, (error, changed) -> {
            reply[0] = error;
            reply[1] = String.valueOf(changed);
        });
        await(() -> reply[0] != null);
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

    @Test
    public void matchedOnlineIconIsDownloadedAndAppliedInBatch() throws Exception {
        byte[] image = png(720, 405);
        serveFeed(image, png(320, 180), "com.example.remote");
        installApp("com.example.remote", "Remote Control");
        CoverStore.instance = null;
        // Page 14 refreshes the library when it opens; the batch matches the app by package.
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(context, AppManagementActivity.class).putExtra("management-page", 14)).setup().get();
        BatchModePanel page = (BatchModePanel) activity.activePanel;
        await(() -> page.library != null && page.library.icons.size() == 2 && page.batchButton.isEnabled());
        page.batchButton.performClick();
        await(() -> page.batchTask.catalog != null);
        assertEquals("tv-remote", page.batchTask.manualPicks.get("com.example.remote"));

        page.batchTask.custom.root.findViewWithTag("batch-apply").performClick();
        CoverStore covers = CoverStore.getInstance(context);
        await(() -> covers.hasCover("com.example.remote"));
        assertEquals("tv-remote", covers.getCoverRecord("com.example.remote").optString("theme"));
        assertEquals(Integer.valueOf(1), feeds.hits.get(BASE + IMAGE_PATH));
    }
}
