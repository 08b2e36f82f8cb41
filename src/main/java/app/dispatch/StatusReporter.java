/*
 * Builds device-information text and status JSON for the app's screens, and keeps a map from
 * queued media items to the timeline each belongs to. Six untyped fields hold different kinds of
 * values depending on the constructor used, and each method casts them to the type it needs. The
 * status methods read platform services, shared preferences and helper singletons through the
 * stored Context. On the timeline side, findMatchingItem and matchesItem pick the item that fits
 * the player's current position. updateSelection rebuilds the item map in owner, and applyItem
 * falls back to the previous map while it does so.
 */
package app.dispatch;

import app.action.PlaybackPosition;
import app.action.PlayerController;

import app.core.StatusCodes;
import app.core.TimeScaler;

import app.io.ShaderProgramTask;

import app.ui.ActionRunnable9;
import app.ui.AdbLink;
import app.ui.AdbSession;
import app.ui.ToggleControl;
import app.ui.BlurUtil;
import app.ui.ChildModeStore;
import app.ui.ComponentChecker;
import app.ui.DeviceInfo;
import app.ui.DeviceUtils;
import app.ui.HomePrefs;
import app.ui.InputPairingManager;
import app.ui.LicensePage;
import app.ui.CatalogStore;
import app.ui.StringPair;
import app.ui.SunPosition;
import app.ui.WallpaperStore;
import app.ui.WeatherClient;
import app.ui.WeatherReport;

import app.load.LoadInfo;

import app.source.CoverCache;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.codec.CodecCallback;
import app.codec.DismissHandler;

import app.model.DownloadManager;
import app.media.MediaFormat2;
import app.model.Timeline;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Display;
import android.view.Surface;

import app.ui.TagKeys;

import java.util.Objects;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor fills the public fields with different kinds of values, and each method casts
 * them. A method run on an instance whose field holds another type fails with a
 * ClassCastException.
 */
public final class StatusReporter {
    public final Object context;
    public Object owner;
    public Object settings;
    public Object summary;
    public Object handler;
    public Object memoryStats;


    /**
     * Starts with an empty item list and an empty map, so updateSelection takes its empty-list
     * branch and applyItem's fallback lookup finds nothing.
     */
    public StatusReporter(DownloadManager notification) {
        this.context = notification;
        this.summary = ImmutableList.of();
        this.owner = ImmutableMap.of();
    }

    /**
     * The handler posts to the main thread, and owner holds a plain String that toSignalJson
     * compares against the recorded owner id.
     */
    public StatusReporter(Context context, CatalogStore mainFragment, String selectedDevice,
            ActionRunnable9 kernelController) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.summary = mainFragment;
        this.owner = selectedDevice;
        this.settings = kernelController;
        this.memoryStats = new CatalogStore(context, 10);
    }

    /**
     * Uses decimal units, so 1 MB is 1,000,000 bytes. For example, 999,600,000 rounds to "1000
     * MB", while 1,000,000,000 gives "1.0 GB". A negative count returns the shared placeholder
     * text.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "系统未提供";
        }
        if (bytes < 1000000000) {
            return String.format(Locale.ROOT, "%.0f MB", bytes / 1_000_000.0);
        }
        return String.format(Locale.ROOT, "%.1f GB", bytes / 1_000_000_000.0);
    }

    /**
     * Each control character becomes a space before trimming, so inner controls turn into gaps.
     * For example, "\tUnknown\n" trims to "Unknown" and then becomes "". Null and "unknown" both
     * give the empty string that textOrDefault treats as missing.
     */
    public static String cleanText(String value) {
        if (value == null) {
            return "";
        }
        String text = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return "unknown".equalsIgnoreCase(text) ? "" : text;
    }

    /**
     * Adds one entry to the builder passed in by updateSelection. A null item adds nothing, and an
     * item found in neither the new timeline nor the previous map drops out of the rebuilt map.
     */
    public void applyItem(ShaderProgramTask position, CoverCache item, Timeline timeline) {
        if (item == null) {
            return;
        }
        // An item still present in the new timeline is kept against that timeline. Otherwise the
        // timeline last recorded for it in owner is reused, and owner must be an ImmutableMap at
        // this point.
        if (timeline.getIndexOfPeriod(item.uid) != -1) {
            position.put(item, timeline);
            return;
        }
        Timeline mapped = (Timeline) ((ImmutableMap) owner).get(item);
        if (mapped != null) {
            position.put(item, mapped);
        }
    }

    /**
     * loadInfo must be a PlayerController. period is handed to getPeriod, and its positionUs is
     * then subtracted from the converted player position. The resulting index and the current
     * period uid are the keys that matchesItem compares.
     */
    public static CoverCache findMatchingItem(LoadInfo loadInfo, ImmutableList items,
            CoverCache pending, DownloadManager period) {
        PlayerController player = (PlayerController) loadInfo;
        Timeline timeline = player.getCurrentTimeline();
        player.sync();
        int windowIndex;
        // With an empty playback timeline, the index defaults to 0 instead of asking for an
        // unknown period.
        if (player.playbackPosition.timeline.isEmpty()) {
            windowIndex = 0;
        } else {
            PlaybackPosition playback = player.playbackPosition;
            windowIndex = playback.timeline.getIndexOfPeriod(playback.periodId.uid);
        }
        Object uid = timeline.isEmpty() ? null
                : timeline.getUid(windowIndex);
        // This value is an index from getIndexAfterPosition, not milliseconds. It is -1 while an
        // ad plays or the timeline is empty, and it is compared with item.position.
        int positionMs = player.isAdPlaying() || timeline.isEmpty()
                ? -1
                : timeline.getPeriod(windowIndex, period, false).getIndexAfterPosition(
                        TimeScaler.convert(player.getPositionMs()) - period.positionUs);
        // The first matching item in list order wins.
        for (int i = 0; i < items.size(); i++) {
            CoverCache resolved = (CoverCache) items.get(i);
            if (matchesItem(resolved, uid, player.isAdPlaying(), player.getWindowIndex(), player.getPeriodIndex(),
                    positionMs)) {
                return resolved;
            }
        }
        // pending is tried only when the list is empty. A non-empty list with no match returns
        // null even if pending would match.
        return items.isEmpty() && pending != null && matchesItem(pending, uid, player.isAdPlaying(),
                player.getWindowIndex(), player.getPeriodIndex(), positionMs)
                        ? pending
                        : null;
    }

    /**
     * The uids must be equal first. During an ad, the window and period indexes must both match.
     * Otherwise the item needs window -1 and an equal position, so an item with window 0 never
     * matches outside an ad.
     */
    public static boolean matchesItem(CoverCache item, Object uid, boolean adPlaying, int windowIndex,
            int periodIndex, int positionMs) {
        Object itemUid = item.uid;
        int itemWindow = item.window;
        if (!itemUid.equals(uid)) {
            return false;
        }
        return (adPlaying && itemWindow == windowIndex && item.period == periodIndex)
                || (!adPlaying && itemWindow == -1 && item.position == positionMs);
    }

    /**
     * RAM comes from ActivityManager, and storage comes from the filesystem holding the app's
     * files directory. Each read is guarded separately, so a failure in one leaves only that
     * string as the placeholder.
     */
    public static CatalogStore readMemory(Context context) {
        String memory = "系统未提供";
        String storage = memory;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                memory = formatMemoryUsage(info.totalMem, info.availMem);
            }
        } catch (RuntimeException ignored) {
        }
        try {
            StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
            storage = formatMemoryUsage(stat.getTotalBytes(), stat.getAvailableBytes());
        } catch (RuntimeException ignored) {
        }
        return new CatalogStore(memory, storage);
    }

    /**
     * The title depends only on the API level, so the fallback result for a null display or a
     * failed read still carries the matching title.
     */
    public static StringPair readDisplay(Display display) {
        String title = Build.VERSION.SDK_INT >= 23 ? "当前显示模式" : "界面渲染";
        if (display != null) {
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    return DeviceInfo.currentModeInfo(display);
                }
                Point size = new Point();
                display.getSize(size);
                return new StringPair(title,
                        formatResolution(display.getRefreshRate(), size.x, size.y));
            } catch (RuntimeException ignored) {
            }
        }
        return new StringPair(title, "系统未提供");
    }

    /**
     * An invalid refresh rate keeps the resolution and appends a note. A size of zero or less
     * gives only the placeholder.
     */
    public static String formatResolution(float refreshRate, int width, int height) {
        if (width <= 0 || height <= 0) {
            return "系统未提供";
        }
        String display = width + " × " + height;
        if (Float.isNaN(refreshRate) || Float.isInfinite(refreshRate) || refreshRate <= 0f) {
            return TagKeys.concat(display, "  刷新率未提供");
        }
        // Strips trailing zeros and then a bare trailing dot. For example, 60.0 becomes "60.00",
        // then "60.", then "60", and 50.50 becomes "50.5".
        String hz = String.format(Locale.ROOT, "%.2f", refreshRate)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
        return display + "  " + hz + " Hz";
    }

    /**
     * Used space is total minus available. For example, a total of 4,000,000,000 with
     * 1,500,000,000 free reports 2.5 GB used of 4.0 GB. A zero total, or an available value that
     * is negative or above the total, gives the placeholder.
     */
    public static String formatMemoryUsage(long total, long available) {
        if (total <= 0 || available < 0 || available > total) {
            return "系统未提供";
        }
        return "已使用 " + formatBytes(total - available) + " / 共 " + formatBytes(total);
    }

    public static String textOrDefault(String value, String fallback) {
        String text = cleanText(value);
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Stores each argument as given, in order, without null checks.
     */
    public StatusReporter(DismissHandler sessions, MediaFormat configuration,
            MediaFormat2 sequence, Surface surface,
            MediaCrypto crypto, CodecCallback prefs) {
        this.context = sessions;
        this.summary = configuration;
        this.owner = sequence;
        this.settings = surface;
        this.handler = crypto;
        this.memoryStats = prefs;
    }

    /**
     * Lookups in applyItem still see the previous owner map, because owner is replaced only after
     * all entries are added. With an empty list, handler, memoryStats and settings are each
     * applied once, and the Objects.equals checks keep the same item from being put twice. With a
     * list, every list item is applied, plus settings when the list lacks it.
     */
    public void updateSelection(Timeline timeline) {
        ShaderProgramTask position = new ShaderProgramTask(4);
        ImmutableList items = (ImmutableList) summary;
        if (items.isEmpty()) {
            applyItem(position, (CoverCache) handler, timeline);
            if (!Objects.equals((CoverCache) memoryStats, (CoverCache) handler)) {
                applyItem(position, (CoverCache) memoryStats, timeline);
            }
            if (!Objects.equals((CoverCache) settings, (CoverCache) handler)
                    && !Objects.equals((CoverCache) settings, (CoverCache) memoryStats)) {
                applyItem(position, (CoverCache) settings, timeline);
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                applyItem(position, (CoverCache) items.get(i), timeline);
            }
            if (!items.contains((CoverCache) settings)) {
                applyItem(position, (CoverCache) settings, timeline);
            }
        }
        owner = position.build();
    }

    /**
     * Any failure, including a cast or a JSON error, is rethrown as an IOException with the
     * original cause. startupTarget is empty when the "boot-app" preferences hold no package.
     */
    public JSONObject toSignalJson() throws IOException {
        Context context = (Context) this.context;
        try {
            InputPairingManager rc = InputPairingManager.obtain(context);
            JSONObject state = rc.buildState();
            // "owned" is true when the recorded owner is this reporter's owner id
            return state.put("busy", rc.isBusy())
                    .put("owned", ((String) owner).equals(state.optString("owner")))
                    .put("startupTarget", context.getSharedPreferences("boot-app", 0)
                            .getString("package", ""));
        } catch (Exception error) {
            throw new IOException("信号源状态无法读取", error);
        }
    }

    /**
     * The port comes from the live session only while it is connected and positive. Otherwise the
     * stored "port" preference is used, defaulting to 5555.
     */
    public JSONObject toAdbJson() throws JSONException {
        AdbLink link = AdbLink.getInstance((Context) context);
        JSONObject result = new JSONObject();
        int state = link.getState();
        int port = 0;
        // state 3 is reported as connected
        JSONObject json = result.put("connected", state == 3)
                .put("detail", link.getStatusDetail())
                .put("state", StatusCodes.getConnectionStateName(link.getState()))
                .put("label", link.getStatusTitle())
                .put("tone", link.getStatusKind())
                .put("debugging", link.isDebugging());
        AdbSession session = (AdbSession) link.session;
        if (session.isConnected()) {
            port = session.port;
        }
        // fall back to the stored port when the session has none
        return json.put("port", port <= 0 ? ((SharedPreferences) link.prefs).getInt("port", 5555) : port)
                .put("paused", ((ToggleControl) link.connector).cancelled)
                .put("waitingAuthorization", link.isWaiting())
                .put("authorizationSeconds", link.getRemainingSeconds())
                .put("timedOut", link.isTimedOut());
    }

    /**
     * An HDMI boot setting reports the fixed value "quiet:hdmi" instead of a package name.
     */
    public JSONObject toBootJson() throws JSONException {
        ChildModeStore config = new ChildModeStore((Context) context, 0);
        return new JSONObject()
                .put("boot", config.isHdmiBoot() ? "quiet:hdmi" : config.getBootPackage())
                .put("bootLabel", config.getDisplayLabel())
                .put("watchTarget", config.getWatchHdmi())
                .put("watchLabel", config.getWatchLabel())
                .put("watchTested", config.isHdmiTested());
    }

    /**
     * city and cityCode are read straight from the preferences under "city" and "adcode", with
     * empty strings as defaults.
     */
    public JSONObject toWeatherSettingsJson() throws JSONException {
        HomePrefs config = new HomePrefs((Context) context, 3);
        config.getCachedWeather(true);
        JSONObject json = new JSONObject()
                .put("weatherEnabled", config.isWeatherEnabled())
                .put("autoLocation", config.isLocationUnset())
                .put("provider", config.getProvider())
                .put("meteoFallback", config.isMeteoFallback());
        SharedPreferences prefs = config.prefs;
        return json.put("city", prefs.getString("city", ""))
                .put("cityCode", prefs.getString("adcode", ""))
                .put("locationKey", config.buildCacheKey(true));
    }

    /**
     * Without a cached report, the text fields are empty, the times are 0 and the preview is
     * unavailable. fresh needs both a cached report and isFresh at the current time.
     */
    public JSONObject toWeatherJson() throws JSONException {
        Context context = (Context) this.context;
        HomePrefs config = new HomePrefs(context, 3);
        WeatherReport cached = config.getCachedWeather(true);
        long now = System.currentTimeMillis();
        boolean fresh = cached != null && cached.isFresh(now);
        JSONObject json = new JSONObject()
                .put("weatherText", cached == null ? "" : Math.round(cached.temperature) + "°  " + cached.weather + "  " + cached.city)
                .put("weatherFetchedAt", cached == null ? 0L : cached.fetchedAt)
                .put("weatherSource", cached == null ? "" : WeatherClient.providerDisplayName(cached.provider))
                .put("locatedCity", cached == null ? "" : cached.city)
                .put("weatherPreviewAvailable", fresh);
        SharedPreferences wp = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // The provider key comes from the cached report when there is one, and otherwise from the
        // "weather" preferences, defaulting to "auto".
        String provider = cached == null ? wp.getString("provider", "auto") : cached.provider;
        // With no cache, the coordinates passed are NaN.
        SunPosition sun = SunPosition.compute(
                now, cached == null ? Double.NaN : cached.latitude,
                cached == null ? Double.NaN : cached.longitude,
                WallpaperStore.getInstance(context).copyCatalog().sound);
        boolean online = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // Online means only that an active network reports itself connected.
        if (ni != null && ni.isConnected()) online = true;
        // With no cache, the scene uses an empty weather text and a fixed icon code. The
        // background state has three cases: not fresh, fresh and online, or fresh but offline.
        json.put("weatherSceneLabel", ComponentChecker.sceneLabel(
                ComponentChecker.sceneOf(
                        cached == null ? "" : cached.weather,
                        cached == null ? "999" : cached.weatherIcon), true))
                .put("weatherPeriod", WallpaperStore
                        .getInstance(context).copyCatalog().sound
                        ? sun.phaseName(true)
                        : "白天效果")
                .put("weatherBackgroundState", !fresh ? "暂用静态背景，天气可用后自动恢复"
                        : online ? "跟随当前城市天气" : "天气更新暂停，沿用上次天气")
                .put("weatherObservedAt", cached == null ? 0L : cached.observedAt);
        String apiWebsite;
        // Any key without its own case, including "auto", uses the default site. The terms switch
        // below follows the same rule.
        switch (provider) {
            case "qweather": apiWebsite = "https://www.qweather.com"; break;
            case "openweather": apiWebsite = "https://openweathermap.org/"; break;
            case "openmeteo": apiWebsite = "https://open-meteo.com/"; break;
            default: apiWebsite = "https://uapis.cn"; break;
        }
        String termsUrl;
        switch (provider) {
            case "qweather": termsUrl = "https://dev.qweather.com/docs/terms/tos/"; break;
            case "openweather": termsUrl = "https://openweather.co.uk/privacy-policy"; break;
            case "openmeteo": termsUrl = "https://open-meteo.com/en/terms"; break;
            default: termsUrl = "https://uapis.cn/docs/getting-started/privacy-policy"; break;
        }
        json.put("weatherWebsite", apiWebsite)
                .put("weatherTerms", termsUrl)
                .put("weatherUsesMeteo", provider.equals("openmeteo")
                        || wp.getBoolean("meteo-fallback", false));
        // The scene values are added only for a fresh report. Factors are rounded to two decimals,
        // so a dayFactor of 0.456 becomes round(45.6) = 46, which is 0.46. Wind is added only when
        // it is not NaN.
        if (fresh) {
            json.put("weatherScene", ComponentChecker.sceneOf(cached.weather, cached.weatherIcon))
                .put("weatherNight", Math.round(sun.dayFactor * 100.0F) / 100.0)
                .put("weatherWarm", Math.round(sun.sunHeight * 100.0F) / 100.0);
            double wind = cached.detail.windSpeedMs;
            if (!Double.isNaN(wind)) json.put("weatherWind", wind);
        }
        return json;
    }


    /**
     * Fills the fields with display strings: model, brand label, Android version, chip
     * description, ABI list and firmware. Missing or "unknown" values fall back to placeholder
     * text.
     */
    public StatusReporter(LicensePage interaction) {
        this.context = textOrDefault(Build.MODEL, "系统未提供型号");
        String brand = cleanText(Build.BRAND);
        // The manufacturer is used only when the cleaned brand is empty, and the label prefix
        // changes to match.
        String brandOrManufacturer = brand.isEmpty() ? textOrDefault(Build.MANUFACTURER, "系统未提供") : brand;
        this.summary = (brand.isEmpty() ? "制造商  " : "品牌  ") + brandOrManufacturer;
        this.owner = "Android " + textOrDefault(Build.VERSION.RELEASE, "系统未提供") + "  API " + Build.VERSION.SDK_INT;
        this.settings = Build.VERSION.SDK_INT >= 31
                ? BlurUtil.getSocDescription()
                : "系统未提供芯片型号";

        // The ordered set drops repeated ABIs and keeps the first order. For example,
        // ["arm64-v8a", "armeabi-v7a", "arm64-v8a"] joins as "arm64-v8a  armeabi-v7a".
        LinkedHashSet<String> abis = new LinkedHashSet<>();
        String[] platformAbis = Build.SUPPORTED_ABIS;
        if (platformAbis != null) {
            for (String platformAbi : platformAbis) {
                String clean = cleanText(platformAbi);
                if (!clean.isEmpty()) {
                    abis.add(clean);
                }
            }
        }
        StringBuilder abiText = new StringBuilder();
        for (String abi : abis) {
            if (abiText.length() > 0) {
                abiText.append("  ");
            }
            abiText.append(abi);
        }
        this.handler = (abiText.length() == 0) ? "系统未提供" : abiText.toString();
        this.memoryStats = textOrDefault(Build.DISPLAY, "系统未提供固件版本");
        int minApi = Build.VERSION.SDK_INT >= 24
                ? DeviceUtils.getAppFlags(interaction)
                : 21;
        if (minApi != 14 && minApi != 19 && minApi != 21) {
            new StringBuilder("最低 API ").append(minApi);
        }
        boolean ownPackage = "com.example.quiettv".equals(interaction.getPackageName());
    }
}
