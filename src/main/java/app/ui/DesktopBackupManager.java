package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import home.quiet.tv.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class for several roles around the default home and the desktop backup, picked by the
 * constructor (and, for the {@code (Context, int)} form, by {@code kind}):
 * <ul>
 * <li>kind 1: the HOME proxy (the companion proxy-home app reached through its provider): prepare,
 * enable, pause, confirm epochs, and launching the original home;</li>
 * <li>kind 5: the desktop-backup asset store (export, restore of settings, asset files);</li>
 * <li>kind 6: inspection of the system's default HOME and its candidates;</li>
 * <li>(host, title): a sheet dialog holder with message lines and buttons;</li>
 * <li>getInstance: the child learning record (quiz) kept in the app's files;</li>
 * <li>(Context, callback): the child-mode settings face used by the phone APIs;</li>
 * <li>(Context, host): the TLS identity of the child bridge server;</li>
 * <li>the daily-wallpaper resolver and the weather overlay listener.</li>
 * </ul>
 * The Object slots hold what each role keeps; callers cast them to the type of their role.
 */
public class DesktopBackupManager implements Listener, StepControl {
    public static final Object proxyLock = new Object();
    public static final Object QUIZ_LOCK = new Object();
    /** Read by the phone bridge as the policy of the "quiz" group: writes are serialised. */
    public static final Object quizPolicy = QUIZ_LOCK;
    public static final String PROXY_ACTIVITY = "home.quiet.proxy.ProxyHomeActivity";
    public static DesktopBackupManager learningInstance;

    public final int kind;
    public final Context context;
    public Object owner;
    public Object source;
    public Object store;
    public Object dialog;
    public Object panel;
    public Object contentLayout;
    public Object session;
    public Object authenticator;
    public Object guard;
    public Object prefs;

    public DesktopBackupManager(Context context, int kind) {
        this.kind = kind;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (kind == 1) {
            HomeGuardController controller = new HomeGuardController(this.context, false, 1);
            guard = controller;
            prefs = controller.prefs;
        }
    }

    /** Sheet dialog holder on a host page. */
    public DesktopBackupManager(HostActivity host, String title) {
        this.kind = 2;
        this.context = host;
        SheetDialog sheet = new SheetDialog(host, title, null);
        owner = sheet;
        panel = sheet;
        store = sheet.dialog;
        dialog = sheet.dialog;
        source = sheet.contentLayout;
        contentLayout = sheet.contentLayout;
    }

    public DesktopBackupManager(AppManagementPanel page, String title) {
        this((HostActivity) page.activity, title);
    }

    public DesktopBackupManager(ChildModePanel page, String title) {
        this((HostActivity) page.activity, title);
    }

    /**
     * TLS identity of the child bridge server for {@code host}: an RSA key with a
     * self-signed certificate kept in files/child-bridge.p12 (source is the server socket factory
     * over it), the TV's id in store, and in owner the identity fields every reply carries: the
     * host and the certificate's SHA-256, which the phone pins.
     */
    public DesktopBackupManager(Context context, String host) {
        this.kind = 3;
        this.context = context;
        char[] password = "quiet-tv-child".toCharArray();
        File file = new File(context.getFilesDir(), "child-bridge.p12");
        try {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            if (file.isFile()) {
                try (InputStream input = new FileInputStream(file)) {
                    keys.load(input, password);
                }
            } else {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                java.security.KeyPair pair = generator.generateKeyPair();
                keys.load(null, null);
                keys.setKeyEntry("child", pair.getPrivate(), password,
                        new java.security.cert.Certificate[]{AdbSession.selfSigned(pair)});
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    keys.store(out, password);
                    out.getFD().sync();
                }
                if (!temp.renameTo(file)) throw new IOException("连接证书保存失败");
            }
            source = AppHelpers.buildServerSocketFactory(keys, password);
            SharedPreferences prefs = context.getSharedPreferences("child-mobile", 0);
            String tvId = prefs.getString("tvId", "");
            if (tvId.isEmpty()) {
                tvId = java.util.UUID.randomUUID().toString();
                prefs.edit().putString("tvId", tvId).commit();
            }
            store = tvId;
            owner = new JSONObject().put("host", host)
                    .put("certificateSha256", AppHelpers.sha256Hex(keys.getCertificate("child").getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("TLS unavailable", e);
        }
    }

    /** Child-mode settings face of the phone APIs; {@code callback} runs after each change. */
    public DesktopBackupManager(Context context, Runnable callback) {
        this.kind = 4;
        this.context = context;
        this.owner = callback;
        ChildModeAuthenticator parent = new ChildModeAuthenticator(context);
        store = parent;
        authenticator = parent;
    }

    /** Daily-wallpaper resolver over the wallpaper store and its loader. */
    public DesktopBackupManager(Context context, WallpaperStore wallpapers, WallpaperLoader loader) {
        this.kind = 7;
        this.context = context;
        this.store = wallpapers;
        this.source = loader;
    }

    /** Weather overlay listener: shows and hides the weather layer of a wallpaper view. */
    public DesktopBackupManager(WeatherView view, SettingsRouter router, HostActivity host) {
        this.kind = 8;
        this.context = host;
        this.owner = view;
        this.source = router;
    }

    /** Progress of an icon batch: {@code proof[0]} turns true once files were written. */
    public DesktopBackupManager(DownloadHandle handle, PhoneTask task, boolean[] proof) {
        this.kind = 9;
        this.context = null;
        this.owner = handle;
        this.source = task;
        this.store = proof;
    }

    /** Kind 9: stops the icon batch when the phone task or its download is cancelled. */
    @Override
    public void prepare() throws java.io.InterruptedIOException {
        ((DownloadHandle) owner).throwIfCanceled();
        ((PhoneTask) source).checkNotInterrupted();
    }

    /** Kind 9: reports how many icons of the batch are done. */
    @Override
    public void seek(int done, int total) {
        ((PhoneTask) source).updateProgress("正在替换 " + done + " / " + total, -1);
    }

    @Override
    public DownloadHandle getReader() {
        return (DownloadHandle) owner;
    }

    /** Kind 9: the last check before the batch is committed; from here on files may be written. */
    @Override
    public void release() throws java.io.InterruptedIOException {
        prepare();
        ((boolean[]) store)[0] = true;
    }

    /** Backup export writer over a backup store. */
    public DesktopBackupManager(Context context, Object backupStore) {
        this.kind = 10;
        this.context = context;
        this.store = backupStore;
    }

    // ---------------------------------------------------------------- home inspection (kind 6)

    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static Intent launcherIntent(Context context) {
        return new Intent(context, HomeActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Reads the current default HOME and the installed HOME candidates. */
    public DefaultHomeState inspectHome() {
        DefaultHomeState state = new DefaultHomeState();
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolved = pm.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> homes = pm.queryIntentActivities(homeIntent(), 0);
        state.systemHomeKnown = resolved != null && resolved.activityInfo != null;
        if (state.systemHomeKnown) {
            state.systemHome = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name).flattenToString();
            state.entryUsable = isLaunchableHome(state.systemHome, false);
        }
        for (ResolveInfo info : homes) {
            if (info.activityInfo != null) {
                state.entries.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString());
            }
        }
        // The chooser ("android" package) or nothing resolved means there is no default HOME.
        if (resolved == null || resolved.activityInfo == null || "android".equals(resolved.activityInfo.packageName)) {
            state.enabled = false;
            state.statusText = homes.isEmpty() ? "没有可用的桌面" : "未设置默认桌面";
            return state;
        }
        state.enabled = true;
        state.homeComponent = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name).flattenToString();
        CharSequence label = resolved.loadLabel(pm);
        state.label = label == null ? resolved.activityInfo.packageName : label.toString();
        state.statusText = "默认桌面：" + state.label;
        return state;
    }

    /** True when {@code flattened} names an installed, enabled, exported HOME activity. */
    public boolean isLaunchableHome(String flattened, boolean requireHome) {
        ComponentName component = flattened == null ? null : ComponentName.unflattenFromString(flattened);
        if (component == null) return false;
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(component, 0);
            if (!info.exported || !info.enabled || info.applicationInfo == null || !info.applicationInfo.enabled) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (!requireHome) return true;
        for (ResolveInfo info : pm.queryIntentActivities(homeIntent(), 0)) {
            if (info.activityInfo != null && component.getPackageName().equals(info.activityInfo.packageName)
                    && component.getClassName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------ proxy (kind 1)

    public SharedPreferences guardPrefs() {
        return (SharedPreferences) prefs;
    }

    public String proxyPackage() {
        String selected = guardPrefs().getString("proxyPackage", "");
        return selected.isEmpty() ? "home.quiet.tv.proxy" : selected;
    }

    public String proxyComponent() {
        return proxyPackage() + "/" + PROXY_ACTIVITY;
    }

    public boolean isProxyInstalled() {
        return isInstalled(proxyPackage());
    }

    public boolean isHelperInstalled() {
        return isProxyInstalled() && isLaunchableHome(proxyComponent(), true);
    }

    /** Calls the proxy's control provider ({@code content://<proxy>.control}). */
    public Bundle callProxy(Bundle extras, String method) throws IOException {
        Bundle reply;
        try {
            reply = context.getContentResolver().call(Uri.parse("content://" + proxyPackage() + ".control"), method, null, extras);
        } catch (RuntimeException e) {
            throw new IOException("代理通信失败", e);
        }
        if (reply == null) throw new IOException("代理没有响应");
        return reply;
    }

    public Bundle request(Bundle extras, String method) throws IOException {
        return callProxy(extras, method);
    }

    public static Bundle epochBundle(long epoch) {
        Bundle bundle = new Bundle();
        bundle.putLong("epoch", epoch);
        return bundle;
    }

    public long nextProxyEpoch() {
        long next = Math.max(System.currentTimeMillis(), guardPrefs().getLong("proxyEpoch", 0L) + 1L);
        guardPrefs().edit().putLong("proxyPendingEpoch", next).commit();
        return next;
    }

    /** Ready: the proxy answers, is enabled and serves the epoch this app last stored. */
    public boolean isProxyReady() {
        if (!isProxyInstalled()) return false;
        try {
            Bundle status = callProxy(null, "status");
            return status.getBoolean("valid") && status.getBoolean("enabled")
                    && status.getLong("epoch", -1L) == guardPrefs().getLong("proxyEpoch", -2L);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isProxyActive() {
        return "PROXY".equals(guardPrefs().getString("relaySource", "")) && isProxyInstalled();
    }

    public boolean hasPendingProxy() {
        return guardPrefs().getBoolean("proxyPausePending", false) || guardPrefs().contains("proxyPendingEpoch");
    }

    public boolean canUpgradeProxy(String revision) {
        // isProxyUpgradePending reads the automatic mode through a mode-0 controller's delegate.
        return new HomeGuardController(context, false, 0).isProxyUpgradePending() && revision.equals(guardPrefs().getString("proxyUpgradeRevision", ""));
    }

    /**
     * Prepares the proxy with the original home under a fresh epoch (not yet enabled), records it
     * as the guard's home and selects the proxy route.
     */
    public void prepareProxyTransition(String originalHome) throws IOException {
        synchronized (proxyLock) {
            if (originalHome == null || originalHome.isEmpty()) throw new IllegalStateException("原桌面未记录");
            if (!isProxyInstalled()) throw new IllegalStateException("未安装 HOME 代理");
            long epoch = nextProxyEpoch();
            Bundle call = epochBundle(epoch);
            call.putString("original", originalHome);
            Bundle reply = callProxy(call, "prepare");
            if (!reply.getBoolean("valid") || reply.getLong("epoch", -1L) != epoch) {
                throw new IOException("代理恢复基线未确认");
            }
            guardPrefs().edit().putString("proxyPackage", proxyPackage()).putLong("proxyEpoch", epoch)
                    .putString("proxyOriginal", originalHome).putString("proxyFirmware", Build.FINGERPRINT)
                    .putBoolean("proxySetupPending", true).remove("proxyPendingEpoch").commit();
            ((HomeGuardController) guard).setHome(ComponentName.unflattenFromString(originalHome));
            new HomeGuardController(context, false, 0).switchToRelay();
        }
    }

    /** Enables the proxy as HOME; returns "" on success or the reason it failed. */
    public String applyProxyHome() {
        synchronized (proxyLock) {
            try {
                if (!isProxyInstalled()) return "未安装 HOME 代理";
                long epoch = guardPrefs().getLong("proxyEpoch", -1L);
                if (epoch < 0L) return "代理尚未准备";
                Bundle reply = callProxy(epochBundle(epoch), "enable");
                if (!reply.getBoolean("valid", true)) return reply.getString("problem", "代理拒绝启用");
                if (!isProxyReady()) return "代理尚未就绪";
                guardPrefs().edit().putString("relaySource", "PROXY").putBoolean("proxyPausePending", false).commit();
                return "";
            } catch (IOException e) {
                return e.getMessage() == null ? "代理通信未完成" : e.getMessage();
            }
        }
    }

    /** The proxy reports that it was shown under {@code epoch}. */
    public void confirmProxyEpoch(long epoch) throws IOException {
        synchronized (proxyLock) {
            if (epoch != guardPrefs().getLong("proxyEpoch", -1L)) throw new IllegalStateException("代理版本不一致");
            callProxy(epochBundle(epoch), "confirm");
            guardPrefs().edit().putLong("proxyVisibleEpoch", epoch).putLong("proxyVisibleAt", System.currentTimeMillis())
                    .remove("proxySetupPending").commit();
        }
    }

    /** Hands HOME back to the original home through the proxy; false leaves the pause pending. */
    public boolean pauseProxy() {
        synchronized (proxyLock) {
            if (!"PROXY".equals(guardPrefs().getString("relaySource", "")) && !guardPrefs().getBoolean("proxyPausePending", false)) {
                return true;
            }
            try {
                callProxy(epochBundle(guardPrefs().getLong("proxyEpoch", -1L)), "pause");
                guardPrefs().edit().putBoolean("proxyPausePending", false).commit();
                return true;
            } catch (IOException e) {
                guardPrefs().edit().putBoolean("proxyPausePending", true).commit();
                return false;
            }
        }
    }

    /** Starts the recorded original home; false when none is recorded or it can't start. */
    public boolean launchOriginalHome(Context from) {
        String original = new QuizSettingsStore(context, 1).getOriginalHome();
        ComponentName component = original.isEmpty() ? null : ComponentName.unflattenFromString(original);
        if (component == null || !isLaunchableHome(original, false)) return false;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(component);
        if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            from.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            DiagnosticLog2.logInfo("home.original_launch_failed", e.getClass().getSimpleName());
            return false;
        }
    }

    /** "Original desktop": opens the original home, or says that it isn't available. */
    public void restore(Activity activity) {
        if (!launchOriginalHome(activity)) {
            Toast.makeText(activity, "原桌面不可用，请在维护帮助中核对", Toast.LENGTH_LONG).show();
        }
    }

    /** On the home screen: finishes a pending proxy pause left over from an earlier attempt. */
    public void offerRestore(Activity activity) {
        if (guardPrefs().getBoolean("proxyPausePending", false) && !pauseProxy()) {
            Toast.makeText(activity, "代理暂停尚未确认，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------- dialog holder (kind 2)

    public void showMessage(String text) {
        ((SheetDialog) owner).addMessage(text);
    }

    public void attachView(android.view.View focus) {
        ((SheetDialog) owner).show(focus);
    }

    /** Adds an action button to the sheet body. */
    public void runOnUi(String label, Runnable action) {
        ((SheetDialog) owner).addContentButton(label, action);
    }

    /** Adds a button to the sheet's bottom bar. */
    public void runAsync(String label, Runnable action) {
        ((SheetDialog) owner).addButtonToBar(label, action);
    }

    // ------------------------------------------------------------------- learning record (quiz)

    public static synchronized DesktopBackupManager getInstance(Context context) {
        if (learningInstance == null) {
            learningInstance = new DesktopBackupManager(context.getApplicationContext(), 11);
        }
        return learningInstance;
    }

    public static DesktopBackupManager get(Context context) {
        return getInstance(context);
    }

    public File learningFile() {
        return new File(context.getFilesDir(), "child-learning.json");
    }

    /** The stored learning record (an empty day record when none was saved yet). */
    public QuizSettingsStore loadLearningRecord() throws IOException {
        synchronized (QUIZ_LOCK) {
            File file = learningFile();
            CatalogStore bank = questionBank(context);
            if (!file.isFile()) return new QuizSettingsStore(bank, ChildModeStore.todayDate());
            JSONObject record;
            try {
                record = new JSONObject(new String(readAll(file), "UTF-8"));
            } catch (JSONException e) {
                throw new IOException("学习记录无法读取，原记录已保留", e);
            }
            return new QuizSettingsStore(bank, record);
        }
    }

    /** The bundled question bank: the math bank and the multi-subject bank in assets. */
    public static CatalogStore questionBank;

    public static synchronized CatalogStore questionBank(Context context) throws IOException {
        if (questionBank == null) {
            try (InputStream math = context.getAssets().open("child-quiz/questions.json");
                    InputStream subjects = context.getAssets().open("child-quiz/subjects.json")) {
                questionBank = new CatalogStore(math, subjects);
            }
        }
        return questionBank;
    }

    /** The stored learning record, read for its per-app lists. */
    public QuizSettingsStore settingsStore() throws IOException {
        return loadLearningRecord();
    }

    public QuizSettingsStore loadState() throws IOException {
        return loadLearningRecord();
    }

    /** Applies {@code update} to the stored record and saves it; returns the saved record. */
    public QuizSettingsStore updateLearning(JsonReadable update) throws IOException {
        synchronized (QUIZ_LOCK) {
            QuizSettingsStore record = loadLearningRecord();
            try {
                update.readFrom(record);
            } catch (JSONException e) {
                throw new IOException("学习记录更新失败", e);
            }
            File file = learningFile();
            File temp = new File(file.getPath() + ".new");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(record.primary.toString().getBytes("UTF-8"));
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) throw new IOException("学习记录保存失败");
            return record;
        }
    }

    public QuizSettingsStore submitAction(JsonReadable update) throws IOException {
        return updateLearning(update);
    }

    public QuizSettingsStore submit(JsonReadable update) throws IOException {
        return updateLearning(update);
    }

    public QuizSettingsStore save(JsonReadable update) throws IOException {
        return updateLearning(update);
    }

    @SuppressWarnings("unchecked")
    public <T> T getStore() {
        return (T) store;
    }

    // ------------------------------------------------------------ child settings face (kind 4)

    /** The phone's "child" domain: the master switch, the rest theme and the per-app rules. */
    public JSONObject childSettings() throws JSONException {
        ChildModeStore rules = new ChildModeStore(context, 1);
        return new JSONObject().put("childEnabled", rules.isChildModeOn())
                .put("restTheme", rules.getRestTheme()).put("rules", rules.loadRules());
    }

    public JSONObject usageStatus() throws JSONException {
        ChildModeStore rules = new ChildModeStore(context, 1);
        return new JSONObject().put("day", ChildModeStore.todayDate()).put("rules", rules.loadRules());
    }

    public JSONObject buildQuizState() throws IOException {
        return (JSONObject) getInstance(context).loadLearningRecord().primary;
    }

    public JSONArray listLaunchableApps() {
        JSONArray apps = new JSONArray();
        for (Object entry : new LauncherResolver(context).queryLauncherActivities(null).entrySet()) {
            Map.Entry<String, ResolveInfo> app = (Map.Entry<String, ResolveInfo>) entry;
            CharSequence label = app.getValue().loadLabel(context.getPackageManager());
            try {
                apps.put(new JSONObject().put("package", app.getKey()).put("label", label == null ? app.getKey() : label.toString()));
            } catch (JSONException ignored) {
            }
        }
        return apps;
    }

    /** Applies a phone's child/quiz setting change, then runs the refresh callback. */
    public void applyChildSetting(Condition2 condition, Object body, String group, String action) throws IOException {
        if ("quiz".equals(group)) {
            // QuizSyncHandler checks the parent grant, then applies the change named by
            // action to the learning record.
            getInstance(context).updateLearning(
                    new QuizSyncHandler(this, condition, action, body, new ChildModeStore(context, 1), 1));
        } else {
            // The "child" fields the phone pages offer: the master switch and the rest theme.
            ((ChildModeAuthenticator) store).requireVerified(condition);
            ChildModeStore rules = new ChildModeStore(context, 1);
            boolean saved;
            if ("childEnabled".equals(action) && body instanceof Boolean enabled) saved = rules.setEnabled(enabled);
            else if ("restTheme".equals(action) && body instanceof Integer theme) saved = rules.setRestTheme(theme);
            else throw new IllegalArgumentException();
            if (!saved) throw new IOException("儿童模式设置未保存");
        }
        if (owner instanceof Runnable callback) callback.run();
    }

    // ------------------------------------------------------------------ TLS identity (kind 3)

    /** The client must name this TV (its id) in its context header. */
    public void checkContext(String requested) throws IOException {
        if (requested == null || !requested.equals(store)) throw new ValidationException("请求上下文不匹配", 0);
    }

    // ----------------------------------------------------------------- daily wallpaper (kind 7)

    public static String wallpaperSource(WallpaperCatalog catalog) {
        String source = catalog == null ? "" : catalog.dailySource;
        return "movie-daily".equals(source) ? "movie-daily" : "bing-cn";
    }

    /** A cached daily entry belongs to the slot of {@code day} for {@code source}. */
    public static boolean matchesSlot(String source, String day, WallpaperEntry entry) {
        return entry != null && source.equals(entry.source) && day.equals(entry.day);
    }

    /** The resolver may fetch: the network is connected. */
    public boolean isReady() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The daily movie-wallpaper prefetch: the signed calendar entry for the day after {@code day}
     * and its image go into the movie cache, so that day's wallpaper is at hand at midnight.
     * {@code check} runs between the steps and before each write, and throws once the prefetch is
     * superseded. The cache keeps an entry of the same date and revision as it is.
     */
    public void prepareAsset(String day, IoTask check) throws IOException {
        WallpaperStore wallpapers = (WallpaperStore) store;
        WallpaperLoader loader = (WallpaperLoader) source;
        String next = CatalogStore.shiftDate(day, 1);
        check.run();
        MaintenanceEntry item = loader.fetchCalendarManifest(next, null);
        check.run();
        wallpapers.checkStorageSpace();
        File temp = new File(wallpapers.getDailyDir(), "prefetch-" + java.util.UUID.randomUUID() + ".tmp");
        try {
            loader.downloadImage(item, temp);
            check.run();
            wallpapers.getMovieCache(loader.readPublicKey()).storeCacheEntry((CinemaFeed) item.extra, temp, check);
        } finally {
            if (temp.exists() && !temp.delete()) {
                DiagnosticLog2.logInfo("wallpaper.cinema.temp_retained", "day=" + next);
            }
        }
    }

    // ------------------------------------------------------------------ weather overlay (kind 8)

    @Override
    public void hide() {
        // The overlay drew its first frame: the still background under it is hidden.
        ((WeatherView) owner).background.setVisibility(android.view.View.GONE);
    }

    @Override
    public void show() {
        // The overlay could not draw: the still background shows again.
        ((WeatherView) owner).background.setVisibility(android.view.View.VISIBLE);
    }

    // -------------------------------------------------------------- backup asset store (kind 5)

    public static File resolveAssetFile(Context context, String logicalPath) throws IOException {
        if (logicalPath == null || !(DesktopBackup.isAssetPath(logicalPath)
                || DesktopBackup.DESKTOP_ASSET.matcher(logicalPath).matches())) {
            throw new IOException("备份素材路径无效");
        }
        return new File(context.getFilesDir(), logicalPath);
    }

    public static long addSizeChecked(long total, int count) throws IOException {
        long next = total + count;
        // Backup packages are capped at 1 GiB.
        if (next > 1024L * 1024L * 1024L) throw new IOException("备份文件过大");
        return next;
    }

    public static long estimateSize(DesktopBackup backup, boolean withAssets) throws IOException {
        long size = backup.manifest.toString().length();
        if (!withAssets) return size;
        try {
            for (int i = 0; i < backup.assets.length(); i++) size += backup.assets.getJSONObject(i).getLong("bytes");
        } catch (JSONException e) {
            throw new IOException("备份素材信息无效", e);
        }
        return size;
    }

    public String sha256Of(File file, boolean verify) throws IOException {
        MessageDigest digest = DesktopBackup.sha256Digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Copies an asset into the content-addressed backup area ("desktop-backups/assets/<sha>"). */
    public void storeBackupAsset(File source, String logicalPath, String sha256) throws IOException {
        File target = resolveAssetFile(context, "desktop-backups/assets/" + sha256);
        if (target.isFile() && sha256Of(target, true).equals(sha256)) return;
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("备份素材目录不可用");
        File temp = new File(target.getPath() + ".new");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        if (!sha256Of(temp, true).equals(sha256) || !temp.renameTo(target)) {
            temp.delete();
            throw new IOException("备份素材校验失败：" + logicalPath);
        }
    }

    /** Builds a backup of the current desktop settings ({@code kind} is manual/auto/...). */
    public DesktopBackup exportBackup(String kind) throws IOException {
        try {
            // The wallpaper catalog goes without this device's daily images, which a backup never
            // carries; the screensaver settings and the cover index come from their own stores.
            WallpaperCatalog catalog = WallpaperStore.getInstance(context).copyCatalog();
            catalog.dailyImages.clear();
            JSONObject config = new JSONObject()
                    .put("desktop", prefsSection("desktop-settings", DesktopBackup.DESKTOP_FIELDS))
                    .put("weather", prefsSection("weather", DesktopBackup.WEATHER_KEYS))
                    .put("dock", prefsSection("dock", DesktopBackup.DOCK_KEYS))
                    .put("order", prefsSection("home-order", DesktopBackup.ORDER_KEYS))
                    .put("shortcuts", new JSONArray())
                    .put("wallpaper", catalog.toJson())
                    .put("screensaver", CatalogStore.getInstance(context).loadSettings(catalog).toJson())
                    .put("covers", CoverStore.getInstance(context).getManifest());
            JSONArray assets = new JSONArray();
            for (String path : DesktopBackup.collectExpectedAssets(config)) {
                File file = resolveAssetFile(context, path);
                if (!file.isFile()) throw new IOException("备份素材缺失：" + path);
                assets.put(new JSONObject().put("path", path).put("bytes", file.length()).put("sha256", sha256Of(file, true)));
            }
            return DesktopBackup.create(kind, config, assets);
        } catch (JSONException e) {
            throw new IOException("备份无法编码", e);
        }
    }

    public JSONObject prefsSection(String prefsName, java.util.Set<String> keys) throws JSONException {
        JSONObject section = new JSONObject();
        Map<String, ?> values = context.getSharedPreferences(prefsName, 0).getAll();
        for (String key : keys) {
            if (values.containsKey(key)) section.put(key, values.get(key));
        }
        return section;
    }

    /** Writes a backup's settings sections back into their preferences. */
    public void restoreDesktop(JSONObject config) throws IOException {
        try {
            restoreSection(config.getJSONObject("desktop"), "desktop-settings");
            restoreSection(config.getJSONObject("weather"), "weather");
            restoreSection(config.getJSONObject("dock"), "dock");
            restoreSection(config.getJSONObject("order"), "home-order");
            WallpaperStore.getInstance(context).restoreCatalog(config.getJSONObject("wallpaper"));
            CatalogStore.getInstance(context).saveSettings(ScreensaverSettings.fromJson(config.getJSONObject("screensaver")));
            CoverStore.getInstance(context).restoreCovers(config.getJSONObject("covers"));
        } catch (JSONException e) {
            throw new IOException("备份配置无效", e);
        }
        BackupExecutor.scheduleRefresh();
    }

    public void restoreSection(JSONObject values, String prefsName) throws IOException {
        SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, 0).edit().clear();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            QuizSettingsStore.putValue(edit, key, values.opt(key));
        }
        if (!edit.commit()) throw new IOException("桌面配置未保存");
    }

    /**
     * Writes a backup file for export (kind 10, store is the BackupStore): without assets the
     * backup JSON itself; with assets a ZIP of "backup.json" and each asset under "assets/" plus
     * its path. cancel is checked before every chunk; progress is run after each asset.
     */
    public void writeBackup(JsonEntry record, boolean withAssets, OutputStream out, Availability3 cancel, Runnable progress) throws IOException {
        if (!withAssets) {
            out.write(DesktopBackup.withAssetsFlag(record.request, false).manifest.toString().getBytes(Charsets.UTF8));
            out.flush();
            return;
        }
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
        zip.putNextEntry(new java.util.zip.ZipEntry("backup.json"));
        zip.write(DesktopBackup.withAssetsFlag(record.request, true).manifest.toString().getBytes(Charsets.UTF8));
        zip.closeEntry();
        try {
            for (int i = 0; i < record.request.assets.length(); i++) {
                JSONObject asset = record.request.assets.getJSONObject(i);
                File source = ((BackupStore) store).selectAssetSource(record, asset);
                zip.putNextEntry(new java.util.zip.ZipEntry("assets/" + asset.getString("path")));
                try (InputStream in = new FileInputStream(source)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        DesktopBackup.require("备份操作已取消", cancel == null || cancel.isAvailable());
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
                progress.run();
            }
        } catch (JSONException e) {
            throw new IOException("备份素材信息无效", e);
        }
        zip.finish();
        zip.flush();
    }

    public static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
