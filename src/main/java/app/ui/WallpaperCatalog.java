/*
 * Holds the wallpaper selection state: the current entry, rotation and weather flags, rotation
 * intervals, cached daily images and the user's custom entries. fromJson reads version 1 or 2
 * data, toJson always writes version 2, and loading, copying and removal end with normalize, which
 * repairs any id that no longer names an entry. The mutators (selectWallpaper, startRotation,
 * advanceRotation, removeEntry) share the fallback fields staticBeforeVideo, rotationBeforeVideo,
 * lastVideo, dailyLastLocal and lastFixed. Every lookup rebuilds the entry list through
 * allEntries, so custom entries take effect as soon as customEntries changes.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperCatalog {
    /**
     * Custom ids must match in full: "user-" followed by 36 lowercase hex digits or hyphens;
     * fromJson skips any custom entry whose id does not.
     */
    public static final Pattern userIdPattern = Pattern.compile(
        "user-[a-f0-9-]{36}");
    /**
     * Exactly 64 lowercase hex digits.
     */
    public static final Pattern sha256Pattern = Pattern.compile(
        "[a-f0-9]{64}");
    /**
     * Eight digits, optionally followed by four more, so 8 or 12 digits in all.
     */
    public static final Pattern dateStampPattern = Pattern.compile(
        "[0-9]{8}([0-9]{4})?");

    public String current = "default";
    public boolean rotating;
    public boolean sound;
    public boolean weather;
    public boolean weatherDayNight = true;
    /**
     * Mirrors imageRotationMinutes or videoRotationMinutes, depending on whether the current entry
     * is a video; normalize and selectWallpaper keep it in step.
     */
    public int rotationMinutes = 5;
    public int imageRotationMinutes = 5;
    public int videoRotationMinutes = 5;
    /**
     * Id of the most recently chosen video, or "" when no video entry exists.
     */
    public String lastVideo = "";
    /**
     * Snapshot of the non-video selection and its rotation flag, taken when switching from a
     * non-video entry to a video, and restored when the current video goes missing or is removed.
     */
    public String staticBeforeVideo = "default";
    public boolean rotationBeforeVideo;
    public String dailySource = "bing-cn";
    /**
     * The entry that was current before switching to "daily"; "default" means none recorded.
     */
    public String dailyLastLocal = "default";
    public String lastFixed = "default";
    /**
     * Keyed by source name; insertion order is kept, so toJson writes the images in the order
     * fromJson read them.
     */
    public final LinkedHashMap<String, WallpaperEntry> dailyImages = new LinkedHashMap<>();
    public final ArrayList<ThemeInfo> customEntries = new ArrayList<>();

    /**
     * "bt-landscape" is accepted by isKnownSource but is not a daily source.
     */
    public static boolean isDailySource(String source) {
        return "bing-cn".equals(source)
                || "spotlight-cn".equals(source)
                || "movie-daily".equals(source);
    }

    public static boolean isKnownSource(String source) {
        return isDailySource(source) || "bt-landscape".equals(source);
    }

    public static WallpaperCatalog fromJson(JSONObject json) throws JSONException {
        // getInt throws JSONException if "version" is absent or not an integer, so such data is
        // rejected just like an unknown version.
        if (json.getInt("version") != 1 && json.getInt("version") != 2) {
            throw new JSONException("Unsupported wallpaper catalog");
        }
        WallpaperCatalog state = new WallpaperCatalog();
        state.current = json.optString("current", "default");
        state.rotating = json.optBoolean("rotating", false);
        state.sound = json.optBoolean("sound", false);
        state.weather = json.optBoolean("weather", false);
        state.weatherDayNight = json.optBoolean("weatherDayNight", true);
        state.lastVideo = json.optString("lastVideo", "");
        state.staticBeforeVideo = json.optString(
                "staticBeforeVideo", "default");
        state.rotationBeforeVideo = json.optBoolean(
                "rotationBeforeVideo", false);
        state.rotationMinutes = json.optInt("rotationMinutes", 5);
        // Both intervals fall back to rotationMinutes, so data that carries only that field gives
        // the same interval to images and videos.
        state.imageRotationMinutes = json.optInt(
                "imageRotationMinutes", state.rotationMinutes);
        state.videoRotationMinutes = json.optInt(
                "videoRotationMinutes", state.rotationMinutes);
        JSONArray custom = json.optJSONArray("custom");
        if (custom != null) {
            // Required fields (id, name, width, height, bytes) use get*, so one malformed custom
            // entry makes the whole load throw; the remaining fields fall back to defaults.
            for (int i = 0; i < custom.length(); i++) {
                JSONObject entry = custom.getJSONObject(i);
                String id = entry.getString("id");
                // The first entry with a given id wins; later duplicates and ids of the wrong
                // shape are dropped.
                if (!userIdPattern.matcher(id).matches() ||
                        state.findEntry(id) != null) {
                    continue;
                }
                String type = entry.optString("kind", "image");
                // Entries whose kind is neither "image" nor "video" are skipped without error.
                if ("image".equals(type) || "video".equals(type)) {
                    ThemeInfo wallpaper = new ThemeInfo(id,
                            entry.getString("name"),
                            entry.getInt("width"),
                            entry.getInt("height"),
                            entry.getLong("bytes"),
                            type, entry.optString("mime"),
                            entry.optLong("durationMs"),
                            (float) entry.optDouble("fps", 0.0),
                            entry.optInt("rotation"),
                            (float) entry.optDouble("pixelRatio", 1));
                    String hardwareId = entry.optString(
                            "diagnosticFingerprint");
                    String boardId = entry.optString("diagnosticTransfer");
                    // These two values are kept only when they have the expected shape; otherwise
                    // the fields keep whatever the ThemeInfo constructor set.
                    if (hardwareId.matches("media-[a-f0-9]{20}")) {
                        wallpaper.deviceName = hardwareId;
                    }
                    if (boardId.matches("[a-f0-9-]{36}")) {
                        wallpaper.deviceModel = boardId;
                    }
                    state.customEntries.add(wallpaper);
                }
            }
        }
        JSONObject daily = json.optJSONObject("daily");
        if (daily != null) {
            String source = daily.optString("source", "bing-cn");
            // An unknown source leaves dailySource at "bing-cn".
            if (isKnownSource(source)) {
                state.dailySource = source;
            }
            state.dailyLastLocal = daily.optString("lastLocal", "default");
            JSONObject images = daily.optJSONObject("images");
            if (images != null) {
                // Only these four keys are read, and an image is kept only when its own source
                // field equals the key it was stored under.
                for (String key : new String[]{
                    "bing-cn", "spotlight-cn", "movie-daily",
                    "bt-landscape"
                }) {
                    WallpaperEntry image = WallpaperEntry.fromJson(
                            images.optJSONObject(key));
                    if (image != null && key.equals(image.source)) {
                        state.dailyImages.put(key, image);
                    }
                }
            }
        }
        // When "lastFixed" is absent, it comes from dailyLastLocal if rotation, weather or "daily"
        // was active, otherwise from current; for example a non-rotating catalog with current
        // "user-…" gets that same id.
        state.lastFixed = json.optString("lastFixed", state.rotating ||
                state.weather || "daily".equals(state.current)
                ? state.dailyLastLocal : state.current);
        // Fixes any ids left dangling by dropped custom entries before the catalog is returned.
        state.normalize();
        return state;
    }

    /**
     * Any source other than the two named, including "bing-cn" and "bt-landscape", gets the Bing
     * title.
     */
    public static String sourceTitle(String source, boolean zh) {
        if ("movie-daily".equals(source)) {
            return zh ? "每日电影" : "Daily movie";
        }
        if ("spotlight-cn".equals(source)) {
            return zh ? "微软壁纸" : "Microsoft wallpapers";
        }
        return zh ? "必应" : "Bing";
    }

    public final boolean isSoundOnly() {
        return sound && !rotating && !weather;
    }

    /**
     * Custom ThemeInfo objects are shared with the original through addAll, while each daily entry
     * is rebuilt field by field and its movie is passed to the CinemaFeed constructor. Because the
     * copy is then normalized, it can differ from an original that was never normalized.
     */
    public final WallpaperCatalog copy() {
        WallpaperCatalog copy = new WallpaperCatalog();
        copy.current = current;
        copy.rotating = rotating;
        copy.sound = sound;
        copy.weather = weather;
        copy.weatherDayNight = weatherDayNight;
        copy.rotationMinutes = rotationMinutes;
        copy.imageRotationMinutes = imageRotationMinutes;
        copy.videoRotationMinutes = videoRotationMinutes;
        copy.lastVideo = lastVideo;
        copy.staticBeforeVideo = staticBeforeVideo;
        copy.lastFixed = lastFixed;
        copy.rotationBeforeVideo = rotationBeforeVideo;
        copy.dailySource = dailySource;
        copy.dailyLastLocal = dailyLastLocal;
        copy.customEntries.addAll(customEntries);
        for (Map.Entry<String, WallpaperEntry> entry :
                dailyImages.entrySet()) {
            WallpaperEntry source = entry.getValue();
            WallpaperEntry daily = new WallpaperEntry();
            daily.source = source.source;
            daily.key = source.key;
            daily.url = source.url;
            daily.title = source.title;
            daily.copyright = source.copyright;
            daily.link = source.link;
            daily.upstream = source.upstream;
            daily.day = source.day;
            daily.slot = source.slot;
            daily.width = source.width;
            daily.height = source.height;
            daily.checkedTime = source.checkedTime;
            daily.movie = source.movie == null ? null :
                    new CinemaFeed(source.movie);
            copy.dailyImages.put(entry.getKey(), daily);
        }
        copy.normalize();
        return copy;
    }

    /**
     * Maps the "default" placeholder to the built-in "yosemite-valley".
     */
    public final String getDailyLocalOrDefault() {
        return "default".equals(dailyLastLocal) ? "yosemite-valley"
                : dailyLastLocal;
    }

    public final boolean isVideoCurrent() {
        ThemeInfo wallpaper = findEntry(current);
        return wallpaper != null && wallpaper.isVideo();
    }

    /**
     * Built a fresh list on each call, with the three built-ins first so findEntry matches them
     * before any custom entry; only "yosemite-valley" has fixed dimensions.
     */
    public final ArrayList<ThemeInfo> allEntries() {
        ArrayList<ThemeInfo> entries = new ArrayList<>();
        entries.add(new ThemeInfo("default", "", 0, 0, 0));
        entries.add(new ThemeInfo("yosemite-valley", "", 1280, 720, 187415));
        entries.add(new ThemeInfo("daily", "", 0, 0, 0));
        entries.addAll(customEntries);
        return entries;
    }

    /**
     * Linear scan over allEntries; returns null for an unknown id, including a null id, since
     * equals(null) is false.
     */
    public final ThemeInfo findEntry(String id) {
        for (ThemeInfo wallpaper : allEntries()) {
            if (wallpaper.themeId.equals(id)) {
                return wallpaper;
            }
        }
        return null;
    }

    /**
     * Writes version 2 as the stored state stands, without calling normalize; the custom entry
     * fields are written under the same keys fromJson reads them from.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject()
                .put("version", 2)
                .put("current", current)
                .put("rotating", rotating)
                .put("sound", sound)
                .put("weather", weather)
                .put("weatherDayNight", weatherDayNight)
                .put("lastVideo", lastVideo)
                .put("staticBeforeVideo", staticBeforeVideo)
                .put("rotationBeforeVideo", rotationBeforeVideo)
                .put("lastFixed", lastFixed)
                .put("rotationMinutes", rotationMinutes)
                .put("imageRotationMinutes", imageRotationMinutes)
                .put("videoRotationMinutes", videoRotationMinutes);
        JSONArray custom = new JSONArray();
        for (ThemeInfo wallpaper : customEntries) {
            custom.put(new JSONObject()
                    .put("id", wallpaper.themeId)
                    .put("name", wallpaper.fallbackName)
                    .put("width", wallpaper.width)
                    .put("height", wallpaper.height)
                    .put("bytes", wallpaper.timestamp)
                    .put("kind", wallpaper.type)
                    .put("mime", wallpaper.extra)
                    .put("durationMs", wallpaper.length)
                    .put("fps", wallpaper.scale)
                    .put("rotation", wallpaper.count)
                    .put("pixelRatio", wallpaper.ratio)
                    .put("diagnosticFingerprint", wallpaper.deviceName)
                    .put("diagnosticTransfer", wallpaper.deviceModel));
        }
        JSONObject dailyImages = new JSONObject();
        for (WallpaperEntry daily : this.dailyImages.values()) {
            // Keyed by each image's own source rather than by its map key; for loaded data the two
            // are equal because of the check in fromJson.
            dailyImages.put(daily.source, daily.toJson());
        }
        return root.put("custom", custom).put("daily", new JSONObject()
                .put("source", dailySource)
                .put("lastLocal", dailyLastLocal)
                .put("images", dailyImages));
    }

    /**
     * Chooses the pool matching the kind of the current entry; with rotation off or fewer than two
     * entries, it only runs normalize.
     */
    public final void advanceRotation() {
        List entries = isVideoCurrent() ? videoEntries()
                : staticEntries();
        if (!rotating || entries.size() < 2) {
            normalize();
            return;
        }
        // If current is not in the pool, index stays 0 and rotation moves to the second entry.
        // With pool A, B, C and current C, index is 2 and (2 + 1) % 3 = 0 selects A.
        int index = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (((ThemeInfo) entries.get(i)).themeId.equals(current)) {
                index = i;
            }
        }
        current = ((ThemeInfo) entries.get(
                (index + 1) % entries.size())).themeId;
        if (isVideoCurrent()) {
            lastVideo = current;
        }
    }

    /**
     * The parameter current hides the field. If it is not among the videos, currentIndex stays -1,
     * so offset 1 starts at index 0. Each video is tried once, and the current one comes last.
     * Example: videos V0, V1, V2, current V1, unavailable {V2}: offset 1 gives V2 (skipped),
     * offset 2 gives V0 (returned). Returns null for an empty list or when every id is excluded.
     */
    public final String nextExcluding(String current, HashSet unavailableIds) {
        ArrayList videos = videoEntries();
        int currentIndex = -1;
        for (int i = 0; i < videos.size(); i++) {
            if (((ThemeInfo) videos.get(i)).themeId.equals(current)) {
                currentIndex = i;
            }
        }
        for (int offset = 1; offset <= videos.size(); offset++) {
            String id = ((ThemeInfo) videos.get(
                    (currentIndex + offset) % videos.size())).themeId;
            if (!unavailableIds.contains(id)) {
                return id;
            }
        }
        return null;
    }

    // Repairs references to missing entries and clamps rotation intervals.
    public final void normalize() {
        // The order matters: first fall back to the pre-video snapshot, and only if that is also
        // missing fall back to "default".
        if (findEntry(current) == null) {
            current = staticBeforeVideo;
            rotating = rotationBeforeVideo;
        }
        if (findEntry(current) == null) {
            current = "default";
        }
        // The return target must be an existing non-video entry, or the snapshot is reset.
        ThemeInfo returnTo = findEntry(staticBeforeVideo);
        if (returnTo == null || returnTo.isVideo()) {
            staticBeforeVideo = "default";
            rotationBeforeVideo = false;
        }
        // A missing or non-video lastVideo becomes the first video entry, or "" when there are
        // none.
        if (findEntry(lastVideo) == null ||
                !findEntry(lastVideo).isVideo()) {
            ArrayList videos = videoEntries();
            lastVideo = videos.isEmpty() ? "" : ((ThemeInfo)
                    videos.get(0)).themeId;
        }
        // Rotation is cleared on "default" or "daily", or when the pool for the current kind has
        // fewer than two entries.
        if ("default".equals(current) ||
                "daily".equals(current) || (isVideoCurrent() ?
                videoEntries() : staticEntries()).size() < 2) {
            rotating = false;
        }
        // Intervals outside 1..1440 minutes (up to one day) are reset to 5.
        if (imageRotationMinutes < 1 || imageRotationMinutes > 1440) {
            imageRotationMinutes = 5;
        }
        if (videoRotationMinutes < 1 || videoRotationMinutes > 1440) {
            videoRotationMinutes = 5;
        }
        rotationMinutes = isVideoCurrent() ? videoRotationMinutes :
                imageRotationMinutes;
        // dailyLastLocal must name an existing entry that is neither "daily" nor a video.
        if ("daily".equals(dailyLastLocal) ||
                findEntry(dailyLastLocal) == null ||
                findEntry(dailyLastLocal).isVideo()) {
            dailyLastLocal = "default";
        }
        if ("daily".equals(lastFixed) ||
                findEntry(lastFixed) == null) {
            lastFixed = "default";
        }
    }

    /**
     * Excludes videos and the "default" and "daily" pseudo-entries, so it can contain
     * "yosemite-valley" along with custom images.
     */
    public final ArrayList<ThemeInfo> staticEntries() {
        ArrayList<ThemeInfo> entries = new ArrayList<>();
        for (ThemeInfo wallpaper : allEntries()) {
            if (!wallpaper.isVideo() && !"default".equals(wallpaper.themeId)
                    && !"daily".equals(wallpaper.themeId)) {
                entries.add(wallpaper);
            }
        }
        return entries;
    }

    /**
     * Unknown ids are ignored, and built-in entries cause an exception.
     */
    public final void removeEntry(String id) {
        ThemeInfo removed = findEntry(id);
        if (removed == null) {
            return;
        }
        if (!removed.isUserTheme()) {
            throw new IllegalArgumentException("Wallpaper entry cannot be removed");
        }
        List entries = removed.isVideo() ? videoEntries()
                : staticEntries();
        // The position in the pool is recorded before removal so the successor takes the same
        // slot. With pool Y, A, B, C, removing B (index 2) leaves Y, A, C and selects C; removing
        // C (index 3) wraps, since 3 % 3 = 0 selects Y.
        int removedIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (((ThemeInfo) entries.get(i)).themeId.equals(id)) {
                removedIndex = i;
            }
        }
        customEntries.remove(removed);
        List remaining = removed.isVideo() ? videoEntries()
                : staticEntries();
        if (current.equals(id)) {
            if (rotating && !remaining.isEmpty()) {
                current = ((ThemeInfo) remaining.get(
                        removedIndex % remaining.size())).themeId;
                if (removed.isVideo()) {
                    lastVideo = current;
                }
            } else if (removed.isVideo()) {
                current = staticBeforeVideo;
                rotating = rotationBeforeVideo;
            } else {
                current = "yosemite-valley";
            }
        }
        // Repairs lastVideo, dailyLastLocal and lastFixed if they pointed at the removed entry.
        normalize();
    }

    /**
     * The entry is rebuilt with the new name and the same other values, and set at the same index,
     * so list order is kept; throws IllegalArgumentException if no custom entry has the id.
     */
    public final void renameEntry(String id, String name) {
        for (int i = 0; i < customEntries.size(); i++) {
            ThemeInfo old = (ThemeInfo) customEntries.get(i);
            if (old.themeId.equals(id)) {
                ThemeInfo renamed = new ThemeInfo(
                        old.themeId,
                        name,
                        old.width,
                        old.height,
                        old.timestamp,
                        old.type,
                        old.extra,
                        old.length,
                        old.scale,
                        old.count,
                        old.ratio);
                renamed.deviceName = old.deviceName;
                renamed.deviceModel = old.deviceModel;
                customEntries.set(i, renamed);
                return;
            }
        }
        throw new IllegalArgumentException("素材已移除，请重新选择");
    }

    /**
     * A minutes value of 0 turns rotation off and changes nothing else; other values must be
     * within 1..1440, and the pool must hold at least two entries.
     */
    public final void startRotation(int minutes, String id, boolean video) {
        if (minutes == 0) {
            rotating = false;
            return;
        }
        if (minutes < 1 || minutes > 1440) {
            throw new IllegalArgumentException(
                    "Unsupported rotation interval");
        }
        List entries = video ? videoEntries() : staticEntries();
        if (entries.size() < 2) {
            throw new IllegalArgumentException(
                    "Rotation needs at least two wallpapers");
        }
        ThemeInfo requested = findEntry(id);
        // The requested id is used only if it exists, matches the requested kind and is not a
        // pseudo-entry; otherwise rotation starts at the first entry in the pool.
        String first = requested == null ||
                requested.isVideo() != video || "default".equals(id) ||
                "daily".equals(id) ? ((ThemeInfo) entries.get(0)).themeId
                : id;
        // selectWallpaper clears rotating and resets rotationMinutes, so the interval and the flag
        // must be set after this call.
        selectWallpaper(first);
        rotationMinutes = minutes;
        if (video) {
            videoRotationMinutes = minutes;
        } else {
            imageRotationMinutes = minutes;
        }
        rotating = true;
    }

    /**
     * Throws for unknown ids. The snapshot is taken only when moving from a non-video entry to a
     * video, so going from one video to another keeps the original static selection.
     */
    public final void selectWallpaper(String id) {
        if (findEntry(id) == null) {
            throw new IllegalArgumentException("Unknown wallpaper");
        }
        if (findEntry(id).isVideo()) {
            if (!isVideoCurrent()) {
                staticBeforeVideo = current;
                rotationBeforeVideo = rotating;
            }
            lastVideo = id;
        }
        // When switching to "daily", the local wallpaper is recorded; if a video is current, the
        // snapshot is used instead. For example, if video V is current with staticBeforeVideo A,
        // dailyLastLocal becomes A.
        if ("daily".equals(id) && !"daily".equals(current)) {
            String local = isVideoCurrent() ? staticBeforeVideo : current;
            if (!"daily".equals(local)) {
                dailyLastLocal = local;
            }
        }
        current = id;
        // Any manual selection stops rotation and weather mode.
        rotating = false;
        weather = false;
        rotationMinutes = isVideoCurrent() ? videoRotationMinutes :
                imageRotationMinutes;
    }

    /**
     * Like selectWallpaper, but also records the id as lastFixed, unless the id is "daily".
     */
    public final void selectAndFix(String id) {
        selectWallpaper(id);
        if (!"daily".equals(id)) {
            lastFixed = id;
        }
    }

    /**
     * Keeps allEntries order, so normalize's fallback to the first video is deterministic.
     */
    public final ArrayList<ThemeInfo> videoEntries() {
        ArrayList<ThemeInfo> entries = new ArrayList<>();
        for (ThemeInfo wallpaper : allEntries()) {
            if (wallpaper.isVideo()) {
                entries.add(wallpaper);
            }
        }
        return entries;
    }
}
