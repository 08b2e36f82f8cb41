package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testing.LocalFeeds;

/**
 * Page 7, daily wallpaper from the signed movie feed on the local mirror: picking "Daily movie"
 * fetches the feed and its image, checks both and applies them, and the prefetch caches the next
 * day's; a refresh that gets a feed with a wrong signature is refused and keeps the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyWallpaperTest {
    static final String BASE = "https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/";

    static JSONObject feed(long revision, String day, byte[] image) throws Exception {
        String sha = LocalFeeds.sha256(image);
        return new JSONObject()
                .put("schema_version", 1).put("revision", revision).put("content_date", day)
                .put("timezone", "Asia/Shanghai").put("published_at", day + "T06:00:00+08:00")
                .put("movie", new JSONObject().put("provider", "tmdb").put("id", 42).put("title", "山河故人")
                        .put("year", 2015).put("overview", "一部关于时间与故乡的电影。").put("summary", "时间与故乡")
                        .put("text_locale", "zh-CN").put("source_url", "https://www.themoviedb.org/movie/42")
                        .put("rating", new JSONObject().put("provider", "TMDB").put("value", 7.5).put("vote_count", 120)))
                .put("image", new JSONObject().put("path", "images/42/" + sha + ".jpg").put("width", 1920)
                        .put("height", 1080).put("bytes", image.length).put("sha256", sha));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void movieFeedIsFetchedCheckedAndAWrongSignatureRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1920, 1080, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        String today = DailyWallpaperController.today("movie-daily");
        String tomorrow = CatalogStore.shiftDate(today, 1);
        try (LocalFeeds feeds = new LocalFeeds()) {
            feeds.serve(BASE + "latest.signed.json", LocalFeeds.envelope("cinema", "quiettv-cinema-1", feed(3, today, image), false));
            feeds.serve(BASE + "calendar/" + tomorrow + ".signed.json",
                    LocalFeeds.envelope("cinema", "quiettv-cinema-1", feed(4, tomorrow, image), false));
            feeds.serve(BASE + "images/42/" + LocalFeeds.sha256(image) + ".jpg", image);

            WallpaperStore.instance = null;
            Intent intent = new Intent(context, DesktopSettingsActivity.class).putExtra("management-page", 7);
            AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class, intent)
                    .setup().visible().get();
            WallpaperSettings page = ((DesktopSettings) activity.activePanel).wallpaperSettings;
            WallpaperStore store = page.store;
            // Opening the page starts the default source's load; the choice waits for it.
            await(() -> store.getPendingSource().isEmpty());
            page.dailySourceSelector.findViewWithTag("appearance-wall-daily-source").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            page.dailySourceSelector.findViewWithTag("appearance-wall-daily-source-movie-daily").performClick();
            await(() -> !page.saving && store.isMoviePrefetched(today));

            WallpaperEntry applied = store.copyCatalog().dailyImages.get("movie-daily");
            assertEquals(LocalFeeds.sha256(image), applied.key);
            assertEquals(3, applied.movie.revision);
            assertEquals(1920, applied.width);
            // The prefetch left tomorrow's signed entry and image in the movie cache, where the
            // load of that day finds them.
            assertEquals(4, ((CinemaFeed) store.getMovieCache(null).findValidEntry(tomorrow).primary).revision);

            feeds.serve(BASE + "latest.signed.json", LocalFeeds.envelope("cinema", "quiettv-cinema-1", feed(5, today, image), true));
            page.detailsRow.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            page.refreshButton.performClick();
            await(() -> store.getPendingSource().isEmpty() && !page.loader.loading);
            assertTrue(page.detailTitle.getText().toString(), !page.loader.succeeded);
            assertEquals(3, store.copyCatalog().dailyImages.get("movie-daily").movie.revision);
        }
    }
}
