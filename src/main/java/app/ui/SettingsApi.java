/*
 * SettingsApi serves the TV's settings as named groups. listKeys names the groups and fetchConfig
 * builds one schema of every editable field (domain, title, type, options or range) together with
 * catalogs, device data and server time. fetchJson returns the current values of one group, and
 * getValue picks the object a caller locks for that group. request checks the body of one action,
 * writes through a store or starts a tracked job, and returns a QuizSettingsStore pairing a
 * fetchJson snapshot with the action's result or null. All collaborators are built in the
 * constructor and share the CatalogStore client, the random sessionId and refreshCallback, which
 * most successful writes run before returning.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.components.ComponentManager;
import app.core.StatusCodes;
import app.media.AboutInfo;
import app.dialog.ActionTask;
import app.dispatch.StatusReporter;
import app.maintenance.ConfigApplier;
import app.tasks.TaskRunnable;

/**
 * Keeps no mutable state of its own. Every field is final, and changing settings goes through the
 * collaborators or the static stores the methods reach.
 */
public final class SettingsApi implements RemoteService {
    public final Context context;
    public final boolean hourlyGreeting;
    /**
     * A new random id for each instance. fetchJson("tasks") lists only jobs for this id, and an
     * upload cancel is allowed only for a job whose source starts with this id plus a slash.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public final TvClient iconLibrary;
    public final AppListService appManager;
    public final FileTransferBridge memoManager;
    public final AboutInfo diagnosticsManager;

    public final UpdateStateBridge updateManager;
    public final String baseUrl;

    public final StatusReporter serviceHub;
    public final AdbLink uploadManager;

    /**
     * Run after most successful writes in request and its helpers. It is also handed to several
     * collaborators built in the constructor.
     */
    public final ActionRunnable9 refreshCallback;
    /**
     * The job store shared with most collaborators. While it reports a running job, request
     * refuses every group except desktopSwitch and components.
     */
    public final CatalogStore client;
    /**
     * A separate CatalogStore built from the context. fetchConfig and the audio group read volume
     * data from it, and quick-control runs go through its runOnMainThread.
     */
    public final CatalogStore volumeClient;
    public final PackageCatalog launcherStore;
    public final DesktopBackupManager childSettings;

    /**
     * Receives memoManager and backupCallback. uploadManager is a second AdbLink built with a
     * different constructor that also gets this instance.
     */
    public final AdbLink backupManager;
    /**
     * Run only after a catalog renameMedia action actually changes a name.
     */
    public final ActionRunnable9 resetCallback;

    /**
     * Construction order matters. childSettings is built before appManager, which receives its
     * store cast to ChildModeAuthenticator. memoManager is built before backupManager and
     * uploadManager, which both take it, and backupManager is built before uploadManager, which
     * takes it as well.
     */
    public SettingsApi(
        Context context,
        boolean hourlyGreeting,
        String baseUrl,
        CatalogStore client,
        ActionRunnable9 refreshCallback,
        ActionRunnable9 resetCallback,
        ActionTask backupCallback
    ) {
        this.context = context;
        this.hourlyGreeting = hourlyGreeting;
        this.baseUrl = baseUrl;
        this.client = client;
        this.refreshCallback = refreshCallback;
        this.resetCallback = resetCallback;
        iconLibrary = new TvClient(context, client, sessionId, refreshCallback);
        volumeClient = new CatalogStore(context, 10);
        childSettings = new DesktopBackupManager(context, refreshCallback);
        // Throws ClassCastException here if childSettings.store is not a ChildModeAuthenticator,
        // so the constructor fails rather than the first apps request.
        appManager = new AppListService(context, client, sessionId, refreshCallback, (ChildModeAuthenticator) childSettings.store);
        serviceHub = new StatusReporter(context, client, sessionId, refreshCallback);
        launcherStore = PackageCatalog.getInstance(context);
        memoManager = new FileTransferBridge(context, client, sessionId, refreshCallback);
        backupManager = new AdbLink(context, client, sessionId, refreshCallback, backupCallback, memoManager);

        updateManager = new UpdateStateBridge(context);
        diagnosticsManager = new AboutInfo(context, client, sessionId);
        // Gets baseUrl, which no other collaborator receives, and the already-built memoManager
        // and backupManager.
        uploadManager = new AdbLink(context, client, sessionId, baseUrl, refreshCallback, memoManager, backupManager);
    }

    /**
     * The 31 names here each have a matching case in fetchJson. A name added here without a case
     * makes fetchJson throw IllegalArgumentException for it.
     */
    @Override
    public String[] listKeys() {
        return new String[] { "appearance", "feedback", "greeting", "wallpaper", "dock", "buttons", "weather", "catalog", "quick", "screensaver", "uploads", "tasks", "audio", "apps", "child", "childUsage", "quiz", "parent", "weatherInfo", "boot", "guard", "management", "inputs", "files", "memos", "backup", "update", "diagnostics", "components", "desktopSwitch", "icons" };
    }

    /**
     * Builds the full schema-and-status document in one pass. Each helper adds entries to the
     * shared fields object, and a later put with the same key replaces an earlier one. Any
     * JSONException is turned into an IOException.
     */
    @Override
    public JSONObject fetchConfig() throws IOException {
        try {
            // Entries are keyed by the action name that request expects, and each entry's domain
            // names the group to send that action to. putAppearanceFields later puts
            // homeBrightness again, replacing this entry with step 5 and a divisor.
            JSONObject fields = new JSONObject()
                .put("homeBrightness", buildField("appearance", "背景明暗", "range")
                    .put("min", 20).put("max", 100).put("step", 1).put("unit", "%"))
                .put("keySounds", buildField("feedback", "按键音", "toggle"))
                .put("greeting", buildField("greeting", "问候语", "text").put("maxLength", 8))
                .put("wallpaper", buildField("wallpaper", "桌面背景", "select"));
            // Besides appearance fields, this call also adds greeting, weather-toggle, dock and
            // buttons fields. As a side effect it may write a default show-date preference.
            putAppearanceFields(fields);
            putSelect(
                fields,
                "keySoundTheme",
                "feedback",
                "按键音色",
                StatusCodes.listMaterialKeys(),
                StatusCodes.listMaterialLabels()
            );
            JSONArray quickCatalog = new JSONArray();
            JSONArray homeButtonCatalog = new JSONArray();
            JSONObject quickIcons = new JSONObject();
            // The set keeps glyph names unique in first-seen order, so each icon's vector JSON is
            // written once even when several shortcuts share a glyph.
            LinkedHashSet<String> iconNames = new LinkedHashSet<>();
            for (String id : (List<String>) ShortcutStore.allKeys) {
                String iconName = QuickControlsPanel.iconNameFor(id);
                iconNames.add(iconName);
                // title and shortTitle both come from the same labelFor(id, true) call, so they
                // are always equal here.
                quickCatalog.put(new JSONObject()
                    .put("id", id)
                    .put("title", ShortcutStore.labelFor(id, true))
                    .put("shortTitle", ShortcutStore.labelFor(id, true))
                    .put("glyph", iconName));
            }
            // Extra glyphs used by range and header controls are added after the shortcut glyphs.
            // Names already present stay where they were.
            Collections.addAll(
                iconNames,
                "range-sun-low",
                "range-sun-high",
                "range-speaker-low",
                "range-speaker-high",
                "speaker-off",
                "device-mobile",
                "header-control"
            );
            for (String iconName : iconNames) quickIcons.put(iconName, VectorIcon.toJson(iconName));
            // Only ids in pinnableButtons are offered. request's homeButtons action accepts ids
            // from the same list, at most three of them.
            for (String id : (List<String>) HomeButtonStore.pinnableButtons)
                homeButtonCatalog.put(new JSONObject()
                    .put("id", id)
                    .put("title", HomeButtonStore.buttonLabel(id, true)));
            putWallpaperFields(fields);
            putChildFields(fields);
            putWeatherFields(fields);
            // The volume range runs from 0 to the store's reported maximum. For example, a maximum
            // of 15 gives a 0..15 range in steps of 1.
            JSONObject audio = volumeClient.getVolumeInfo();
            putRange(fields, "volume", "audio", "音量", 0, audio.getInt("maximum"), 1, "", 1);
            // When volume is not available, the field stays in the schema but carries a
            // disabledReason. request refuses volume writes with the same message.
            if (!audio.getBoolean("available")) {
                fields.getJSONObject("volume").put("disabledReason", "此电视音量由外部设备或系统控制");
            }
            // The device version, build and channel are fixed literals. pollIntervalMs tells the
            // client to poll every 1000 ms, and the actions map lists the action flags the client
            // may offer.
            JSONObject status = new JSONObject()
                .put("device", new JSONObject()
                    .put("name", Build.MODEL)
                    .put("version", "2.0.6")
                    .put("build", 10103)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("channel", "test"))
                .put("fields", fields)
                .put("wallpapers", wallpaperList())
                .put("uploadLimits", uploadManager.uploadLimits())
                .put("homeApps", launcherStore.buildAppListJson())
                .put("apps", appManager.getAppCatalog())
                .put("childApps", childSettings.listLaunchableApps())
                .put("quickCatalog", quickCatalog)
                .put("quickIcons", quickIcons)
                .put("homeButtonCatalog", homeButtonCatalog)
                .put("iconLibrary", iconLibrary.buildCatalog())
                .put("dailyWallpaper", dailyWallpaperJson())
                .put("actions", new JSONObject()
                    .put("backup.list", true)
                    .put("diagnostics.export", true)
                    .put("guard.open", true)
                    .put("inputs.open", true)
                    .put("quick.run", true)
                    .put("quick.reset", true)
                    .put("quick.add", true)
                    .put("wallpaper.daily", true))
                .put("pollIntervalMs", 1000);
            // Diagnostic keys are copied to the top level of the status. A key equal to an
            // existing one, such as fields, replaces that entry.
            JSONObject diagnostics = diagnosticsManager.buildDeviceInfo();
            Iterator<String> keys = diagnostics.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                status.put(key, diagnostics.get(key));
            }
            // One timestamp feeds both serverTimeMs and the calendar, so the date and text sent
            // agree with the reported server time.
            long now = System.currentTimeMillis();
            GregorianCalendar lunarCalendar = new GregorianCalendar(TimeZone.getDefault());
            lunarCalendar.setTimeInMillis(now);
            JSONObject lunar = new JSONObject()
                .put("date", DateFormatter.formatDateKey(lunarCalendar));
            String lunarText = DateFormatter.formatLunar(lunarCalendar);
            // An empty result is sent as is. Otherwise the first two characters of the formatted
            // text are dropped.
            lunar.put("text", lunarText.isEmpty() ? lunarText : lunarText.substring(2));
            lunar.put("monthStarts", new JSONArray(DateFormatter.monthStarts(lunarCalendar)));
            return status
                .put("serverTimeMs", now)
                .put("timeZone", lunarCalendar.getTimeZone().getID())
                .put("saverLunar", lunar);
        } catch (JSONException error) {
            // JSON errors are raised as IOException so callers handle a single checked type.
            throw new IOException(error);
        }
    }

    /**
     * Groups that map to the same object share one lock. Any group not listed here, such as
     * appearance, feedback, greeting, dock, weather, audio, apps or uploads, falls back to
     * QuizSettingsStore.writeLock.
     */
    @Override
    public Object getValue(String group) {
        switch (group) {
        case "management":
        case "inputs":
        case "guard":
            // Three groups backed by serviceHub share one monitor, so their locked work cannot
            // overlap.
            return serviceHub;
        case "backup":
            return backupManager;
        case "parent":
        case "child":
        case "childUsage":
            return ChildModeStore.lock;
        case "update":
            return updateManager;
        case "diagnostics":
            return diagnosticsManager;
        case "screensaver":
        case "wallpaper":
            // The same WallpaperStore instance that catalog renameMedia synchronizes on inside
            // request.
            return WallpaperStore.getInstance(context);
        case "boot":
            // Uses the ChildModeStore class object, which is a different monitor from
            // ChildModeStore.lock used by the child groups.
            return ChildModeStore.class;
        case "quiz":
            return DesktopBackupManager.QUIZ_LOCK;
        case "files":
            return memoManager;
        case "icons":
            // The library's first load ends under this lock, so it is awaited before the lock is
            // taken; a failed load is reported by the fetch.
            try { IconPackManifest.load(context); } catch (IOException ignored) { }
            return IconLibrary.getInstance(context);
        case "memos":
            return NoteStore.LOCK;
        case "quick":
            return ShortcutStore.lock;
        case "tasks":
            // The tasks group locks the shared job store itself.
            return client;
        case "buttons":
            return HomeButtonStore.storeLock;
        case "catalog":
            return launcherStore;
        case "desktopSwitch":
            return TvClient.getInstance(context);
        default:
            // Appearance, feedback, greeting, dock, weather, audio, apps, uploads and any unknown
            // name all fall here.
            return QuizSettingsStore.writeLock;
        }
    }

    /**
     * Returns current values for one group. A group with no case throws IllegalArgumentException,
     * and JSON errors become IOException.
     */
    @Override
    public JSONObject fetchJson(String group) throws IOException {
        // A fresh settings reader is made on each call and used by the preference-backed groups.
        QuizSettingsStore settings = new QuizSettingsStore(context, 0);
        try {
            switch (group) {
            case "appearance":
                Calendar lunarCalendar = Calendar.getInstance();
                JSONObject appearance = new JSONObject()
                    .put("homeBrightness", settings.getHomeWallpaperBrightness())
                    .put("homeBlur", settings.getHomeWallpaperBlur())
                    .put("homeBlurMode", QuietTvUtils.supportsOpenGlEs3(context)
                        ? settings.getHomeBlurMode() : "uniform")
                    .put("homeFade", settings.getHomeWallpaperFade())
                    .put("secondBlur", settings.getSecondWallpaperBlur())
                    .put("secondBrightness", settings.getSecondWallpaperBrightness())
                    .put("secondFade", settings.getSecondWallpaperFade())
                    .put("secondNames", settings.isShowAllAppsNames())
                    .put("secondHideHomeApps", settings.isHideHomeAppsOnSecondScreen())
                    .put("layout", settings.getHomeLayout())
                    .put("iconSize", settings.getIconSize())
                    .put("iconShape", settings.getIconShape())
                    .put("showTime", settings.isShowTime());
                // The stored clock style is read raw and replaced by digital when it is not in
                // clockStyles. For example, an unknown value reads back as digital.
                String clockStyle = ((SharedPreferences) settings.primary).getString("clock-style", "digital");
                return appearance.put("clockStyle", Arrays.asList(QuizSettingsStore.clockStyles).contains(clockStyle)
                            ? clockStyle : "digital")
                    .put("showDate", settings.isShowDate())
                    .put("showSeconds", settings.isShowSeconds())
                    .put("showLunarDate", settings.isShowLunarDate())
                    .put("showMovieInfo", ((SharedPreferences) settings.primary).getBoolean("show-movie-info", true))
                    .put("lunarDate", settings.isShowLunarDate() ? DateFormatter.formatLunar(lunarCalendar) : "")
                    .put("lunarDateFor", settings.isShowLunarDate() ? DateFormatter.formatDateKey(lunarCalendar) : "")
                    .put("homeApps", settings.isShowHomeApps())
                    .put("appNames", settings.getAppTitlePosition());
            case "feedback":
                return new JSONObject().put("keySounds", settings.isKeySounds())
                    .put("keySoundTheme", StatusCodes.getMaterialKey(settings.getKeySoundTheme()));
            case "greeting":
                return new JSONObject()
                    .put("greeting", settings.getGreetingText(baseUrl))
                    .put("automaticGreeting", QuizSettingsStore.greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hourlyGreeting))
                    .put("showGreeting", settings.isGreetingEnabled())
                    .put("showAvatar", ((SharedPreferences) settings.primary).getBoolean("greeting-avatar-enabled", false))
                    .put("avatar", settings.getGreetingAvatarFile().isEmpty() ? "" : "api/resources/avatar/" + settings.getGreetingAvatarFile());
            case "wallpaper":
                WallpaperStore wallpaperStore = WallpaperStore.getInstance(context);
                WallpaperCatalog catalog = wallpaperStore.copyCatalog();
                // Weather mode wins only with both the weather flag and OpenGL ES 3. Next comes
                // daily when current is daily, then rotation when rotating is set, else fixed. For
                // example, weather=true without ES 3 and current=daily gives daily.
                String wallpaperMode = catalog.weather && QuietTvUtils.supportsOpenGlEs3(context)
                    ? "weather" : ("daily".equals(catalog.current) ? "daily"
                        : catalog.rotating ? "rotation" : "fixed");
                return new JSONObject()
                    .put("wallpaper", catalog.current)
                    .put("wallMode", wallpaperMode)
                    .put("dailySource", DesktopBackupManager.wallpaperSource(catalog))
                    .put("dailyPending", wallpaperStore.getPendingSource())
                    .put("dailyWallpaper", dailyWallpaperJson())
                    .put("rotation", catalog.rotationMinutes)
                    .put("wallVideo", catalog.isVideoCurrent())
                    .put("wallSound", catalog.isSoundOnly())
                    .put("dayNight", catalog.weatherDayNight)
                    .put("manualVersion", wallpaperStore.getRevision())
                    .put("previewKey", wallpaperStore.getCacheKey(catalog.current));
            case "dock":
                return new JSONObject()
                    .put("dockScale", settings.getDockInt("dock-scale"))
                    .put("dockMagnification", settings.getDockInt("dock-magnification"))
                    .put("dockLimit", settings.getDockInt("dock-limit"))
                    .put("dockMagnify", settings.isDockMagnify())
                    .put("globalGlass", GlassSettings.readGlassSetting((SharedPreferences) settings.primary))
                    .put("dockGlass", GlassSettings.readGlassSetting((SharedPreferences) settings.primary))
                    .put("dockBackground", ((SharedPreferences) settings.primary).getBoolean("show-dock-background", true))
                    .put("dockApps", new JSONArray(new ChildModeStore(context, 2).loadDockPackages()))
                    .put("gridOrder", new JSONArray(new HomePrefs(context, 0).getPackageOrder()));
            case "screensaver":
                // Screensaver settings are resolved against the current wallpaper catalog.
                // toScreensaverJson output is also what applyScreensaverSetting hashes for its
                // etag.
                return toScreensaverJson(CatalogStore.getInstance(context)
                    .getSettingsFor(WallpaperStore.getInstance(context).copyCatalog()));
            case "weather":
                return serviceHub.toWeatherSettingsJson();
            case "weatherInfo":
                return serviceHub.toWeatherJson();
            case "update":
                // The update state is parsed from its string form into a new JSONObject.
                return new JSONObject(updateManager.state.toString());
            case "files":
                return memoManager.describeState();
            case "memos":
                return memoManager.listNotes();
            case "backup":
                return backupManager.backupStatus();
            case "boot":
                return serviceHub.toBootJson();
            case "guard":
                return GuardStatus.currentStatus((Context) serviceHub.context).toJson();
            case "management":
                return serviceHub.toAdbJson();
            case "inputs":
                return serviceHub.toSignalJson();
            case "diagnostics":
                // Constant values. The diagnostics actions are handled in request, not stored
                // here.
                return new JSONObject().put("format", 2).put("bundle", true);
            case "buttons":
                return new JSONObject()
                    .put("homeButtons", new JSONArray(new HomeButtonStore(context).getButtons().buttons))
                    .put("quickControlVisibility", settings.getQuickControlVisibility());
            case "quick":
                return new JSONObject()
                    .put("quickControls", new JSONArray(
                        new ShortcutStore(new File(context.getFilesDir(), "quick-controls"))
                            .reload().items));
            case "catalog":
                return launcherStore.toPreviewJson()
                    .put("media", SettingSyncSession.sha256Hex(wallpaperList()));
            case "uploads":
                return new JSONObject().put("policyVersion", 1);
            case "tasks":
                // Lists jobs for this instance's sessionId only.
                return client.listJobsJson(sessionId);
            case "audio":
                return volumeClient.getVolumeInfo();
            case "apps":
                return appManager.getState();
            case "child":
                return childSettings.childSettings();
            case "childUsage":
                return childSettings.usageStatus();
            case "quiz":
                return childSettings.buildQuizState();
            case "parent":
                return ((ChildModeAuthenticator) childSettings.store).buildStatus();
            case "components":
                return ComponentManager.getInstance(context).toStatusJson();
            case "desktopSwitch":
                return TvClient.getInstance(context).readStatus();
            case "icons":
                return iconLibrary.readStatus();
            default:
                // Unknown groups throw IllegalArgumentException, not IOException.
                throw new IllegalArgumentException();
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * The order of the branches is part of the contract. desktopSwitch and components are handled
     * before the running-job check, so they still work during a restore job. The Boolean-body
     * check for toggle action names runs before any other group branch. Most branches that start
     * jobs take their fetchJson snapshot before acting, while direct writes fetch afterwards.
     */
    @Override
    public QuizSettingsStore request(
        String group,
        String action,
        Object body,
        String ifMatch,
        Condition2 condition
    ) throws IOException {
        // Checked before any parsing, so a request arriving after the connection check fails does
        // no work.
        if (!condition.isAvailable()) throw new ConnectionClosedException();
        if (group.equals("desktopSwitch")) {
            // The snapshot is taken before validation and before the job starts, so it shows the
            // state before the action.
            JSONObject refreshed = fetchJson(group);
            StatusReporter reporter = serviceHub;
            CatalogStore jobs = (CatalogStore) reporter.summary;
            // Only switch, manage and verify are accepted, and the body must be a JSON object.
            if (!(body instanceof JSONObject) || !Arrays.asList("switch", "manage", "verify").contains(action)) {
                throw new InvalidRequestException();
            }
            JSONObject request = (JSONObject) body;
            boolean verify = action.equals("verify");
            // verify requests carry scene and result, the others an action; all carry the revision
            if (request.length() != (!verify ? 2 : 3) || !(request.opt("revision") instanceof String)) {
                throw new InvalidRequestException();
            }
            String target;
            if (verify) {
                target = request.optString("scene");
            } else {
                target = request.optString("action");
            }
            String revision = request.optString("revision");
            if (verify) {
                // A verify request needs a string scene from the four listed and a string result
                // from the three listed labels. Any other value fails.
                if (!(request.opt("scene") instanceof String) || !(request.opt("result") instanceof String)
                    || !Arrays.asList("home", "reboot", "coldBoot", "wake").contains(target)
                    || !Arrays.asList("通过", "失败", "待验证").contains(request.optString("result"))) {
                    throw new InvalidRequestException();
                }
            } else if (!(request.opt("action") instanceof String) || (action.equals("switch")
                ? !Arrays.asList("stock", "quiet", "quiet-disable").contains(target)
                : !Arrays.asList("stock", "quiet", "quiet-disable", "guard-pause", "guard-resume",
                    "original-enable", "original-disable", "quiet-then-disable-original").contains(target))) {
                throw new InvalidRequestException();
            }
            // Only one job may run at a time in the reporter's job store. A second switch or
            // verify is refused with a ValidationException.
            if (jobs.hasRunningJob()) {
                throw new ValidationException("桌面正在恢复，请稍后核对。", 0);
            }
            // The job source is the reporter's owner plus /desktopSwitch. The payload joins the
            // action and the body's JSON, for example switch: followed by the request text.
            PhoneTask job = jobs.startJob(
                (String) reporter.owner + "/desktopSwitch",
                verify ? "记录使用验证" : "桌面管理",
                action + ":" + request.toString(),
                condition
            );
            jobs.runJob(job, new TvVerifyTask(reporter, verify, target, request, revision, action));
            // Returns the pre-action snapshot with the new job's JSON. The outcome is observed by
            // polling the job.
            return new QuizSettingsStore(refreshed, CatalogStore.taskToJson(job));
        }
        if (group.equals("components")) {
            // The body must be exactly the string weather and the action one of start, cancel or
            // uninstall. Anything else gets the same ValidationException.
            if (!"weather".equals(body)
                || (!action.equals("start") && !action.equals("cancel") && !action.equals("uninstall"))) {
                throw new ValidationException("组网功能请在手机助手App中使用", 0);
            }
            ComponentManager manager = ComponentManager.getInstance(context);
            if (action.equals("start")) manager.startDownload("weather");
            else if (action.equals("uninstall")) QuietTvUtils.uninstallWeatherResource(context);
            else manager.cancelDownload("weather");
            // Returns the manager's status after the call as the state, with no separate result.
            return new QuizSettingsStore(manager.toStatusJson(), null);
        }
        // Every group handled below is refused while the shared client has a running job.
        if (client.hasRunningJob()) {
            throw new ValidationException("桌面正在恢复，请等待完成后核对配置", 0);
        }
        QuizSettingsStore settings = new QuizSettingsStore(context, 0);
        // These action names require a Boolean body in any group. For example, showTime with the
        // string true fails here, so the (Boolean) casts further down cannot fail for these names.
        if (Arrays.asList(
            "keySounds",
            "showTime",
            "showDate",
            "showSeconds",
            "showLunarDate",
            "showMovieInfo",
            "homeApps",
            "secondNames",
            "secondHideHomeApps",
            "showGreeting",
            "showAvatar",
            "dockMagnify",
            "dockGlass",
            "globalGlass",
            "dockBackground",
            "weatherEnabled",
            "saverClock",
            "saverWeather",
            "saverSound",
            "saverFlipSeconds",
            "saverFlipSound",
            "saverAnalogClock",
            "saverCalendar",
            "saverLunarDate",
            "saverSeconds",
            "dayNight",
            "wallSound"
        ).contains(action) && !(body instanceof Boolean)) throw new IllegalArgumentException();
        if ("catalog".equals(group) && "renameMedia".equals(action)) {
            // The body must have exactly three keys, with string id and originalName; name is
            // checked by requireDisplayName.
            if (!(body instanceof JSONObject value) || value.length() != 3
                || !(value.opt("id") instanceof String id) || !(value.opt("originalName") instanceof String originalName)) {
                throw new InvalidRequestException();
            }
            String label = AppHelpers.requireDisplayName(value.opt("name"));
            // The id must be user- followed by 36 lowercase hex digits or hyphens, the length of a
            // hyphenated UUID. For example, user- plus a random UUID passes.
            if (!id.matches("user-[a-f0-9-]{36}")) throw new InvalidRequestException();
            WallpaperStore wallpaperStore = WallpaperStore.getInstance(context);
            boolean renamed = false;
            // Reading, comparing and saving happen under the store's monitor, so a concurrent
            // rename cannot slip in between the check and the save.
            synchronized (wallpaperStore) {
                String newLabel = AppHelpers.requireDisplayName(label);
                ThemeInfo theme = wallpaperStore.catalog.findEntry(id);
                if (theme == null || !theme.isUserTheme()) {
                    throw new ValidationException("素材已移除或不支持改名，请重新选择", 0);
                }
                // The client's originalName must equal the current name, otherwise
                // SettingsChangedException tells it its view is stale.
                if (!theme.fallbackName.equals(originalName)) throw new SettingsChangedException();
                if (!condition.isAvailable()) {
                    throw new ConnectionClosedException();
                }
                // When the new name equals the current one nothing is saved and renamed stays
                // false. The result below still reports the requested name.
                if (!newLabel.equals(theme.fallbackName)) {
                    // The rename is applied to a copy, and only that copy is passed to
                    // saveCatalog.
                    WallpaperCatalog updated = wallpaperStore.catalog.copy();
                    updated.renameEntry(id, newLabel);
                    if (!condition.isAvailable()) throw new ConnectionClosedException();
                    wallpaperStore.saveCatalog(updated);
                    BackupExecutor.scheduleRefresh();
                    renamed = true;
                }
            }
            // Run after the monitor is released, so the callback does not run while holding the
            // wallpaper store lock.
            if (renamed) {
                resetCallback.run();
            }
            try {
                // Fetched after the rename, so the catalog's media digest reflects the new name.
                JSONObject refreshed = fetchJson(group);
                return new QuizSettingsStore(refreshed, new JSONObject()
                    .put("mediaId", id)
                    .put("name", label)
                    .put("renamed", true));
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
        if ("icons".equals(group)) {
            // The body must be a JSON object. The state is read before iconLibrary handles the
            // action.
            if (!(body instanceof JSONObject request)) throw new InvalidRequestException();
            JSONObject refreshed = fetchJson(group);
            return new QuizSettingsStore(refreshed, iconLibrary.handleRequest(action, request, condition));
        }
        // Applies a transferred file as wallpaper through a job. The wallpaper revision is read
        // before the job starts and handed to the task with the file name.
        if ("files".equals(group) && "wallpaper".equals(action) && body instanceof String file) {
            JSONObject refreshed = fetchJson(group);
            AdbLink uploads = uploadManager;
            long revision = WallpaperStore.getInstance(uploads.context).getRevision();
            CatalogStore jobs = (CatalogStore) uploads.client;
            // The job source is the upload manager's sessionId plus /file-wallpaper/ and the file
            // name.
            PhoneTask job = jobs.startJob((String) uploads.sessionId + "/file-wallpaper/" + file, "应用文件为壁纸", file, condition);
            jobs.runJob(job, new WallpaperImportTask(uploads, file, revision));
            return new QuizSettingsStore(refreshed, CatalogStore.taskToJson(job));
        }
        if ("files".equals(group)) {
            // Unlike the job branches, the command runs first and the state is read afterwards, so
            // the snapshot includes the command's effect.
            JSONObject result = memoManager.handleCommand(action, body, condition);
            JSONObject freshState = fetchJson(group);
            return new QuizSettingsStore(freshState, result);
        }
        if ("memos".equals(group)) {
            // Checked again because this branch writes directly without a job.
            if (!condition.isAvailable()) {
                throw new ConnectionClosedException();
            }
            if (action.equals("save") && body instanceof JSONObject value) {
                // save takes exactly id and text strings. The id must pass isUuid, and the trimmed
                // text must be 1 to 60 characters. For example, "  milk  " is saved as milk.
                if (value.length() != 2 || !(value.opt("id") instanceof String) || !(value.opt("text") instanceof String)) {
                    throw new InvalidRequestException();
                }
                String noteId = value.optString("id");
                String noteText = value.optString("text").trim();
                if (!AppHelpers.isUuid(noteId) || noteText.isEmpty() || noteText.length() > 60) throw new InvalidRequestException();
                memoManager.memoStore().saveNote(noteId, noteText, null);
            } else if (action.equals("toggle") && body instanceof String noteId) {
                memoManager.memoStore().toggleNote(noteId, null);
            } else if (action.equals("remove") && body instanceof String noteId) {
                memoManager.memoStore().deleteNote(noteId, null);
            } else {
                throw new InvalidRequestException();
            }
            // Run once after any successful memo command.
            memoManager.onChanged.run();
            return new QuizSettingsStore(fetchJson(group), null);
        }
        if ("backup".equals(group)) {
            // Same ordering as files: the command runs, then the state is read.
            JSONObject result = backupManager.handleCommand(action, body, condition);
            JSONObject freshState = fetchJson(group);
            return new QuizSettingsStore(freshState, result);
        }
        if ("update".equals(group)) {
            UpdateStateBridge updates = updateManager;
            // The update action runs on the main thread through a fresh CatalogStore built from
            // the update manager's context. Its result is cast to JSONObject.
            JSONObject result = (JSONObject) new CatalogStore(updates.context, 10)
                .runOnMainThread(new RequestTask(4, updates, body, action), condition);
            return new QuizSettingsStore(fetchJson(group), result);
        }
        // Requires the body to be exactly Boolean.TRUE. The job source ends in /diagnostics/mark.
        if ("diagnostics".equals(group) && "mark".equals(action) && Boolean.TRUE.equals(body)) {
            JSONObject refreshed = fetchJson(group);
            AboutInfo diagnostics = diagnosticsManager;
            CatalogStore jobs = (CatalogStore) diagnostics.content;
            PhoneTask job = jobs.startJob((String) diagnostics.items + "/diagnostics/mark", "标记问题", "mark", condition);
            jobs.runJob(job, new TaskRunnable(28));
            return new QuizSettingsStore(refreshed, CatalogStore.taskToJson(job));
        }
        // Uses a different job source, /diagnostics, than mark, with a different task.
        if ("diagnostics".equals(group) && "export".equals(action) && Boolean.TRUE.equals(body)) {
            JSONObject refreshed = fetchJson(group);
            AboutInfo diagnostics = diagnosticsManager;
            CatalogStore jobs = (CatalogStore) diagnostics.content;
            PhoneTask job = jobs.startJob((String) diagnostics.items + "/diagnostics", "导出电视诊断", "export", condition);
            jobs.runJob(job, new TaskRouter(9, diagnostics));
            return new QuizSettingsStore(refreshed, CatalogStore.taskToJson(job));
        }
        if (Arrays.asList("weather", "boot", "guard", "management", "inputs").contains(group)) {
            StatusReporter reporter = serviceHub;
            // The reporter's fields are read once and cast to the types the branches below need.
            ActionRunnable9 onChanged = (ActionRunnable9) reporter.settings;
            CatalogStore worker = (CatalogStore) reporter.memoryStats;
            String prefix = (String) reporter.owner;
            CatalogStore jobs = (CatalogStore) reporter.summary;
            Context appContext = (Context) reporter.context;
            if (!condition.isAvailable()) {
                throw new ConnectionClosedException();
            }
            JSONObject result;
            if (group.equals("weather")) {
                // The refresh is refused when the weather preference enabled is false. A missing
                // value counts as enabled.
                if (action.equals("refresh") && Boolean.TRUE.equals(body)) {
                    if (!appContext.getSharedPreferences("weather", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
                        throw new ValidationException("请先开启天气", 0);
                    }
                    PhoneTask job = jobs.startJob(prefix + "/weather", "更新电视天气", "refresh", condition);
                    jobs.runJob(job, new TaskRouter(8, reporter));
                    result = CatalogStore.taskToJson(job);
                } else {
                    // Every other weather action is handed to HomePrefs with the raw body, then
                    // onChanged runs. The result is null.
                    new HomePrefs(appContext, 3).applySetting(body, action);
                    onChanged.run();
                    result = null;
                }
            } else if (!group.equals("boot")) {
                if (group.equals("management")) {
                    // Needs the body Boolean.TRUE and one of connect, disconnect or check. The
                    // action runs on the main thread.
                    if (!Boolean.TRUE.equals(body)
                        || !Arrays.asList("connect", "disconnect", "check").contains(action)) {
                        throw new IllegalArgumentException();
                    }
                    result = (JSONObject) worker.runOnMainThread(new MaintenanceCallable(reporter, action, 0), condition);
                } else if (group.equals("guard") && (action.equals("pause") || action.equals("restore"))) {
                    boolean restore = action.equals("restore");
                    // Legacy pause and restore use the same /desktopSwitch job source suffix as
                    // the desktopSwitch group's jobs.
                    PhoneTask job = jobs.startJob(
                        prefix + "/desktopSwitch",
                        restore ? "恢复原桌面" : "暂停桌面接管",
                        restore ? "legacy-restore" : "legacy-pause",
                        condition
                    );
                    jobs.runJob(job, new RemoteCommand(reporter, restore));
                    result = CatalogStore.taskToJson(job);
                } else if (group.equals("guard")) {
                    // Any other guard action runs on the main thread through MaintenanceCallable
                    // with the other mode value.
                    result = (JSONObject) worker.runOnMainThread(new MaintenanceCallable(reporter, action, 1), condition);
                } else if (group.equals("inputs") && action.equals("autoEnter")) {
                    if (!(body instanceof JSONObject)) {
                        throw new InvalidRequestException();
                    }
                    JSONObject request = (JSONObject) body;
                    // autoEnter takes exactly three keys: a Boolean enabled and string revision
                    // and startup.
                    if (request.length() != 3 || !(request.opt("enabled") instanceof Boolean)
                        || !(request.opt("revision") instanceof String)
                        || !(request.opt("startup") instanceof String)) {
                        throw new InvalidRequestException();
                    }
                    boolean enabled = request.optBoolean("enabled");
                    String revision = request.optString("revision");
                    PhoneTask job = jobs.startJob(prefix + "/inputs/autoEnter", "设置信号源开机自动进入",
                        request.toString(), condition);
                    jobs.runJob(job, new ConfigApplier(1, reporter, revision, request, enabled));
                    result = CatalogStore.taskToJson(job);
                } else {
                    // Reached for inputs actions other than autoEnter. Any other group here is
                    // refused.
                    if (!group.equals("inputs")) {
                        throw new IllegalArgumentException();
                    }
                    result = (JSONObject) worker.runOnMainThread(new RequestTask(3, reporter, body, action), condition);
                }
            } else {
                // boot takes only the action boot with a string body: quiet:hdmi, an empty string
                // for the default home entry, or a package name.
                if (!action.equals("boot") || !(body instanceof String)) {
                    throw new IllegalArgumentException();
                }
                ChildModeStore bootStore = new ChildModeStore(appContext, 0);
                String target = (String) body;
                if (target.equals("quiet:hdmi")) {
                    bootStore.setBootHdmi(true);
                } else {
                    String label = "QuietTV 首页";
                    if (!target.isEmpty()) {
                        ResolveInfo info = new LauncherResolver(appContext).findLauncherInfo(target);
                        // A package must have both a launcher entry and a launch intent, otherwise
                        // the app is reported as unavailable.
                        if (info == null || bootStore.launchIntentFor(target) == null) {
                            throw new ValidationException("此应用已不可用", 0);
                        }
                        label = info.loadLabel(appContext.getPackageManager()).toString();
                    }
                    // Checked after the package lookup and just before the write.
                    if (!condition.isAvailable()) {
                        throw new ConnectionClosedException();
                    }
                    bootStore.setBootApp(target, label);
                }
                onChanged.run();
                result = null;
            }
            // Every branch in this block returns fresh state with its result, which is null for
            // direct writes.
            return new QuizSettingsStore(fetchJson(group), result);
        }
        if ("child".equals(group) || "quiz".equals(group)) {
            // Child and quiz writes are fully validated and applied by childSettings.
            childSettings.applyChildSetting(condition, body, group, action);
            return new QuizSettingsStore(fetchJson(group), null);
        }
        if ("apps".equals(group)) {
            // renameApp and refresh are matched first. Any other apps action needs a JSON object
            // body.
            if ("renameApp".equals(action) && body instanceof JSONObject request) {
                JSONObject saved = appManager.renameApp(request, condition);
                return new QuizSettingsStore(fetchJson(group), saved);
            }
            if ("refresh".equals(action) && Boolean.TRUE.equals(body)) {
                JSONObject refreshed = fetchJson(group);
                return new QuizSettingsStore(refreshed, appManager.refresh(condition));
            }
            if (!(body instanceof JSONObject request)) throw new IllegalArgumentException();
            JSONObject refreshed = fetchJson(group);
            return new QuizSettingsStore(refreshed, appManager.performAction(action, request, condition));
        }
        if ("audio".equals(group) && "volume".equals(action)) {
            CatalogStore volume = volumeClient;
            try {
                JSONObject info = volume.getVolumeInfo();
                // Volume writes are refused when the store reports volume as unavailable, matching
                // the disabledReason in fetchConfig.
                if (!info.getBoolean("available")) {
                    throw new ValidationException("此电视音量由外部设备或系统控制", 0);
                }
                // The level must be a whole number from 0 to the reported maximum. For example,
                // with maximum 15, 7.0 gives 7 and 7.5 is rejected.
                int level = validateIntRange(0, info.getInt("maximum"), body);
                if (!condition.isAvailable()) {
                    throw new ConnectionClosedException();
                }
                ((AudioManager) ((Context) volume.host).getSystemService("audio")).setStreamVolume(3, level, 0);
            } catch (JSONException error) {
                throw new IOException(error);
            } catch (SecurityException error) {
                throw new ValidationException("电视系统不允许调节此音量", 0);
            }
            // refreshCallback runs only after a successful volume change.
            refreshCallback.run();
            JSONObject refreshed = fetchJson(group);
            return new QuizSettingsStore(refreshed, null);
        }
        if ("quick".equals(group) && "run".equals(action) && body instanceof String id) {
            JSONObject refreshed = fetchJson(group);
            CatalogStore volume = volumeClient;
            // The id must be one of ShortcutStore.allKeys. The control then runs on the main
            // thread through volumeClient.
            if (!ShortcutStore.allKeys.contains(id)) {
                throw new InvalidRequestException();
            }
            JSONObject updated = (JSONObject) volume.runOnMainThread(new RequestTask(1, volume, condition, id), condition);
            return new QuizSettingsStore(refreshed, updated);
        }
        if ("uploads".equals(group) && "begin".equals(action) && body instanceof JSONObject request) {
            JSONObject refreshed = fetchJson(group);
            return new QuizSettingsStore(refreshed, uploadManager.beginUpload(request, condition));
        }
        // A job can be cancelled only by this instance. For example, with sessionId abc, a source
        // of abc/x passes and abcd/x fails because of the slash.
        if ("uploads".equals(group) && "cancel".equals(action) && body instanceof String id) {
            PhoneTask job = client.getJob(id);
            if (job == null || !job.source.startsWith(sessionId + "/")) {
                throw new IllegalArgumentException();
            }
            client.cancelJob(job.id);
            return new QuizSettingsStore(fetchJson(group), null);
        }
        if ("screensaver".equals(group)) {
            // ifMatch is passed on as the etag that applyScreensaverSetting compares against.
            return applyScreensaverSetting(condition, body, action, ifMatch);
        }
        // This catches appearance homeBrightness before the appearance switch, so that switch's
        // homeBrightness case is not reached for this action.
        if ("appearance".equals(group) && "homeBrightness".equals(action)) {
            settings.setSetting(validateIntRange(20, 100, body), "home-wallpaper-brightness");
        } else if ("feedback".equals(group) && "keySounds".equals(action) && body instanceof Boolean) {
            settings.setSetting(body, "key-sounds");
        } else if ("feedback".equals(group) && "keySoundTheme".equals(action)) {
            // A non-string body is stored as an empty string. A sound is played right after
            // saving.
            settings.setSetting(body instanceof String ? (String) body : "", "key-sound-theme");
            SoundEffects.playSound(1);
        } else if ("greeting".equals(group) && "greeting".equals(action)) {
            settings.setSetting(validateGreetingText(body), "greeting-text");
        } else if ("wallpaper".equals(group)) {
            // Returns directly. applyWallpaperSetting runs the refresh callback itself on the
            // paths that need it.
            return applyWallpaperSetting(action, body, condition);
        } else if ("appearance".equals(group)) {
            // The Boolean cases here were already checked by the list above. layout, iconSize,
            // iconShape, clockStyle and appNames pass the body unchanged to the store.
            switch (action) {
            case "homeApps":
                settings.setSetting(body, "show-home-apps");
                break;
            case "secondNames":
                settings.setSetting(body, "show-all-apps-names");
                break;
            case "secondHideHomeApps":
                settings.setSetting(body, "hide-home-apps-on-second-screen");
                break;
            case "layout":
                settings.setSetting(body, "home-layout");
                break;
            case "iconSize":
                settings.setAppearance(body, "icon-size");
                break;
            case "iconShape":
                settings.setAppearance(body, "icon-shape");
                break;
            case "showTime":
                settings.setSetting(body, "show-time");
                break;
            case "clockStyle":
                settings.setAppearance(body, "clock-style");
                break;
            case "showDate":
                settings.setSetting(body, "show-date");
                break;
            case "showSeconds":
                settings.setSetting((Boolean) body, "show-seconds");
                break;
            case "showLunarDate":
                settings.setSetting((Boolean) body, "show-lunar-date");
                break;
            case "showMovieInfo":
                settings.setSetting((Boolean) body, "show-movie-info");
                break;
            case "appNames":
                settings.setAppearance(body, "app-title-position");
                break;
            case "homeBlurMode":
                // Any string is passed on, except that progressive is refused without OpenGL ES 3.
                if (!(body instanceof String)
                    || ("progressive".equals(body) && !QuietTvUtils.supportsOpenGlEs3(context))) {
                    throw new IllegalArgumentException();
                }
                settings.setHomeBlurMode((String) body);
                break;
            case "homeBrightness":
            case "homeBlur":
            case "homeFade":
            case "secondBrightness":
            case "secondBlur":
            case "secondFade": {
                // The side and effect come from the action name. For example, secondFade gives
                // second=true, effect fade and range 0..1200, homeBlur gives 0..100, and
                // secondBrightness gives 20..100.
                boolean second = action.startsWith("second");
                String effect = action.endsWith("Blur") ? "blur" : action.endsWith("Fade") ? "fade" : "brightness";
                settings.setWallpaperEffect(
                    second,
                    effect,
                    validateIntRange(
                        effect.equals("brightness") ? 20 : 0,
                        effect.equals("fade") ? 1200 : 100,
                        body
                    ),
                    null
                );
                break;
            }
            default:
                throw new IllegalArgumentException();
            }
        } else if ("greeting".equals(group) && "showGreeting".equals(action)) {
            settings.setSetting(body, "greeting-enabled");
        } else if ("greeting".equals(group) && "showAvatar".equals(action)) {
            // Turning the avatar on needs a valid stored file name that exists under
            // greeting-avatars. Turning it off is always allowed.
            if (Boolean.TRUE.equals(body)) {
                File avatarDir = new File(context.getFilesDir(), "greeting-avatars");
                String avatarName = settings.getGreetingAvatarFile();
                boolean valid = AvatarStore.isValidFileName(avatarName);
                File avatar = valid ? new File(avatarDir, avatarName) : null;
                if (avatar == null || !avatar.isFile())
                    throw new IllegalArgumentException();
            }
            settings.setSetting(body, "greeting-avatar-enabled");
        } else if ("weather".equals(group) && "weatherEnabled".equals(action)) {
            new HomePrefs(context, 3).setWeatherEnabled((Boolean) body);
        } else if ("dock".equals(group)) {
            applyDockSetting(action, body, condition);
        } else if ("buttons".equals(group) && "quickControlVisibility".equals(action)) {
            settings.setAppearance(body, "quick-control-visibility");
        } else if ("buttons".equals(group) && "homeButtons".equals(action)) {
            HomeButtonStore buttons = new HomeButtonStore(context);
            // Takes at most three distinct pinnable ids and saves them against the revision read
            // just before.
            buttons.saveButtons(buttons.getButtons().revision, validateStringList(body, HomeButtonStore.pinnableButtons, 3));
        } else if ("quick".equals(group)) {
            ShortcutStore store = new ShortcutStore(new File(context.getFilesDir(), "quick-controls"));
            TimedList layout = store.reload();
            // Starts from the saved layout, so add and remove work on the current list.
            ArrayList<String> ids = new ArrayList<>(layout.items);
            if ("quickControls".equals(action)) {
                // quickControls replaces the whole list with distinct known ids. reset restores
                // the defaults, add appends an id not yet present, and remove deletes a present id
                // other than desktopSettings.
                ids = validateStringList(body, ShortcutStore.allKeys, ShortcutStore.allKeys.size());
            } else if ("reset".equals(action) && Boolean.TRUE.equals(body)) {
                ids = new ArrayList<>(ShortcutStore.defaultKeys);
            } else if ("add".equals(action) && body instanceof String id) {
                if (!ShortcutStore.allKeys.contains(id) || ids.contains(id)) {
                    throw new IllegalArgumentException();
                }
                ids.add(id);
            } else if ("remove".equals(action) && body instanceof String id) {
                if ("desktopSettings".equals(id)) {
                    throw new ValidationException("桌面设置必须保留，可调整位置", 0);
                }
                if (!ids.remove(id)) {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
            // A layout rejected by validateLayout becomes a ValidationException that carries its
            // message.
            try {
                ShortcutStore.validateLayout(ids);
            } catch (IOException unsafeLayout) {
                throw new ValidationException(unsafeLayout.getMessage(), 0);
            }
            long timestamp = layout.timestamp;
            ShortcutStore.validateLayout(ids);
            // Saved with the timestamp of the layout the list was built from.
            store.update(timestamp, ids);
        } else
            throw new IllegalArgumentException();
        // Shared end for the direct writes above: refresh, then return fresh state with no result.
        refreshCallback.run();
        return new QuizSettingsStore(fetchJson(group), null);
    }

    /**
     * Adds range and select fields for appearance, plus greeting, weather, dock and buttons
     * fields. Ranges match the bounds request enforces.
     */
    public final void putAppearanceFields(JSONObject fields) throws JSONException {
        for (String prefix : new String[] { "home", "second" }) {
            // Runs once for home and once for second, giving homeBlur, homeBrightness, homeFade
            // and the matching second keys.
            putRange(fields, prefix + "Blur", "appearance", "模糊度", 0, 100, 5, "%", 1);
            putRange(fields, prefix + "Brightness", "appearance", "亮度", 20, 100, 5, "%", 1);
            // Fade is stored from 0 to 1200 in steps of 100, and divisor 1000 is sent for the
            // client's display.
            putRange(fields, prefix + "Fade", "appearance", "淡入时间", 0, 1200, 100, "秒", 1000);
        }
        putSelect(
            fields,
            "homeBlurMode",
            "appearance",
            "首页模糊方式",
            new Object[] { "uniform", "progressive" },
            new String[] { "均匀模糊", "渐进模糊" }
        );
        // The option stays listed but is marked with a reason on devices without OpenGL ES 3.
        if (!QuietTvUtils.supportsOpenGlEs3(context)) {
            fields.getJSONObject("homeBlurMode").put("disabledReason", "此设备不支持渐进模糊，保留均匀模糊");
        }
        putSelect(
            fields,
            "clockStyle",
            "appearance",
            "时钟样式",
            QuizSettingsStore.clockStyles,
            new String[] { "数字", "白色表盘", "深色表盘" }
        );
        putSelect(
            fields,
            "layout",
            "appearance",
            "排版",
            new Object[] { "classic", "gallery" },
            new String[] { "经典布局", "艺术画廊" }
        );
        putSelect(
            fields,
            "iconSize",
            "appearance",
            "图标大小",
            new Object[] { "small", "medium", "large" },
            new String[] { "小", "中", "大" }
        );
        putSelect(
            fields,
            "iconShape",
            "appearance",
            "图标外形",
            new Object[] { "rectangle", "square", "circle" },
            new String[] { "长方形", "方形", "圆形" }
        );
        putSelect(
            fields,
            "appNames",
            "appearance",
            "首页应用名称",
            new Object[] { "hidden", "below", "top-left" },
            new String[] { "不显示", "下方", "左上角" }
        );
        String[][] toggles = {
            { "showTime", "时间" }, { "showDate", "日期" }, { "showSeconds", "显示秒数" },
            { "showLunarDate", "显示农历" },
            { "homeApps", "首页应用区域" }, { "secondNames", "第二屏应用名称" },
            { "secondHideHomeApps", "第二屏隐藏首屏应用" }
        };
        for (String[] value : toggles) {
            fields.put(value[0], buildField("appearance", value[1], "toggle"));
        }
        fields.put("showGreeting", buildField("greeting", "问候语", "toggle"))
            .put("showAvatar", buildField("greeting", "显示头像", "toggle"));
        fields.put("weatherEnabled", buildField("weather", "天气", "toggle"));
        SharedPreferences settings = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        context.getSharedPreferences("dock", Context.MODE_PRIVATE);
        // Building the schema writes a default show-date copied from show-time when show-date has
        // never been set. Later reads then find a stored value.
        if (!settings.contains("show-date")) {
            settings.edit().putBoolean("show-date", settings.getBoolean("show-time", true)).apply();
        }
        // The hint is added only while the avatar is off and no valid avatar file exists. An
        // enabled avatar gets no reason.
        if (!settings.getBoolean("greeting-avatar-enabled", false)) {
            File avatarDir = new File(context.getFilesDir(), "greeting-avatars");
            String avatarName = settings.getString("greeting-avatar-file", "");
            boolean valid = AvatarStore.isValidFileName(avatarName);
            File avatar = valid ? new File(avatarDir, avatarName) : null;
            if (avatar == null || !avatar.isFile())
                fields.getJSONObject("showAvatar").put("disabledReason", "请先上传头像");
        }
        // The bounds match applyDockSetting: 70..130 for scale and 100..160 for magnification.
        putRange(fields, "dockScale", "dock", "Dock 栏大小", 70, 130, 5, "%", 1);
        putRange(fields, "dockMagnification", "dock", "放大幅度", 100, 160, 5, "%", 1);
        // Offers four limits, while applyDockSetting accepts any whole number from 5 to 12.
        putSelect(
            fields,
            "dockLimit",
            "dock",
            "显示应用上限",
            new Object[] { 5, 7, 10, 12 },
            new String[] { "5", "7", "10", "12" }
        );
        String[][] dockToggles = {
            { "dockMagnify", "聚焦放大" },
            { "globalGlass", "全局玻璃效果" },
            { "dockBackground", "Dock 背景" }
        };
        for (String[] value : dockToggles)
            fields.put(value[0], buildField("dock", value[1], "toggle"));
        // A separate entry with the same title as globalGlass. Both keys write the same
        // preference.
        fields.put("dockGlass", buildField("dock", "全局玻璃效果", "toggle"));
        putSelect(
            fields,
            "quickControlVisibility",
            "buttons",
            "快捷控制按钮",
            QuizSettingsStore.quickControlModes,
            new String[] { "始终显示", "聚焦时显示" }
        );
        fields.put("homeButtons", buildField("buttons", "首页按钮", "order"))
            .put("quickControls", buildField("quick", "快捷控制", "order"))
            .put("dockApps", buildField("dock", "Dock 应用", "order"))
            .put("gridOrder", buildField("dock", "第二屏应用顺序", "order"));
    }

    /**
     * Applies one dock action. Ranged values are checked before writing, and the order actions
     * check the connection and confirm the save.
     */
    public final void applyDockSetting(String key, Object value, Condition2 s) throws IOException {
        QuizSettingsStore settings = new QuizSettingsStore(context, 0);
        switch (key) {
        case "dockScale":
            settings.setAppearance(validateIntRange(70, 130, value), "dock-scale");
            return;
        case "dockMagnification":
            settings.setAppearance(validateIntRange(100, 160, value), "dock-magnification");
            return;
        case "dockLimit":
            settings.setAppearance(validateIntRange(5, 12, value), "dock-limit");
            return;
        case "dockMagnify":
            settings.setAppearance(value, "dock-magnify");
            return;
        case "globalGlass":
        case "dockGlass":
            settings.setAppearance(value, "global-glass");
            return;
        case "dockBackground":
            settings.setSetting(value, "show-dock-background");
            return;
        case "dockApps":
            ChildModeStore child = new ChildModeStore(context, 2);
            ArrayList<String> current = child.loadDockPackages();
            ArrayList<AppEntry3> systemApps = new LauncherResolver(context).loadDockItems(current);
            // The allowed ids are the current dock entries plus the label of each item
            // loadDockItems returns, without duplicates.
            ArrayList<String> allowed = new ArrayList<>(current);
            for (AppEntry3 item : systemApps)
                if (!allowed.contains(item.label))
                    allowed.add(item.label);
            ArrayList<String> items = validateStringList(value, allowed, 12);
            // A list longer than the dock limit is accepted only when every item is already in the
            // current dock. For example, with limit 5 and seven current entries, reordering those
            // seven passes, but adding an eighth fails.
            if (items.size() > child.getDockLimit() && !new HashSet<>(current).containsAll(items)) {
                throw new IllegalArgumentException();
            }
            if (!s.isAvailable()) {
                throw new ConnectionClosedException();
            }
            // A save that is not confirmed becomes an IOException.
            if (!child.saveDockOrder(items)) {
                throw new IOException("Dock 顺序保存未确认");
            }
            break;
        case "gridOrder":
            ArrayList<AppEntry3> apps = new LauncherResolver(context)
                .loadDockItems(new ChildModeStore(context, 2).loadDockPackages());
            ArrayList<String> labels = new ArrayList<>();
            for (AppEntry3 appEntry : apps)
                labels.add(appEntry.label);
            // The order must use every label exactly once. For example, with labels a, b, c, the
            // list c, a gets SettingsChangedException and c, a, a gets IllegalArgumentException
            // for the duplicate.
            ArrayList<String> order = validateStringList(value, labels, labels.size());
            if (order.size() != labels.size()) {
                throw new SettingsChangedException();
            }
            if (!s.isAvailable()) {
                throw new ConnectionClosedException();
            }
            if (!new HomePrefs(context, 0).saveHomeOrder(order, labels)) {
                throw new IOException("应用顺序保存未确认");
            }
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Adds the child toggle and the rest-theme, quiz-interval and grade selects.
     */
    public static void putChildFields(JSONObject fields) throws JSONException {
        fields.put("childEnabled", buildField("child", "儿童模式", "toggle"));
        putSelect(
            fields,
            "restTheme",
            "child",
            "休息屏保",
            new Object[] { 1, 0, 2 },
            new String[] { "云朵", "森林", "星空" }
        );
        putSelect(fields, "quizInterval", "quiz", "答题间隔", new Object[] { 10, 15, 20 },
            new String[] { "10 分钟", "15 分钟", "20 分钟" });
        // Grade values and labels are both taken from GRADE_LEVELS.
        putSelect(fields, "quizGrade", "quiz", "年级", CatalogStore.GRADE_LEVELS, CatalogStore.GRADE_LEVELS);
    }

    /**
     * Describes the image for the current daily source. When no entry exists for that source, only
     * source, sourceId and cached are set.
     */
    public final JSONObject dailyWallpaperJson() throws JSONException {
        WallpaperStore store = WallpaperStore.getInstance(context);
        WallpaperCatalog catalog = store.copyCatalog();
        WallpaperEntry daily = (WallpaperEntry) catalog.dailyImages.get(catalog.dailySource);
        JSONObject value = new JSONObject()
            .put("source", WallpaperCatalog.sourceTitle(catalog.dailySource, true))
            .put("sourceId", DesktopBackupManager.wallpaperSource(catalog))
            .put("cached", store.isDailyCached(daily));
        if (daily != null) {
            value.put("title", daily.title)
                .put("copyright", daily.copyright)
                .put("day", daily.day)
                .put("width", daily.width)
                .put("height", daily.height)
                .put("bytes", store.isDailyCached(daily)
                    ? store.dailyFile(daily.source, daily.slot).length() : 0L);
        }
        // Movie fields are added only when the daily entry carries a movie.
        if (daily != null && daily.movie != null) {
            value.put("movie", daily.movie.toJson().getJSONObject("movie"))
                .put("contentDate", daily.movie.contentDate)
                .put("revision", daily.movie.revision);
        }
        return value;
    }

    /**
     * Lists each catalog entry with a kind: color for default, daily for daily, video for video
     * entries, image otherwise.
     */
    public final JSONArray wallpaperList() throws JSONException {
        WallpaperStore store = WallpaperStore.getInstance(context);
        WallpaperCatalog catalog = store.copyCatalog();
        JSONArray list = new JSONArray();
        for (Object item : catalog.allEntries()) {
            ThemeInfo entry = (ThemeInfo) item;
            int width = entry.width;
            String id = entry.themeId;
            int height = entry.height;
            long bytes = entry.timestamp;
            String kind;
            if ("default".equals(id)) {
                kind = "color";
            } else if ("daily".equals(id)) {
                kind = "daily";
            } else if (entry.isVideo()) {
                kind = "video";
            } else {
                kind = "image";
            }
            // For the daily entry, the cached image's size and file length replace the entry's own
            // values. When nothing is cached, those values stay.
            if ("daily".equals(kind)) {
                WallpaperEntry daily = (WallpaperEntry) catalog.dailyImages.get(catalog.dailySource);
                if (store.isDailyCached(daily)) {
                    width = daily.width;
                    height = daily.height;
                    bytes = store.dailyFile(daily.source, daily.slot).length();
                }
            }
            list.put(new JSONObject()
                .put("id", id)
                .put("name", entry.getDisplayName(true))
                .put("kind", kind)
                .put("video", entry.isVideo())
                .put("canRename", entry.isUserTheme())
                .put("width", width)
                .put("height", height)
                .put("bytes", bytes)
                .put("durationMs", entry.length));
        }
        return list;
    }

    /**
     * Adds weather toggles and selects, and also the boot select, which belongs to the boot
     * domain.
     */
    public final void putWeatherFields(JSONObject fields) throws JSONException {
        fields.put("autoLocation", buildField("weather", "自动定位", "toggle"))
            .put("meteoFallback", buildField("weather", "Open-Meteo 备用", "toggle"))
            .put("cityCode", buildField("weather", "天气城市", "select"));
        ArrayList<String> providers = new ArrayList<>();
        ArrayList<String> providerLabels = new ArrayList<>();
        WeatherClient client = new WeatherClient(context);
        for (String provider : new String[] { "auto", "qweather", "uapi", "openweather", "openmeteo" }) {
            // Only configured providers are offered. auto gets a fixed label and the rest use
            // providerDisplayName.
            if (client.isProviderConfigured(provider)) {
                providers.add(provider);
                providerLabels.add("auto".equals(provider) ? "自动"
                    : WeatherClient.providerDisplayName(provider));
            }
        }
        putSelect(
            fields,
            "provider",
            "weather",
            "天气来源",
            providers.toArray(),
            providerLabels.toArray(new String[0])
        );
        ArrayList<String> bootValues = new ArrayList<>();
        ArrayList<String> bootLabels = new ArrayList<>();
        // The empty value is the default home entry and is always the first option, matching
        // request's empty-string boot target.
        bootValues.add("");
        bootLabels.add("QuietTV 首页");
        ChildModeStore child = new ChildModeStore(context, 0);
        for (ResolveInfo app : (Collection<ResolveInfo>) new LauncherResolver(context).queryLauncherActivities(null).values()) {
            String pkg = app.activityInfo.packageName;
            // Only packages with a launch intent are offered, matching the check request makes
            // before saving a boot app.
            if (child.launchIntentFor(pkg) != null) {
                bootValues.add(pkg);
                SharedPreferences dock = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
                String label = app.loadLabel(context.getPackageManager()).toString();
                try {
                    // A custom name from the dock app-names JSON replaces the system label.
                    // Unreadable JSON stops the schema build with IllegalStateException.
                    String custom = new JSONObject(dock.getString("app-names", "{}")).optString(pkg, "");
                    if (!custom.isEmpty()) label = custom;
                } catch (JSONException error) {
                    throw new IllegalStateException("应用名称设置无法读取", error);
                }
                bootLabels.add(label);
            }
        }
        // The HDMI option is offered only after it has been tested, using the value quiet:hdmi
        // that request handles.
        if (child.isHdmiTested()) {
            bootValues.add("quiet:hdmi");
            bootLabels.add(child.getWatchLabel());
        }
        putSelect(
            fields,
            "boot",
            "boot",
            "开机去向",
            bootValues.toArray(),
            bootLabels.toArray(new String[0])
        );
    }

    /**
     * Adds wallpaper and screensaver fields. The options depend on OpenGL ES 3 support and on the
     * current catalog.
     */
    public final void putWallpaperFields(JSONObject fields) throws IOException, JSONException {
        boolean weatherSupported = QuietTvUtils.supportsOpenGlEs3(context);
        putSelect(
            fields,
            "wallMode",
            "wallpaper",
            "切换方式",
            weatherSupported
                ? new Object[] { "fixed", "rotation", "daily", "weather" }
                : new Object[] { "fixed", "rotation", "daily" },
            weatherSupported
                ? new String[] { "固定一张", "自动轮换", "每日更新", "随天气变化" }
                : new String[] { "固定一张", "自动轮换", "每日更新" }
        );
        putSelect(
            fields,
            "dailySource",
            "wallpaper",
            "图片来源",
            new Object[] { "bing-cn", "spotlight-cn", "movie-daily" },
            new String[] { "必应", "微软壁纸", "每日电影" }
        );
        // custom is a string among the whole-minute values. request's rotation action accepts any
        // whole number from 1 to 1440.
        putSelect(
            fields,
            "rotation",
            "wallpaper",
            "轮换间隔",
            new Object[] { 1, 5, 10, 15, 30, 60, "custom" },
            new String[] { "1 分钟", "5 分钟", "10 分钟", "15 分钟", "30 分钟", "60 分钟", "自定义" }
        );
        WallpaperStore store = WallpaperStore.getInstance(context);
        WallpaperCatalog catalog = store.copyCatalog();
        fields.put("dayNight", buildField("wallpaper", "随昼夜变化", "toggle"));
        fields.put("showMovieInfo", buildField("appearance", "显示影片信息", "toggle"));
        // wallSound is listed only while a video is current. It is marked silent in rotation or
        // weather mode, which applyWallpaperSetting also enforces.
        if (catalog.isVideoCurrent()) {
            fields.put("wallSound", buildField("wallpaper", "背景声音", "toggle"));
            if (catalog.rotating || catalog.weather)
                fields.getJSONObject("wallSound").put("disabledReason", "当前方式保持静音");
        }
        Object[] idleValues = new Object[7];
        String[] idleLabels = new String[7];
        // Takes the first seven IDLE_MINUTE_OPTIONS. 0 gets the off label and others get a minutes
        // label. For example, 5 becomes "5 分钟后".
        for (int i = 0; i < 7; i++) {
            idleValues[i] = ScreensaverSettings.IDLE_MINUTE_OPTIONS[i];
            idleLabels[i] = ScreensaverSettings.IDLE_MINUTE_OPTIONS[i] == 0
                ? "关闭" : idleValues[i] + " 分钟后";
        }
        putSelect(fields, "idle", "screensaver", "闲置等待时间", idleValues, idleLabels);
        putSelect(
            fields,
            "saverContent",
            "screensaver",
            "屏保内容",
            new Object[] { "follow", "clock", "flip-clock", "custom" },
            new String[] { "跟随桌面", "数字时间", "翻页时钟", "自定义" }
        );
        CatalogStore screensaverStore = CatalogStore.getInstance(context);
        ScreensaverSettings screensaver = screensaverStore
            .getSettingsFor(WallpaperStore.getInstance(context).copyCatalog());
        fields.put("saverSound", buildField("screensaver", "屏保声音", "toggle"));
        // saverSound carries a reason unless the screensaver settings report being displayable for
        // the current catalog.
        if (!screensaver
            .isDisplayable(WallpaperStore.getInstance(context).copyCatalog())) {
            fields.getJSONObject("saverSound").put("disabledReason", "选择视频屏保后可开启");
        }
        fields.put("saverFlipSeconds", buildField("screensaver", "显示秒", "toggle"))
            .put("saverFlipSound", buildField("screensaver", "翻页声音", "toggle"));
        fields.put("saverAnalogClock", buildField("screensaver", "模拟时钟", "toggle"))
            .put("saverCalendar", buildField("screensaver", "日历", "toggle"))
            .put("saverLunarDate", buildField("screensaver", "显示农历", "toggle"))
            .put("saverSeconds", buildField("screensaver", "显示秒", "toggle"));
        putSelect(
            fields,
            "saverAnalogStyle",
            "screensaver",
            "表盘样式",
            ScreensaverClockSettings.ANALOG_STYLES,
            new String[] { "圆形", "方形" }
        );
        putSelect(
            fields,
            "saverDigitalLayout",
            "screensaver",
            "数字排版",
            ScreensaverClockSettings.DIGITAL_LAYOUTS,
            new String[] { "标准时间", "大字日期" }
        );
        fields.put("saverClock", buildField("screensaver", "显示时钟", "toggle"))
            .put("saverWeather", buildField("screensaver", "显示天气", "toggle"))
            .put("saverMedia", buildField("screensaver", "屏保素材", "select"));
        putSelect(
            fields,
            "saverClockPosition",
            "screensaver",
            "时钟位置",
            ScreensaverSettings.POSITIONS,
            new String[] { "左上角", "右上角", "居中", "左下角", "右下角" }
        );
        putSelect(
            fields,
            "saverWeatherPosition",
            "screensaver",
            "天气位置",
            ScreensaverSettings.POSITIONS,
            new String[] { "左上角", "右上角", "居中", "左下角", "右下角" }
        );
    }

    /**
     * Shares the path first, so a failed share throws before any state changes. The offered file
     * and its version counter are then updated together under the bridge's monitor, and onChanged
     * runs outside the lock.
     */
    public final void openPath(String path) throws IOException {
        FileTransferBridge files = memoManager;
        files.openStorage().share(path);
        synchronized (files) {
            files.offeredFile = path;
            files.offerVersion += 1L;
        }
        files.onChanged.run();
    }

    /**
     * Applies one wallpaper action to a snapshot of the catalog. The daily paths return
     * uploadManager's result without running refreshCallback, while the others end with a refresh
     * and the fresh wallpaper state.
     */
    public final QuizSettingsStore applyWallpaperSetting(String action, Object value, Condition2 s)
        throws IOException {
        WallpaperStore wallpaperStore = WallpaperStore.getInstance(context);
        WallpaperCatalog config = wallpaperStore.copyCatalog();
        switch (action) {
        case "wallMode":
            if (!(value instanceof String)
                || !Arrays.asList("fixed", "rotation", "daily", "weather").contains(value)) {
                throw new IllegalArgumentException();
            }
            String mode = (String) value;
            // Switching to daily is delegated to refreshDaily, with the snapshot taken first.
            if (mode.equals("daily")) {
                JSONObject refreshed = fetchJson("wallpaper");
                return new QuizSettingsStore(refreshed, uploadManager.refreshDaily(true, s));
            }
            // Weather mode needs the downloaded weather component first, then OpenGL ES 3 support.
            if (mode.equals("weather")
                && !ComponentManager.getInstance(context).isReady("weather")) {
                throw new ValidationException("需要先下载天气资源才能使用", 0);
            }
            if (mode.equals("weather") && !QuietTvUtils.supportsOpenGlEs3(context)) {
                throw new ValidationException("此电视不支持天气动态效果", 0);
            }
            // Fixed mode leaving daily goes back to lastFixed, and the default colour becomes
            // yosemite-valley. Rotation from daily starts at the local daily image or the default.
            String target = mode.equals("fixed")
                ? ("daily".equals(config.current)
                    ? config.lastFixed : config.current) : config.current;
            if (mode.equals("fixed") && "default".equals(target))
                target = "yosemite-valley";
            if (mode.equals("rotation") && "daily".equals(target)) {
                target = config.getDailyLocalOrDefault();
            }
            // Rotation needs at least two entries of the current kind. For example, one video with
            // many images is refused while a video is current.
            if (mode.equals("rotation")) {
                int required = config.isVideoCurrent()
                    ? config.videoEntries().size() : config.staticEntries().size();
                if (required < 2) {
                    throw new ValidationException("同类素材至少需要两张图片或两个视频才能轮换", 0);
                }
            }
            // Keeps the current rotation minutes and day-night setting while changing the mode and
            // target.
            wallpaperStore.applyMode(
                config.rotationMinutes,
                mode,
                target,
                config.weatherDayNight
            );
            break;
        case "dailySource": {
            if (!(value instanceof String)) {
                throw new InvalidRequestException();
            }
            JSONObject refreshed = fetchJson("wallpaper");
            // Checked after the snapshot. A string that is not a daily source is refused.
            if (!WallpaperCatalog.isDailySource((String) value)) {
                throw new InvalidRequestException();
            }
            return new QuizSettingsStore(
                refreshed,
                uploadManager.setDailySource(true, (String) value, false, true, s)
            );
        }
        case "dailyRefresh": {
            JSONObject refreshed = fetchJson("wallpaper");
            return new QuizSettingsStore(
                refreshed,
                uploadManager.refreshDaily(false, s)
            );
        }
        case "rotation":
            // The interval can be changed only while rotating, and must be a whole number of
            // minutes from 1 to 1440.
            if (!config.rotating) {
                throw new ValidationException("请先开启自动轮换", 0);
            }
            wallpaperStore.applyMode(
                validateIntRange(1, 1440, value),
                "rotation",
                config.current,
                config.weatherDayNight
            );
            break;
        case "wallSound":
            // Sound needs a current video. Turning it on is refused in rotation or weather mode,
            // while turning it off is allowed there.
            if (!config.isVideoCurrent() || ((config.rotating || config.weather)
                && Boolean.TRUE.equals(value))) {
                throw new ValidationException("当前背景方式保持静音", 0);
            }
            wallpaperStore.setEnabled((Boolean) value);
            break;
        case "dayNight":
            // Day-night can be set only in weather mode on a device with OpenGL ES 3.
            if (!config.weather || !QuietTvUtils.supportsOpenGlEs3(context))
                throw new IllegalArgumentException();
            wallpaperStore.applyMode(
                config.rotationMinutes,
                "weather",
                config.current,
                (Boolean) value
            );
            break;
        case "wallpaper":
            // The id must exist in the catalog. Picking daily goes through refreshDaily and all
            // other ids become the fixed wallpaper.
            if (!(value instanceof String) || config.findEntry((String) value) == null) {
                throw new IllegalArgumentException();
            }
            if ("daily".equals(value)) {
                JSONObject refreshed = fetchJson("wallpaper");
                return new QuizSettingsStore(
                    refreshed,
                    uploadManager.refreshDaily(true, s)
                );
            }
            wallpaperStore.setFixed((String) value);
            break;
        case "removeMedia":
            // Only user themes can be removed.
            if (!(value instanceof String) || config.findEntry((String) value) == null
                || !config.findEntry((String) value).isUserTheme()) {
                throw new IllegalArgumentException();
            }
            wallpaperStore.deleteWallpaper((String) value);
            break;
        default:
            throw new IllegalArgumentException();
        }
        refreshCallback.run();
        return new QuizSettingsStore(fetchJson("wallpaper"), null);
    }

    /**
     * Base schema entry that callers extend with options, ranges or a disabledReason.
     */
    public static JSONObject buildField(String domain, String title, String type) throws JSONException {
        return new JSONObject().put("domain", domain).put("title", title).put("type", type);
    }

    public static void putSelect(
        JSONObject fields,
        String action,
        String domain,
        String title,
        Object[] values,
        String[] labels
    ) throws JSONException {
        JSONArray options = new JSONArray();
        // Values and labels are paired by index. labels must be at least as long as values, or the
        // loop fails with an index error.
        for (int i = 0; i < values.length; ++i) {
            options.put(new JSONObject().put("value", values[i]).put("title", labels[i]));
        }
        fields.put(action, buildField(domain, title, "select").put("options", options));
    }

    public static void putRange(
        JSONObject fields,
        String action,
        String domain,
        String title,
        int min,
        int max,
        int step,
        String unit,
        int divisor
    ) throws JSONException {
        fields.put(
            action,
            buildField(domain, title, "range")
                .put("min", min)
                .put("max", max)
                .put("step", step)
                .put("unit", unit)
                .put("divisor", divisor)
        );
    }

    /**
     * The key set here is what applyScreensaverSetting hashes for its etag, so adding or renaming
     * a key changes every etag.
     */
    public static JSONObject toScreensaverJson(ScreensaverSettings settings) throws JSONException {
        JSONObject value = new JSONObject()
            .put("idle", settings.idleMinutes)
            .put("saverContent", settings.mode)
            .put("saverClock", settings.showTime)
            .put("saverWeather", settings.showWeather)
            .put("saverSound", settings.sound)
            .put("saverFlipSeconds", settings.flipShowSeconds)
            .put("saverFlipSound", settings.flipSound)
            .put("saverMedia", settings.mediaId)
            .put("saverClockPosition", settings.timePosition)
            .put("saverWeatherPosition", settings.weatherPosition);
        ScreensaverClockSettings clock = settings.clockOptions;
        return value.put("saverAnalogClock", clock.showAnalogClock)
            .put("saverAnalogStyle", clock.analogStyle)
            .put("saverDigitalLayout", clock.digitalLayout)
            .put("saverCalendar", clock.showCalendar)
            .put("saverLunarDate", clock.showLunarDate)
            .put("saverSeconds", clock.showSeconds);
    }

    /**
     * Turns CR, LF and tab into spaces, trims, then allows at most 8 UTF-16 units. For example,
     * "早上好\n" becomes "早上好", and an emoji counts as 2 of the 8.
     */
    public static String validateGreetingText(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException();
        }
        String text = ((String) value).replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        if (text.length() > 8) {
            throw new IllegalArgumentException();
        }
        for (int index = 0; index < text.length(); ++index) {
            char character = text.charAt(index);
            // control characters are rejected; surrogates must come in valid pairs
            if (character < 32 || character == 127) {
                throw new IllegalArgumentException();
            }
            if (Character.isHighSurrogate(character)) {
                index += 1;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    throw new IllegalArgumentException();
                }
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException();
            }
        }
        return text;
    }

    /**
     * Returns the strings in the order given. Each must be in allowedValues and appear once, and
     * the length limit is checked before the elements. An empty array is accepted.
     */
    public static ArrayList validateStringList(Object value, List allowedValues, int limit) {
        if (!(value instanceof JSONArray)) {
            throw new IllegalArgumentException();
        }
        JSONArray values = (JSONArray) value;
        if (values.length() > limit) {
            throw new IllegalArgumentException();
        }
        ArrayList accepted = new ArrayList();
        for (int i = 0; i < values.length(); ++i) {
            Object candidate = values.opt(i);
            if (!(candidate instanceof String) || !allowedValues.contains(candidate) || accepted.contains(candidate)) {
                throw new IllegalArgumentException();
            }
            accepted.add((String) candidate);
        }
        return accepted;
    }

    /**
     * Accepts only whole numbers within min..max inclusive. 7.0 becomes 7 and 7.5 is rejected. A
     * long such as 4294967297 is rejected because its int value, 1, differs from its double value.
     * Booleans and strings are rejected.
     */
    public static int validateIntRange(int min, int max, Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException();
        }
        Number number = (Number) value;
        double rawValue = number.doubleValue();
        int intValue = number.intValue();
        if (rawValue != (double) intValue || intValue < min || intValue > max) {
            throw new IllegalArgumentException();
        }
        return intValue;
    }

    /**
     * Holds the screensaver store's monitor across the etag check, the change and the save, so two
     * writers cannot both pass the same etag.
     */
    public final QuizSettingsStore applyScreensaverSetting(
        Condition2 condition,
        Object value,
        String field,
        String etag
    ) throws IOException {
        CatalogStore store = CatalogStore.getInstance(context);
        synchronized (store) {
            ScreensaverSettings current = store
                .getSettingsFor(WallpaperStore.getInstance(context).copyCatalog());
            try {
                // The etag must equal the SHA-256 hex of the current settings JSON. A null or
                // stale etag gets SettingsChangedException.
                if (!SettingSyncSession.sha256Hex(toScreensaverJson(current)).equals(etag))
                    throw new SettingsChangedException();
                ScreensaverSettings next;
                switch (field) {
                // Each case copies the current settings with one field changed. Idle takes a whole
                // number of minutes from 0 to 30.
                case "idle": next = current.withIdleMinutes(validateIntRange(0, 30, value)); break;
                case "saverContent":
                    if (!(value instanceof String)) throw new IllegalArgumentException();
                    next = current.withMode((String) value); break;
                case "saverClock": next = current.withShowTime((Boolean) value); break;
                case "saverWeather": next = current.withShowWeather((Boolean) value); break;
                case "saverMedia":
                    // The media id must exist in the wallpaper catalog at the time of the write.
                    if (!(value instanceof String) || WallpaperStore
                        .getInstance(context).copyCatalog().findEntry((String) value) == null)
                        throw new IllegalArgumentException();
                    next = current.withMediaId((String) value); break;
                case "saverClockPosition":
                    if (!(value instanceof String)) throw new IllegalArgumentException();
                    next = current.withTimePosition((String) value); break;
                case "saverWeatherPosition":
                    if (!(value instanceof String)) throw new IllegalArgumentException();
                    next = current.withWeatherPosition((String) value); break;
                case "saverSound":
                    next = new ScreensaverSettings(current.mediaId, current.idleMinutes,
                        current.showTime, current.showWeather, current.mode,
                        current.timePosition, current.weatherPosition, (Boolean) value,
                        current.flipShowSeconds, current.flipSound, current.clockOptions); break;
                case "saverFlipSeconds":
                    next = new ScreensaverSettings(current.mediaId, current.idleMinutes,
                        current.showTime, current.showWeather, current.mode,
                        current.timePosition, current.weatherPosition, current.sound,
                        (Boolean) value, current.flipSound,
                        current.clockOptions); break;
                case "saverFlipSound":
                    next = new ScreensaverSettings(current.mediaId, current.idleMinutes,
                        current.showTime, current.showWeather, current.mode,
                        current.timePosition, current.weatherPosition, current.sound,
                        current.flipShowSeconds, (Boolean) value,
                        current.clockOptions); break;
                case "saverAnalogClock":
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        (Boolean) value, current.clockOptions.showCalendar,
                        current.clockOptions.showSeconds, current.clockOptions.showLunarDate,
                        current.clockOptions.analogStyle,
                        current.clockOptions.digitalLayout)); break;
                case "saverAnalogStyle":
                    // A non-string style or layout is passed as null to the clock settings.
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        current.clockOptions.showAnalogClock, current.clockOptions.showCalendar,
                        current.clockOptions.showSeconds, current.clockOptions.showLunarDate,
                        value instanceof String ? (String) value : null,
                        current.clockOptions.digitalLayout)); break;
                case "saverDigitalLayout":
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        current.clockOptions.showAnalogClock, current.clockOptions.showCalendar,
                        current.clockOptions.showSeconds, current.clockOptions.showLunarDate,
                        current.clockOptions.analogStyle,
                        value instanceof String ? (String) value : null)); break;
                case "saverCalendar":
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        current.clockOptions.showAnalogClock, (Boolean) value,
                        current.clockOptions.showSeconds, current.clockOptions.showLunarDate,
                        current.clockOptions.analogStyle,
                        current.clockOptions.digitalLayout)); break;
                case "saverSeconds":
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        current.clockOptions.showAnalogClock, current.clockOptions.showCalendar,
                        (Boolean) value, current.clockOptions.showLunarDate,
                        current.clockOptions.analogStyle,
                        current.clockOptions.digitalLayout)); break;
                case "saverLunarDate":
                    next = current.withClockOptions(new ScreensaverClockSettings(
                        current.clockOptions.showAnalogClock, current.clockOptions.showCalendar,
                        current.clockOptions.showSeconds, (Boolean) value,
                        current.clockOptions.analogStyle,
                        current.clockOptions.digitalLayout)); break;
                default: throw new IllegalArgumentException();
                }
                if (!condition.isAvailable()) throw new ConnectionClosedException();
                store.saveSettings(next); refreshCallback.run();
                // Returns the new settings in the same shape fetchJson gives for screensaver, so
                // the client can compute the next etag from it.
                return new QuizSettingsStore(toScreensaverJson(next), null);
            } catch (JSONException error) { throw new IOException(error); }
        }
    }

}
