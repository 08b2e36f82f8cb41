/*
 * Validates and builds desktop configuration backups described by a JSON manifest. The constructor
 * copies the parsed manifest and checks its header fields. It then runs checkDesktop over the
 * config and checkAssets over the asset list, and compares the declared SHA-256 with the canonical
 * JSON of the manifest without its checksum key; any failed check raises IOException and no
 * instance is made. create and withAssetsFlag build a manifest, stamp the checksum the same way
 * and pass it back through the constructor, so every instance has passed the same validation.
 */
package app.ui;



import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.core.StatusCodes;

public final class DesktopBackup {
    /**
     * Required value of the manifest's format field; the constructor accepts formatVersion 1 to 6
     * alongside it, and create always writes 6.
     */
    static final String FORMAT = "quiet-tv-desktop";
    /**
     * create writes these as software and build; the constructor only requires that a read
     * software string matches VERSION and that build is positive, not that either equals these
     * values.
     */
    static final String APP_VERSION = "2.0.6";
    static final int APP_BUILD = 10103;
    /**
     * Thirty-six lowercase hex digits or hyphens, the length and alphabet of the UUID.toString
     * text that create uses; hyphen positions are not checked.
     */
    public static final Pattern BACKUP_ID = Pattern.compile("[a-f0-9-]{36}");
    public static final Pattern VERSION = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+(?:\\.1)?");
    /**
     * Lowercase hex of a SHA-256 digest as toHex writes it: 32 bytes give 64 characters.
     */
    public static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    /**
     * A custom wallpaper image, video or video poster, such as wallpapers/user-<36 chars>.mp4 or
     * the same stem ending in -poster.jpg.
     */
    public static final Pattern WALLPAPER = Pattern.compile("wallpapers/user-[a-f0-9-]{36}(?:\\.jpg|\\.mp4|-poster\\.jpg)");
    public static final Pattern AVATAR = Pattern.compile("greeting-avatars/avatar-[a-f0-9-]{36}\\.png");
    public static final Pattern COVER = Pattern.compile("app-covers/cover-[a-f0-9-]{36}\\.png");
    public static final Pattern DESKTOP_ASSET = Pattern.compile("desktop-backups/assets/[a-f0-9]{64}");
    /**
     * Accepted by checkStringList for entries when coverId is set: quiet: followed by 1 to 48
     * lowercase letters or hyphens.
     */
    public static final Pattern QUIET_APP_ID = Pattern.compile("quiet:[a-z-]{1,48}");
    /**
     * Keys under the desktop section whose values must be booleans when present.
     */
    public static final Set<String> DESKTOP_KEYS = toKeySet("show-time show-date show-seconds show-lunar-date show-movie-info greeting-enabled greeting-avatar-enabled key-sounds show-app-title show-home-apps hide-home-apps-on-second-screen show-watch-tv show-dock-background show-all-apps-names dock-magnify dock-glass global-glass show-buttons show-input show-network show-settings");
    /**
     * String keys under the desktop section, each at most 4096 characters; checkDesktop limits
     * several of them further to fixed choices.
     */
    public static final Set<String> HOME_KEYS = toKeySet("home-layout greeting-text greeting-avatar-file icon-size icon-shape home-blur-mode home-buttons app-title-position key-sound-theme clock-style quick-control-visibility");
    /**
     * Integer keys under the desktop section; checkDesktop derives each key's bounds from its
     * suffix or its exact name.
     */
    public static final Set<String> INT_KEYS = toKeySet("icon-radius dock-radius dock-scale dock-limit dock-magnification home-wallpaper-blur second-wallpaper-blur home-wallpaper-brightness second-wallpaper-brightness home-wallpaper-fade second-wallpaper-fade");
    public static final Set<String> DESKTOP_FIELDS;
    public static final Set<String> WEATHER_KEYS;
    public static final Set<String> DOCK_KEYS;
    public static final Set<String> ORDER_KEYS;

    static {
        // Union of the three groups in declaration order; checkKnownKeys uses it to reject any
        // other key in the desktop section.
        Set<String> fields = new LinkedHashSet<>();
        for (Set<String> keys : Arrays.asList(DESKTOP_KEYS, HOME_KEYS, INT_KEYS)) fields.addAll(keys);
        DESKTOP_FIELDS = Collections.unmodifiableSet(fields);
        WEATHER_KEYS = toKeySet("enabled adcode city place provider meteo-fallback");
        DOCK_KEYS = toKeySet("packages hidden-apps app-names");
        ORDER_KEYS = toKeySet("packages");
    }

    /**
     * config and assets are the same objects found inside manifest, not copies, so changing one
     * changes the other.
     */
    public final String backupId, kind, checksum;
    public final long createdAt;
    public final JSONObject manifest, config;
    public final JSONArray assets;

    public DesktopBackup(JSONObject parsed) throws IOException {
        try {
            // The round trip through text makes an independent object, so later changes to parsed
            // do not reach the stored manifest.
            manifest = new JSONObject(parsed.toString());
            checkKnownKeys(manifest, toKeySet("format formatVersion id kind created software build config assets includesAssets checksum"));
            // includesAssets may be absent, but when present it must be a real boolean.
            if (manifest.has("includesAssets"))
                require("备份素材包含方式无效", manifest.get("includesAssets") instanceof Boolean);
            // getString and getInt throw JSONException when format or formatVersion is missing,
            // and the catch below turns that into IOException.
            require("不支持的桌面备份格式", FORMAT.equals(manifest.getString("format"))
                    && manifest.getInt("formatVersion") >= 1 && manifest.getInt("formatVersion") <= 6);
            backupId = manifest.getString("id");
            kind = manifest.getString("kind");
            createdAt = manifest.getLong("created");
            // kind must be one of the five listed labels and created must be positive; create
            // stamps created from System.currentTimeMillis.
            require("备份信息无效", BACKUP_ID.matcher(backupId).matches()
                    && Arrays.asList("manual", "auto", "before", "upgrade", "imported").contains(kind)
                    && createdAt > 0);
            require("备份软件版本无效", VERSION.matcher(manifest.getString("software")).matches()
                    && manifest.getInt("build") > 0);
            config = manifest.getJSONObject("config");
            // The config is checked before the checksum, so a malformed config reports its own
            // message even when the checksum is also wrong.
            checkDesktop(config, manifest.getInt("formatVersion"));
            assets = manifest.getJSONArray("assets");
            checkAssets(config, assets);
            // The declared checksum is compared with the canonical JSON of a copy without the
            // checksum key, the form that create and withAssetsFlag hash before they add the key.
            String declared = manifest.getString("checksum");
            JSONObject copy = new JSONObject(manifest.toString());
            copy.remove("checksum");
            boolean checksumReady = SHA256.matcher(declared).matches()
                    && declared.equals(sha256Hex(canonicalJson(copy).getBytes(TextEncoding.CHARSET)));
            require("备份校验失败，文件可能已损坏", checksumReady);
            // This stored checksum covers only config and assets, so backups with equal content
            // but a different id, kind or created time share it.
            checksum = sha256Hex(canonicalJson(new JSONObject()
                    .put("config", config).put("assets", assets)).getBytes(TextEncoding.CHARSET));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("备份内容无效，当前桌面未改变", e);
        }
    }

    public static DesktopBackup create(String kind, JSONObject config, JSONArray assets) throws IOException {
        try {
            // config and assets are copied through their text form, and includesAssets starts
            // false until withAssetsFlag changes it.
            JSONObject manifest = new JSONObject()
                    .put("format", FORMAT)
                    .put("formatVersion", 6)
                    .put("id", UUID.randomUUID().toString())
                    .put("kind", kind)
                    .put("created", System.currentTimeMillis())
                    .put("software", APP_VERSION)
                    .put("build", APP_BUILD)
                    .put("config", new JSONObject(config.toString()))
                    .put("assets", new JSONArray(assets.toString()))
                    .put("includesAssets", false);
            // The hash is taken while the manifest has no checksum key, which the constructor
            // reproduces by removing that key; because the constructor then validates everything,
            // invalid config or assets make create throw.
            manifest.put("checksum", sha256Hex(canonicalJson(manifest).getBytes(TextEncoding.CHARSET)));
            return new DesktopBackup(manifest);
        } catch (JSONException e) {
            throw new IOException("备份无法编码", e);
        }
    }

    public static String sha256Hex(byte[] data) {
        // Each call gets a fresh digest, so concurrent calls share no state; the result is 64
        // lowercase hex characters.
        return toHex(sha256Digest().digest(data));
    }

    public static void checkDesktop(JSONObject desktop, int formatVersion) throws IOException, JSONException {
        // All eight listed sections are required, because each is read below with getJSONObject or
        // getJSONArray, which throw when the key is missing; any extra section fails here first.
        checkKnownKeys(desktop, toKeySet("desktop weather dock order wallpaper screensaver shortcuts covers"));
        JSONObject values = desktop.getJSONObject("desktop");
        checkKnownKeys(values, DESKTOP_FIELDS);
        // Values are type-checked only when present; a missing key passes.
        for (String key : DESKTOP_KEYS) checkBoolOption(values, key);
        for (String key : HOME_KEYS) checkMaxLength(4096, key, values);
        checkEnumOption(values, "home-layout", "classic", "gallery");
        checkEnumOption(values, "icon-size", "small", "medium", "large");
        checkEnumOption(values, "icon-shape", "rectangle", "square", "circle");
        checkEnumOption(values, "home-blur-mode", "uniform", "progressive");
        checkEnumOption(values, "app-title-position", "hidden", "below", "top-left");
        checkEnumOption(values, "clock-style", QuizSettingsStore.clockStyles);
        checkEnumOption(values, "quick-control-visibility", QuizSettingsStore.quickControlModes);
        checkEnumOption(values, "key-sound-theme", StatusCodes.listMaterialKeys());
        for (String key : INT_KEYS) {
            // Bounds by key: brightness 20 to 100, fade 0 to 1200, radius 0 to 50, dock-scale 70
            // to 130, dock-magnification 100 to 160, dock-limit 0 to 12, blur 0 to 100. For
            // example, home-wallpaper-fade takes min 0 from the final branch and max 1200 from its
            // suffix.
            int min = key.endsWith("brightness") ? 20 : key.equals("dock-scale") ? 70 : key.equals("dock-magnification") ? 100 : 0;
            int max = key.endsWith("fade") ? 1200 : key.endsWith("radius") ? 50
                    : key.equals("dock-scale") ? 130 : key.equals("dock-magnification") ? 160
                    : key.equals("dock-limit") ? 12 : 100;
            checkIntRange(values, key, min, max);
            // checkIntRange has already rejected non-integers, so getInt reads a checked whole
            // number here; absent keys skip the step rules.
            if (!values.has(key)) continue;
            int value = values.getInt(key);
            // Fade values must be multiples of 100, so 300 passes and 350 fails. Scale and
            // magnification must be multiples of 5, and dock-limit, though ranged 0 to 12, must be
            // 5, 7, 10 or 12.
            if (key.endsWith("fade")) require("备份淡入时间无效", value % 100 == 0);
            if (key.equals("dock-scale") || key.equals("dock-magnification"))
                require("备份缩放数值无效", value % 5 == 0);
            if (key.equals("dock-limit"))
                require("备份 Dock 上限无效", value == 5 || value == 7 || value == 10 || value == 12);
        }
        // An absent avatar reads as empty and passes, and a present one must satisfy AvatarStore's
        // file-name rule.
        String avatar = values.optString("greeting-avatar-file", "");
        require("备份头像名称无效", avatar.isEmpty() || AvatarStore.isValidFileName(avatar));
        if (values.has("home-buttons"))
            checkStringList(new JSONArray(values.getString("home-buttons")), 3, HomeButtonStore.allButtons, false);

        JSONObject weather = desktop.getJSONObject("weather");
        checkKnownKeys(weather, WEATHER_KEYS);
        checkBoolOption(weather, "enabled");
        checkBoolOption(weather, "meteo-fallback");
        // Character limits are 200 for adcode, 120 for city and 4096 for place.
        checkMaxLength(200, "adcode", weather);
        checkMaxLength(120, "city", weather);
        checkMaxLength(4096, "place", weather);
        checkEnumOption(weather, "provider", "auto", "uapi", "qweather", "openweather", "openmeteo");
        // A non-empty place must also be JSON that WeatherRegions.fromJson accepts; its result is
        // discarded, so only a failure has effect.
        if (weather.has("place") && !weather.getString("place").isEmpty())
            WeatherRegions.fromJson(new JSONObject(weather.getString("place")));

        JSONObject dock = desktop.getJSONObject("dock");
        checkKnownKeys(dock, DOCK_KEYS);
        // packages is array text listing at most 12 unique ids, each accepted by
        // CoverStore.isValidAppId or QUIET_APP_ID.
        if (dock.has("packages")) checkStringList(new JSONArray(dock.getString("packages")), 12, null, true);
        if (dock.has("hidden-apps")) {
            // hidden-apps is object text that maps valid app ids to integers from -1 to 12.
            JSONObject hiddenApps = new JSONObject(dock.getString("hidden-apps"));
            for (Iterator<String> it = hiddenApps.keys(); it.hasNext(); ) {
                String app = it.next();
                require("备份隐藏应用无效", CoverStore.isValidAppId(app));
                checkIntRange(hiddenApps, app, -1, 12);
            }
        }
        if (dock.has("app-names")) {
            // app-names must be stored as a string before AppNameStore.validateBackup examines its
            // content.
            require("备份应用名称类型无效", dock.get("app-names") instanceof String);
            AppNameStore.validateBackup(dock.getString("app-names"));
        }
        JSONObject order = desktop.getJSONObject("order");
        checkKnownKeys(order, ORDER_KEYS);
        // The app order may hold up to 2048 * 1024 = 2,097,152 unique ids under the same id rules
        // as the dock.
        if (order.has("packages")) checkStringList(new JSONArray(order.getString("packages")), 2048 * 1024, null, true);

        JSONArray shortcuts = desktop.getJSONArray("shortcuts");
        // shortcuts is a plain array, not text; because entries must be unique and drawn from
        // ShortcutStore.allKeys, the size limit equals the number of keys.
        checkStringList(shortcuts, ShortcutStore.allKeys.size(), ShortcutStore.allKeys, false);

        JSONObject savedCatalog = desktop.getJSONObject("wallpaper");
        // The catalog is checked by round trip: parsing it and serialising it again must give the
        // same canonical JSON, so any field the model drops or rewrites fails the backup.
        WallpaperCatalog catalog = WallpaperCatalog.fromJson(savedCatalog);
        JSONObject catalogAfterRebuild = catalog.toJson();
        JSONArray savedMedia = savedCatalog.getJSONArray("custom");
        JSONArray rebuiltMedia = catalogAfterRebuild.getJSONArray("custom");
        // Diagnostic keys only take part in the comparison when the backup itself carries them.
        for (int index = 0; index < savedMedia.length() && index < rebuiltMedia.length(); index++) {
            for (String key : new String[] {"diagnosticFingerprint", "diagnosticTransfer"})
                if (!savedMedia.getJSONObject(index).has(key)) rebuiltMedia.getJSONObject(index).remove(key);
        }
        require("备份壁纸清单无效", canonicalJson(catalogAfterRebuild).equals(canonicalJson(savedCatalog)));
        // Daily images are rejected outright, and each custom entry needs a positive width, height
        // and timestamp and a fallback name of at most 256 characters.
        require("备份不接受动态缓存", catalog.dailyImages.isEmpty());
        for (ThemeInfo theme : catalog.customEntries)
            require("备份素材信息无效", theme.width > 0 && theme.height > 0 && theme.timestamp > 0
                    && theme.fallbackName.length() <= 256);

        JSONObject savedScreensaver = desktop.getJSONObject("screensaver");
        // The screensaver block gets the same round-trip test. version is copied from the saved
        // block, and listed keys the saved block lacks are removed from the rebuild, so a block
        // written without them still matches.
        ScreensaverSettings settings = ScreensaverSettings.fromJson(savedScreensaver);
        JSONObject settingsAfterRebuild = settings.toJson();
        if (savedScreensaver.has("version")) settingsAfterRebuild.put("version", savedScreensaver.getInt("version"));
        for (String key : new String[] {"version", "mode", "timePosition", "weatherPosition", "sound",
                "flipShowSeconds", "flipSound"})
            if (!savedScreensaver.has(key)) settingsAfterRebuild.remove(key);
        // Only the first six SETTING_KEYS entries get this treatment; any other key the rebuild
        // adds must also appear in the saved block.
        for (int index = 0; index < 6; index++) {
            String key = ScreensaverClockSettings.SETTING_KEYS[index];
            if (!savedScreensaver.has(key)) settingsAfterRebuild.remove(key);
        }
        // The screensaver's mediaId must also name an entry in the wallpaper catalog.
        require("备份屏保信息无效", catalog.findEntry(settings.mediaId) != null
                && canonicalJson(settingsAfterRebuild).equals(canonicalJson(savedScreensaver)));

        JSONObject covers = desktop.getJSONObject("covers");
        for (Iterator<String> it = covers.keys(); it.hasNext(); ) {
            String app = it.next();
            require("备份封面应用无效", CoverStore.isValidAppId(app));
            // Each cover spec goes through QuietTvUtils.validateCoverSpec with the manifest's
            // formatVersion; collectExpectedAssets later reads its file field.
            QuietTvUtils.validateCoverSpec(covers.getJSONObject(app), formatVersion);
        }
    }

    public static void checkAssets(JSONObject config, JSONArray assets) throws IOException, JSONException {
        // expected holds every path the config references, and the listed assets are checked
        // against it in both directions.
        Set<String> expected = collectExpectedAssets(config);
        Set<String> seenPaths = new HashSet<>();
        WallpaperCatalog catalog = WallpaperCatalog.fromJson(config.getJSONObject("wallpaper"));
        // Starting from an empty string lets the first path pass, and each later path must sort
        // strictly after the previous one, so the list is in ascending String.compareTo order,
        // e.g. app-covers/ entries before wallpapers/ ones.
        String previousPath = "";
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.getJSONObject(index);
            checkKnownKeys(asset, toKeySet("path bytes sha256"));
            String path = asset.getString("path");
            require("备份素材路径无效或重复", isAssetPath(path) && seenPaths.add(path)
                    && path.compareTo(previousPath) > 0);
            // bytes must be positive and sha256 must be 64 lowercase hex characters; the file
            // content itself is not read here.
            boolean ready = asset.getLong("bytes") > 0 && SHA256.matcher(asset.getString("sha256")).matches();
            require("备份素材校验信息无效", ready);
            if (!expected.contains(path)) {
                // An unreferenced asset may only be the poster of a video wallpaper.
                require("备份含未引用素材", path.startsWith("wallpapers/") && path.endsWith("-poster.jpg"));
                // wallpapers/ and -poster.jpg are both 11 characters, so cutting 11 from each end
                // of wallpapers/user-X-poster.jpg leaves user-X, whose catalog entry must be a
                // video.
                ThemeInfo theme = catalog.findEntry(path.substring(11, path.length() - 11));
                require("备份视频预览无效", theme != null && theme.isVideo());
            }
            previousPath = path;
        }
        // Every referenced asset must be listed, so the listed paths are exactly the expected ones
        // plus video posters.
        require("备份缺少素材清单", seenPaths.containsAll(expected));
        // For each custom wallpaper, the listed byte count of its main file must equal that
        // entry's timestamp field.
        for (ThemeInfo theme : catalog.customEntries) {
            String path = "wallpapers/" + theme.themeId + (theme.isVideo() ? ".mp4" : ".jpg");
            for (int index = 0; index < assets.length(); index++) {
                JSONObject entry = assets.getJSONObject(index);
                if (path.equals(entry.getString("path")))
                    require("备份素材大小与清单不一致", theme.timestamp == entry.getLong("bytes"));
            }
        }
    }

    public static LinkedHashSet<String> collectExpectedAssets(JSONObject config) throws JSONException {
        // Ordered set: wallpapers first, then the avatar, then covers; a repeated path is kept
        // only once.
        LinkedHashSet<String> assets = new LinkedHashSet<>();
        WallpaperCatalog catalog = WallpaperCatalog.fromJson(config.getJSONObject("wallpaper"));
        for (ThemeInfo theme : catalog.customEntries)
            assets.add("wallpapers/" + theme.themeId + (theme.isVideo() ? ".mp4" : ".jpg"));
        String avatar = config.getJSONObject("desktop").optString("greeting-avatar-file", "");
        if (!avatar.isEmpty()) assets.add("greeting-avatars/" + avatar);
        JSONObject covers = config.getJSONObject("covers");
        for (Iterator<String> it = covers.keys(); it.hasNext(); )
            assets.add("app-covers/" + covers.getJSONObject(it.next()).getString("file"));
        return assets;
    }

    public static boolean isAssetPath(String path) {
        // A null path returns false rather than throwing.
        return path != null && (WALLPAPER.matcher(path).matches() || AVATAR.matcher(path).matches()
                || COVER.matcher(path).matches());
    }

    // Serialises with sorted object keys so the checksum does not depend on key order.
    public static String canonicalJson(Object value) throws JSONException {
        // Java null and JSONObject.NULL both print as null.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            // Keys are sorted in String order and written without whitespace, so
            // {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                // A length above 1 means a pair has already been written, so commas fall only
                // between pairs and never after the opening brace.
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(key)).append(':').append(canonicalJson(object.get(key)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                // Array order is kept; only object keys are reordered.
                if (index > 0) result.append(',');
                result.append(canonicalJson(array.get(index)));
            }
            return result.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers go through JSONObject.numberToString, and booleans fall to toString, giving true
        // or false.
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        return value.toString();
    }

    public static MessageDigest sha256Digest() {
        try {
            // Every Java platform must support SHA-256, so the checked exception becomes an
            // unchecked IllegalStateException instead of being declared.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] input) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff maps the signed byte to 0 to 255, so a byte of -1 prints ff; each byte
        // gives exactly two lowercase digits, and Locale.ROOT keeps them ASCII.
        for (byte b : input) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    public static DesktopBackup withAssetsFlag(DesktopBackup manifest, boolean includesAssets) throws IOException {
        try {
            // Only includesAssets and the checksum change; id, kind, created and the content
            // checksum stay the same, and the constructor revalidates the result.
            JSONObject copy = new JSONObject(manifest.manifest.toString());
            copy.remove("checksum");
            copy.put("includesAssets", includesAssets);
            copy.put("checksum", sha256Hex(canonicalJson(copy).getBytes(TextEncoding.CHARSET)));
            return new DesktopBackup(copy);
        } catch (JSONException e) {
            throw new IOException("备份素材包含方式无法编码", e);
        }
    }

    public static Set<String> toKeySet(String keys) {
        // Splits on single spaces; the set keeps the listed order and cannot be modified.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(keys.split(" "))));
    }

    public static void checkKnownKeys(JSONObject object, Set<String> keys) throws IOException {
        // Rejects unknown keys only; no key is required to be present.
        for (Iterator<String> it = object.keys(); it.hasNext(); )
            require("备份含不支持的字段", keys.contains(it.next()));
    }

    public static void checkBoolOption(JSONObject object, String key) throws IOException, JSONException {
        // The text "true" fails, because only a Boolean value passes.
        if (object.has(key)) require("备份开关类型无效", object.get(key) instanceof Boolean);
    }

    public static void checkMaxLength(int max, String key, JSONObject object) throws IOException, JSONException {
        if (object.has(key))
            require("备份文字无效", object.get(key) instanceof String && object.getString(key).length() <= max);
    }

    public static void checkIntRange(JSONObject object, String key, int min, int max)
            throws IOException, JSONException {
        if (!object.has(key)) return;
        Object raw = object.get(key);
        // Integer and Long pass, while 5.5 or "5" fail even when in range; both bounds are
        // inclusive.
        require("备份数值类型无效", raw instanceof Integer || raw instanceof Long);
        long value = ((Number) raw).longValue();
        require("备份数值超出范围", value >= min && value <= max);
    }

    public static void checkEnumOption(JSONObject object, String key, String... values)
            throws IOException, JSONException {
        if (object.has(key))
            require("备份选项无效", object.get(key) instanceof String
                    && Arrays.asList(values).contains(object.getString(key)));
    }

    public static void checkStringList(JSONArray values, int max, Collection<String> allowed,
            boolean coverId) throws IOException, JSONException {
        ArrayList<String> items = new ArrayList<>();
        HashSet<String> unique = new HashSet<>();
        // The size limit is checked before any item is read.
        require("备份列表过长", values.length() <= max);
        for (int index = 0; index < values.length(); index++) {
            Object raw = values.get(index);
            require("备份列表类型无效", raw instanceof String);
            String item = (String) raw;
            // Each entry must be unique, belong to allowed when allowed is non-null, and when
            // coverId is true be a valid app id or match QUIET_APP_ID; ["a","a"] fails on the
            // duplicate.
            require("备份列表内容无效", unique.add(item) && (allowed == null || allowed.contains(item))
                    && (!coverId || CoverStore.isValidAppId(item)
                    || QUIET_APP_ID.matcher(item).matches()));
            items.add(item);
        }
    }

    public static void require(String message, boolean condition) throws IOException {
        // Every check fails with an IOException carrying the given message, and inside the
        // constructor it passes through the catch unchanged.
        if (!condition) throw new IOException(message);
    }
}
