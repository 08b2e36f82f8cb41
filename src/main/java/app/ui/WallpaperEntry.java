/*
 * Holds one wallpaper record, converts it to and from JSON and gives it a display date. fromJson
 * returns null for an unknown source, a key not matching WallpaperCatalog's sha256 pattern, a slot
 * other than 0 or 1, or a non-positive width or height; movie-daily records also need a parsable
 * movie whose image hash equals the key. toJson writes the same keys fromJson reads, with movie as
 * JSON null when absent.
 */
package app.ui;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperEntry {
    public String source = "bing-cn";
    public String key = "";
    public String url = "";
    public String title = "";
    public String copyright = "";
    public String link = "";
    public String upstream = "";
    public String day = "";
    public int slot;
    public int width;
    public int height;
    public long checkedTime;
    public CinemaFeed movie;

    public static WallpaperEntry fromJson(JSONObject value) {
        // Source is checked before anything is built, so an unknown source never produces a
        // partial entry.
        if (value == null || !WallpaperCatalog.isKnownSource(value.optString("source"))) return null;
        WallpaperEntry entry = new WallpaperEntry();
        entry.source = value.optString("source");
        entry.key = value.optString("key");
        entry.url = value.optString("url");
        entry.title = value.optString("title");
        entry.copyright = value.optString("copyright");
        entry.link = value.optString("link");
        entry.upstream = value.optString("upstream");
        entry.day = value.optString("day");
        // Missing numbers read as 0, so a record without width or height fails the final check.
        entry.checkedTime = value.optLong("checked");
        entry.slot = value.optInt("slot");
        entry.width = value.optInt("width");
        entry.height = value.optInt("height");
        if ("movie-daily".equals(entry.source)) {
            try {
                entry.movie = CinemaFeed.parse(value.getJSONObject("movie"));
                // A movie whose imageSha256 differs from the key invalidates the whole record, as
                // does a parse or JSON error.
                if (!entry.key.equals(entry.movie.imageSha256)) return null;
            } catch (IOException | JSONException ignored) {
                return null;
            }
        }
        return WallpaperCatalog.sha256Pattern.matcher(entry.key).matches()
                && (entry.slot == 0 || entry.slot == 1)
                && entry.width > 0 && entry.height > 0 ? entry : null;
    }

    public String getDisplayDate() {
        if ("movie-daily".equals(source) && movie != null) return movie.contentDate;
        // Apart from movie-daily, only bing-cn entries whose upstream matches dateStampPattern get
        // a date; everything else returns an empty string.
        if (!"bing-cn".equals(source)
                || !WallpaperCatalog.dateStampPattern.matcher(upstream).matches()) return "";
        SimpleDateFormat input = new SimpleDateFormat(
                upstream.length() == 12 ? "yyyyMMddHHmm" : "yyyyMMdd", Locale.US);
        // Strict parsing rejects impossible values such as month 13 instead of rolling them over.
        input.setLenient(false);
        if (upstream.length() == 12) {
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            // The output format uses the default time zone, so a UTC stamp close to midnight can
            // display as the neighboring day.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(input.parse(upstream));
        } catch (ParseException ignored) {
            return "";
        }
    }

    public JSONObject toJson() throws JSONException {
        // The key "checked" holds checkedTime, matching what fromJson reads back with optLong.
        return new JSONObject().put("source", source).put("key", key).put("url", url)
                .put("title", title).put("copyright", copyright).put("link", link)
                .put("upstream", upstream).put("day", day).put("slot", slot).put("width", width)
                .put("height", height).put("checked", checkedTime)
                .put("movie", movie == null ? JSONObject.NULL : movie.toJson());
    }
}
