/*
 * Keeps a cached JSON catalog of apps and checks and dispatches per-app operations against it.
 * refreshApps lists apps through TakeoverRestorer and builds per-app JSON with actions and
 * blocking reasons in buildAppJson. It then publishes the list, the JSON, the state key and the
 * revision together under the object lock and calls onChange. getAppCatalog adds custom names to a
 * copy, and performAction runs an operation only if the app's action for it has no blocking
 * reason. getState compares a fresh state key with the one recorded for the last refresh and
 * refreshes again through the stored callback when they differ.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.maintenance.AppActionHandler;

public final class AppListService {
    /**
     * Returns the session of the current AdbLink, or null when there is none; callers treat null
     * like a disconnected session.
     */
    public static AdbSession managementService() {
        AdbLink connection = AdbLink.current();
        return connection == null ? null : (AdbSession) connection.session;
    }

    public final Context context;
    public final CatalogStore requests;
    public final String baseUrl;
    public final ActionRunnable9 onChange;
    public final ChildModeAuthenticator confirmation;
    /**
     * Starts empty, so performAction before the first successful refresh finds no entry and
     * rejects the request.
     */
    public List<AppEntry2> appList = Collections.EMPTY_LIST;
    public JSONArray apps = new JSONArray();
    /**
     * Advances on every successful refresh and also on every failed one, so observers of getState
     * see both outcomes.
     */
    public long revision;
    public boolean loaded;
    public String problem = "";
    public String stateKey = "";
    /**
     * The last owner passed to refresh, reused by getState to start further refreshes.
     */
    public Condition2 callback;

    public AppListService(Context context, CatalogStore requests, String baseUrl, ActionRunnable9 onChange, ChildModeAuthenticator confirmation) {
        this.context = context;
        this.requests = requests;
        this.baseUrl = baseUrl;
        this.onChange = onChange;
        this.confirmation = confirmation;
    }

    /**
     * Builds one object per entry with an ordered actions array in which each action has a reason
     * that is empty when usable. The revision goes into each icon URL, so each refresh gives icons
     * a new URL.
     */
    public JSONArray buildAppJson(long revision, ArrayList<AppEntry2> infos) throws IOException {
        JSONArray values = new JSONArray();
        OperationExecutor actions = new OperationExecutor(context);
        SharedPreferences settings = context.getSharedPreferences("dock", 0);
        ChildModeStore children = new ChildModeStore(context, 2);
        ArrayList<String> dock = children.loadDockPackages();
        // The limit check uses the resolved dock size, while membership for dockAdd and dockRemove
        // uses the raw stored list.
        int dockCount = children.resolveDockPackages().size();
        ChildModeStore children2 = new ChildModeStore(context, 1);
        final Set<String> launcherPackages = new LauncherResolver(context)
                .queryLauncherActivities(null).keySet();
        try {
            for (AppEntry2 info : infos) {
                final boolean overlay =
                        ComponentChecker.isExcludedPackage(
                                context,
                                info.packageName);
                JSONObject hiddenApps;
                try {
                    // Parsed again for each entry; a malformed value aborts the whole build with
                    // IllegalStateException, which the outer catch does not turn into IOException.
                    hiddenApps = new JSONObject(settings.getString("hidden-apps", "{}"));
                } catch (JSONException exception) {
                    throw new IllegalStateException("无法读取隐藏应用", exception);
                }
                boolean hidden = hiddenApps.has(info.packageName);
                boolean childHidden = children2.getRuleOrDefault(info.packageName).locked;
                String protection = actions.getProtectionReason(info, true);
                JSONArray act2 = new JSONArray();
                if (AppNameStore.isDockable(context, info)) {
                    addAction(act2, "rename", "重命名", false, "");
                }
                // Open, cover, boot, hide/show and dock actions exist only for installed, enabled
                // apps that isExcludedPackage does not flag.
                if (info.installed && info.enabled && !overlay) {
                    addAction(act2, "open", "打开应用", false,
                            childHidden || hidden ? "请先恢复应用显示" : "");
                    if (launcherPackages.contains(info.packageName)) {
                        addAction(act2, "cover", "更换封面", false, "");
                        addAction(act2, "restoreCover", "恢复默认封面", false,
                                CoverStore.getInstance(context)
                                        .hasCover(info.packageName)
                                        ? "" : "当前使用默认封面");
                    }
                    if (launcherPackages.contains(info.packageName)) {
                        addAction(act2, "boot", "设为开机应用", false, "");
                    }
                    // Hide/show appears only when the non-strict protection check gives no reason;
                    // a child-mode lock keeps it listed but blocked.
                    if (actions.getProtectionReason(info, false).isEmpty()) {
                        addAction(act2, hidden ? "show" : "hide", hidden ? "恢复显示" : "隐藏应用", false,
                                childHidden ? "请在儿童模式中恢复此应用" : "");
                    }
                    boolean docked = dock.contains(info.packageName);
                    // For an undocked hidden app, dockAdd is blocked with "请先恢复应用显示". For an
                    // undocked visible app with dockCount equal to the limit, the reason is "Dock
                    // 已满". dockRemove is never blocked.
                    addAction(act2, docked ? "dockRemove" : "dockAdd",
                            docked ? "移除首页位置" : "添加到首页", false,
                            !docked && (childHidden || hidden) ? "请先恢复应用显示" :
                                    !docked && dockCount >= children.getDockLimit() ? "Dock 已满" : "");
                }
                for (AppAction action : actions.getAvailableActions(info)) {
                    addAction(act2, action.name(), action.label, true, "");
                    // The explanation is attached to the action just appended, which is the last
                    // array element.
                    act2.getJSONObject(act2.length() - 1)
                            .put("explanation", OperationExecutor.getActionDescription(info, action));
                }
                // System uninstall is offered only without a connected management session, and
                // only for an installed, non-preinstalled app with no protection reason.
                if ((managementService() == null || !managementService().isConnected()) && !info.preinstalled
                        && info.installed && protection.isEmpty()) {
                    addAction(act2, "systemUninstall", "卸载应用", true, "");
                }
                // The encoded package name keeps the icon path valid if the id holds URL-reserved
                // characters.
                String id = URLEncoder.encode(info.packageName, "UTF-8");
                values.put(
                        new JSONObject()
                                .put("id", info.packageName)
                                .put("name", info.activityName)
                                .put("originalName", info.label)
                                .put("canRename", AppNameStore.isDockable(context, info))
                                .put("version", info.version)
                                .put("apkBytes", info.cacheSize)
                                .put("system", info.preinstalled)
                                .put("installed", info.installed)
                                .put("recoverable", info.recoverable)
                                .put("verified", info.managed)
                                .put("hidden", hidden)
                                .put("childHidden", childHidden)
                                .put("disabled", info.installed && !info.enabled)
                                .put("protected", !protection.isEmpty())
                                .put("protection", protection)
                                .put("icon", "api/resources/icon/" + id + "?v=" + revision)
                                .put("actions", act2));
            }
            return values;
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Copies apps by parsing its string form, so overlaying names never alters the cached array.
     * name is the alias or originalName, customName is the raw alias and renamed says whether an
     * alias is set.
     */
    public synchronized JSONArray getAppCatalog() throws IOException {
        try {
            JSONArray data = new JSONArray(this.apps.toString());
            AppNameStore customNames = new AppNameStore(this.context);
            for (int index = 0; index < data.length(); index++) {
                JSONObject object = data.getJSONObject(index);
                String packageName = object.getString("id");
                String alias = customNames.getAppName(packageName);
                object.put("name", customNames.getAppNameOr(packageName, object.getString("originalName")))
                        .put("customName", alias)
                        .put("renamed", !alias.isEmpty());
            }
            return data;
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    public void refreshApps() throws IOException {
        // The key is taken before listing. If state changes during the refresh, the stored key is
        // already stale and getState triggers another refresh.
        String observed = buildStateKey();
        try {
            ArrayList<AppEntry2> values = new TakeoverRestorer(this.context, 0)
                    .listApps(managementService(), Collections.EMPTY_LIST);
            long target;
            // Only the next revision is read under the lock; the slow listing and JSON building
            // run unlocked, and the second block publishes all results at once.
            synchronized (this) {
                target = this.revision + 1L;
            }
            JSONArray currentApps = buildAppJson(target, values);
            synchronized (this) {
                this.appList = values;
                this.apps = currentApps;
                this.stateKey = observed;
                this.revision = target;
                this.loaded = true;
                this.problem = "";
            }
            this.onChange.run();
        } catch (Exception exception) {
            // On failure the previous list and JSON stay in place. problem tells a failed first
            // load from a failed refresh, and revision still advances before the exception is
            // rethrown.
            synchronized (this) {
                this.problem = this.loaded
                        ? "应用目录刷新未完成，请重试" : "应用列表读取未完成，请重试";
                this.revision++;
            }
            this.onChange.run();
            throw exception;
        }
    }

    public JSONObject performAction(String operation, JSONObject request, Condition2 owner) throws IOException {
        // The request must be exactly {"package": <string>}; any extra key is rejected.
        if (request.length() != 1 || !(request.opt("package") instanceof String)) {
            throw new InvalidRequestException();
        }
        final String packageName = request.optString("package");
        AppEntry2 target = null;
        // Looks up the entry in the cached list, so a package that vanished since the last refresh
        // is refused rather than acted on.
        synchronized (this) {
            for (AppEntry2 appInfo : this.appList) {
                if (appInfo.packageName.equals(packageName)) {
                    target = appInfo;
                    break;
                }
            }
        }
        if (target == null) {
            throw new ValidationException("应用列表已变化，请刷新后重试", 0);
        }
        try {
            // The operation must appear among the app's catalog actions with an empty reason. For
            // example, "open" on a hidden app carries "请先恢复应用显示" and is rejected.
            JSONArray catalog = getAppCatalog();
            boolean supported = false;
            for (int index = 0; index < catalog.length(); index++) {
                JSONObject candidate = catalog.getJSONObject(index);
                if (packageName.equals(candidate.getString("id"))) {
                    JSONArray items = candidate.getJSONArray("actions");
                    for (int actionIndex = 0; actionIndex < items.length(); actionIndex++) {
                        JSONObject item = items.getJSONObject(actionIndex);
                        if (operation.equals(item.getString("id")) && item.optString("reason").isEmpty()) {
                            supported = true;
                        }
                    }
                }
            }
            if (!supported) {
                throw new ValidationException("当前应用状态不允许此操作，请刷新核对", 0);
            }
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        // Runs before the job starts, so a refused verification stops the operation before
        // anything is queued.
        confirmUninstall(operation, packageName, owner);
        // The job gets a URL built from baseUrl and the package name. runJob then executes an
        // AppActionHandler holding this service, the operation and the entry found above, and the
        // task's JSON is returned.
        PhoneTask task = this.requests.startJob(
                this.baseUrl + "/apps/" + packageName,
                "应用操作",
                operation,
                owner);
        this.requests.runJob(
                task,
                new AppActionHandler(this, operation, packageName, target));
        return CatalogStore.taskToJson(task);
    }

    /**
     * Joins the package catalog preview, the stored dock list and the boot-app package, so a
     * change to any of them changes the key.
     */
    public String buildSnapshotKey() throws IOException {
        final Context context = this.context;
        return PackageCatalog.getInstance(context).toPreviewJson().toString() +
                new ChildModeStore(context, 2).loadDockPackages().toString() +
                context.getSharedPreferences("boot-app", 0).getString("package", "");
    }

    public String buildStateKey() throws IOException {
        AdbSession management = managementService();
        // Adds the session generation, or -1 without a session, and the connection flag, so a
        // reconnect or a new session also changes the key.
        return buildSnapshotKey() + ":" + (management == null ? -1 : management.generation.get())
                + ":" + (management != null && management.isConnected());
    }

    /**
     * Records owner as the callback for getState. stateKey is set here only when task.started is
     * false, and the refresh itself runs through TaskRouter(7, this).
     */
    public synchronized JSONObject refresh(Condition2 owner) throws IOException {
        this.callback = owner;
        PhoneTask task = this.requests.startJob(
                this.baseUrl + "/apps/refresh",
                "读取应用列表",
                "refresh",
                owner);
        if (!task.started) {
            this.stateKey = buildStateKey();
        }
        this.requests.runJob(task, new TaskRouter(7, this));
        return CatalogStore.taskToJson(task);
    }

    public JSONObject renameApp(JSONObject request, Condition2 owner) throws IOException {
        // The request needs exactly three keys with string package and expectedAlias; name is read
        // with opt and checked below.
        if (request.length() != 3 || !(request.opt("package") instanceof String)
                || !(request.opt("expectedAlias") instanceof String)) {
            throw new InvalidRequestException();
        }
        String packageName = request.optString("package");
        Context context = this.context;
        if (!CoverStore.isValidAppId(packageName)
                || ComponentChecker.isExcludedPackage(context, packageName)) {
            throw new ValidationException("此应用不支持重命名", 0);
        }
        String originalName;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            context.getPackageManager();
            // Only packages that QuietTvUtils.isGameApp accepts can be renamed; others get the
            // same message as a removed package.
            if (!QuietTvUtils.isGameApp(info)) {
                throw new ValidationException("应用已移除，请重新选择", 0);
            }
            originalName = info.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException exception) {
            throw new ValidationException("应用已移除，请重新选择", 0);
        }
        Object alias = request.opt("name");
        String submittedAlias;
        // Submitting the original label means clearing the alias, so it skips validateAppName.
        if (originalName.equals(alias)) {
            submittedAlias = originalName;
        } else {
            submittedAlias = AppNameStore.validateAppName(alias);
        }
        AppNameStore appNames = new AppNameStore(this.context);
        String expectedAlias = request.optString("expectedAlias");
        boolean changed = false;
        // Under writeLock the stored alias must still equal expectedAlias, where an empty value
        // means no alias. A concurrent rename of the same package therefore fails with
        // SettingsChangedException instead of being overwritten.
        synchronized (QuizSettingsStore.writeLock) {
            if (!CoverStore.isValidAppId(packageName)) {
                throw new InvalidRequestException();
            }
            String updatedAlias = submittedAlias.equals(originalName)
                    ? originalName : AppNameStore.validateAppName(submittedAlias);
            String current = appNames.prefs.getString("app-names", "{}");
            AppNameStore.validateBackup(current);
            try {
                JSONObject values = new JSONObject(current);
                if (!values.optString(packageName, "").equals(expectedAlias)) {
                    throw new SettingsChangedException();
                }
                if (updatedAlias.equals(originalName)) {
                    values.remove(packageName);
                } else {
                    values.put(packageName, updatedAlias);
                }
                // Checked just before writing, so a closed connection leaves storage untouched.
                if (!owner.isAvailable()) {
                    throw new ConnectionClosedException();
                }
                String updated = values.toString();
                if (!updated.equals(current)) {
                    // If commit fails, the previous JSON is written back before the error is
                    // reported.
                    if (!appNames.prefs
                            .edit().putString("app-names", updated).commit()) {
                        appNames.prefs
                                .edit().putString("app-names", current).commit();
                        throw new IOException("名称保存失败，请检查存储空间后重试");
                    }
                    changed = true;
                }
            } catch (JSONException exception) {
                throw new IOException("应用名称无法保存", exception);
            }
        }
        // Listeners are notified only after the settings lock has been released.
        if (changed) {
            this.onChange.run();
        }
        try {
            // The reply is read back from storage rather than taken from the request.
            return new JSONObject()
                    .put("package", packageName)
                    .put("name", appNames.getAppNameOr(packageName, originalName))
                    .put("renamed", !appNames.getAppName(packageName).isEmpty())
                    .put("persisted", true);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    public void confirmUninstall(String operation, String packageName, Condition2 owner)
            throws IOException {
        // Both uninstall operation names lead to verification, but only for packages that child
        // mode locks.
        if (operation.equals("UNINSTALL")
                || operation.equals("systemUninstall")) {
            ChildModeStore childMode = new ChildModeStore(context, 1);
            if (childMode.lockedPackages(Collections.singleton(packageName))
                    .contains(packageName)) {
                this.confirmation.requireVerified(owner);
            }
        }
    }

    /**
     * An empty blocker marks the action usable; performAction checks reason for exactly this.
     */
    public static void addAction(JSONArray values, String id, String label, boolean danger, String blocker)
            throws JSONException {
        values.put(
                new JSONObject()
                        .put("id", id)
                        .put("title", label)
                        .put("danger", danger)
                        .put("reason", blocker));
    }

    public synchronized JSONObject getState() throws IOException, JSONException {
        // Runs under the object lock. When loaded, a callback is set and still available, and the
        // state key has changed, a refresh is started before the snapshot is built.
        long packageRevision = PackageCatalog.getInstance(this.context)
                .toPreviewJson().optLong("packages");
        String presentation = buildSnapshotKey();
        if (this.loaded && this.callback != null && this.callback.isAvailable()
                && !buildStateKey().equals(this.stateKey)) {
            refresh(this.callback);
        }
        ArrayList<String> packageNames = new ArrayList<>();
        for (AppEntry2 info : this.appList) {
            packageNames.add(info.packageName);
        }
        // uninstallParentApps lists, in cached-list order, the packages that child mode locks,
        // which are the ones confirmUninstall asks verification for.
        Set<String> parentApps = new ChildModeStore(this.context, 1).lockedPackages(packageNames);
        JSONArray parentCandidates = new JSONArray();
        for (String packageName : packageNames) {
            if (parentApps.contains(packageName)) {
                parentCandidates.put(packageName);
            }
        }
        return new JSONObject()
                .put("packageRevision", packageRevision)
                .put("presentation", presentation)
                .put("appsRevision", this.revision)
                .put("namesRevision",
                        this.context.getSharedPreferences("dock", 0)
                                .getString("app-names", "{}"))
                .put("appsLoaded", this.loaded)
                .put("appsProblem", this.problem)
                .put("managementConnected",
                        managementService() != null && managementService().isConnected())
                .put("uninstallParentApps", parentCandidates);
    }
}
