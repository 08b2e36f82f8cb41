/*
 * Coordinates the update check, APK download, verification and installation for the app as a
 * process-wide singleton. Install progress (attempt id, route, session id, phase, target version
 * and diagnostics) is persisted in the "application-updates" preferences, so the constructor can
 * notice an unfinished install after a restart. Blocking work is queued as task objects on one
 * single-thread executor, and generation counters let cancel calls invalidate work already queued.
 * State changes are published through notifyStateChanged, which snapshots the fields, logs the
 * state line when it changes and calls each listener. reconcileInstall compares the installed
 * package with the manifest and the saved pending version to detect a completed install.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.core.StatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateManager {
    /**
     * Created lazily by getInstance and never reset.
     */
    public static UpdateManager instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so queued tasks run one at a time in submission order.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Called back from notifyStateChanged; being a HashSet, duplicates collapse and call order is
     * undefined.
     */
    public final HashSet<UpdateCheckTask> listeners = new HashSet<>();
    public final SharedPreferences prefs;
    public final Context appContext;
    public final File updatesDir;

    public boolean checking;
    public boolean downloading;
    public boolean verifying;
    public boolean switchingSession;
    public boolean installing;
    public boolean readyToInstall;
    public boolean awaitingReadback;
    /**
     * -1 means no session; persisted under "installSession".
     */
    public volatile int installSessionId = -1;
    /**
     * Starts at 1; startInstall and the fallback set 2, failWith sets 11, a cancelled file install
     * sets 12, a restored unfinished install sets 13, and reconcileInstall sets 10 once the target
     * version is installed.
     */
    public int phase = 1;
    public String lastError = "";
    public String attemptId = "";
    public String installRoute = "";
    public long installStartedAt = -1L;
    public ApkMetadata availableUpdate;
    public String statusMessage = "";
    public long downloadedBytes;
    public long totalBytes;
    public String downloadError = "";
    public UpdateDownloader downloadTask;
    public UpdateDownloader verifyTask;
    /**
     * checkForUpdate passes the incremented value to its task and checkCancelled increments it
     * without starting one, so a cancelled task's captured value no longer equals the current one;
     * verifyGeneration works the same way for downloads.
     */
    public volatile int checkGeneration;
    public volatile int verifyGeneration;
    public boolean uiDirty;
    public ApkMetadata pendingUpdate;
    public File installFile;
    public Intent pendingIntent;
    public boolean installFallback;
    public byte[] cachedBytes;
    public long lastProgressTime;
    /**
     * wallBaseMillis and elapsedBaseMillis are set together on the first currentTimeMs call; zero
     * means not yet set.
     */
    public long wallBaseMillis;
    public long elapsedBaseMillis;
    public PackageCatalog manifest;
    public final File manifestFile;
    public String manifestError = "";
    public String lastStateLine = "";
    public UpdateRecord installTarget;

    /**
     * Restores the saved attempt before anything reads it: the route defaults to legacy_file below
     * API 24 and content otherwise.
     */
    public UpdateManager(Context context) {
        this.appContext = context;
        prefs = context.getSharedPreferences("application-updates", Context.MODE_PRIVATE);
        updatesDir = new File(context.getFilesDir(), "updates");
        manifestFile = new File(context.getFilesDir(), "update-manifest.json");
        attemptId = prefs.getString("installAttempt", "");
        installStartedAt = prefs.getLong("diagnosticInstallStarted", -1L);
        installRoute = prefs.getString(
                "installRoute",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                        ? "legacy_file"
                        : "content");
        if (ComponentChecker.supportsSessionInstall(Build.VERSION.SDK_INT)) {
            installSessionId = prefs.getInt("installSession", -1);
            installFallback = prefs.getBoolean("installFallback", false);
            // A saved session id outranks the saved route, since the session route is the only one
            // that creates one.
            if (installSessionId >= 0) {
                installRoute = "session";
            }
            // A non-empty saved installPhase means a previous install never reached success or
            // failure, because both paths remove that key.
            if (!prefs.getString("installPhase", "").isEmpty()) {
                phase = 13;
                lastError = "上次安装尚未完成，可重试";
                uiDirty = true;
            }
        }
        // Must run after the fields above are restored, because snapshotState reads them and the
        // saved installPhase.
        if (snapshotState().category == 4) {
            phase = 4;
            uiDirty = true;
        }
        worker.execute(new TaskRunnable2(this, context, 20));
    }

    /**
     * Synchronized so concurrent first calls build one instance; it keeps the application context
     * rather than the caller's context.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The "verify" reason wins over any exception type; otherwise only UpdatePreparationException
     * reasons get specific messages. Example: reason "copy" with a preparation failure whose
     * reason is "storage_full" returns the storage message.
     */
    public static String errorMessageFor(String reason, Exception failure) {
        if ("verify".equals(reason)) {
            return "安装包校验失败，请重新下载";
        }
        if (failure instanceof UpdatePreparationException) {
            switch (((UpdatePreparationException) failure).reason) {
                case "directory_unavailable":
                    return "安装文件目录不可用，请通过电脑更新";
                case "storage_full":
                    return "电视存储空间不足，无法准备安装文件，请释放空间后重试";
                case "copy_mismatch":
                    return "安装文件副本校验失败，请重试";
                default:
                    return "安装文件读写失败，请重试或通过电脑更新";
            }
        }
        return "安装文件读写失败，请重试";
    }

    /**
     * Reads in 4096-byte chunks and throws before writing a chunk that would push the total past
     * maxBytes, so exactly maxBytes is accepted. Example: maxBytes 5000, chunks of 4096 then 4096
     * gives 8192 > 5000 and throws. The try-with-resources also closes input.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        try (InputStream ignored = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maxBytes) {
                    throw new IOException("Update cache too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Disconnecting the active connection unblocks a worker stuck in network I/O; the cancelled
     * flag covers the time before a connection exists.
     */
    public synchronized void checkCancelled() {
        checkGeneration++;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
            HttpURLConnection activeConnection = downloadTask.activeConnection;
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
        downloadTask = null;
        checking = false;
        notifyStateChanged();
    }

    /**
     * Same pattern as checkCancelled for the task started by startDownload, but also clears the
     * verifying and switching flags.
     */
    public void cancelDownload() {
        verifyGeneration++;
        if (verifyTask != null) {
            verifyTask.cancelled = true;
            HttpURLConnection activeConnection = verifyTask.activeConnection;
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
        verifyTask = null;
        downloading = false;
        verifying = false;
        switchingSession = false;
        notifyStateChanged();
    }

    /**
     * Ignored while a check or download runs; when offline only a manual check reports a message.
     */
    public void checkForUpdate(boolean manual) {
        if (checking || downloading) {
            return;
        }
        if (!isNetworkConnected()) {
            if (manual) {
                statusMessage = "网络未连接";
                notifyStateChanged();
            }
            return;
        }
        checking = true;
        statusMessage = "";
        int generation = ++checkGeneration;
        downloadTask = new UpdateDownloader(new InstallSessionStore(this));
        // Listeners are notified before queuing, so they see checking=true before the worker can
        // finish.
        notifyStateChanged();
        worker.execute(new TaskRunnable4(this, downloadTask, generation, 4));
    }

    /**
     * Forgets the current session in memory and preferences; a valid old id is kept under
     * "installCleanup" so startInstall can recover it and abandonSession can clear it later.
     */
    public void clearInstallSession() {
        int sessionId = installSessionId;
        installSessionId = -1;
        pendingIntent = null;
        SharedPreferences.Editor editor = prefs.edit()
                .remove("installSession")
                .remove("installPhase");
        if (sessionId >= 0) {
            editor.putInt("installCleanup", sessionId);
        }
        editor.apply();
    }

    /**
     * Uses the diagnostic fields that startInstall persisted, so it still works after a restart;
     * does nothing when no package was recorded. The signer set is copied into a new HashSet
     * before the report is queued on the worker.
     */
    public void submitDiagnostics(Boolean succeeded) {
        String attempt = attemptId;
        String route = installRoute;
        SharedPreferences preferences = prefs;
        String packageName = preferences.getString("diagnosticPackage", "");
        String versionName = preferences.getString("diagnosticVersion", "");
        long versionCode = preferences.getLong("diagnosticCode", -1L);
        Set<String> signerSet = preferences.getStringSet("diagnosticSigners", Collections.emptySet());
        HashSet<String> signers = new HashSet<>(signerSet);
        if (!packageName.isEmpty()) {
            OnlineUpdateReport report = new OnlineUpdateReport(this, attempt, route, packageName, versionName, versionCode, signers, succeeded);
            worker.execute(report);
        }
    }

    public void logUpdateEvent(int code, String step, String failedStage) {
        QuietTvUtils.logInstallStage(
                "online_update",
                attemptId,
                installRoute,
                step,
                code,
                installStartedAt,
                prefs.getString("diagnosticIdentity", "identity=unknown"),
                failedStage);
    }

    /**
     * Requires an available update and no running download or install; progress is reset and the
     * expected size is taken from the metadata before the task is queued.
     */
    public void startDownload() {
        ApkMetadata update = availableUpdate;
        if (update == null || downloading || installing) {
            return;
        }
        if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
            downloadError = "无法创建更新目录";
            notifyStateChanged();
            return;
        }
        readyToInstall = false;
        downloading = true;
        verifying = false;
        downloadError = "";
        downloadedBytes = 0;
        totalBytes = update.bytes;
        lastProgressTime = 0;
        int generation = ++verifyGeneration;
        verifyTask = new UpdateDownloader(new InstallSessionStore(this));
        notifyStateChanged();
        worker.execute(new ThreadTask(this, verifyTask, update, generation, 28));
    }

    /**
     * The session id is captured before clearInstallSession resets it to -1, so both the log and
     * the task below get the real id.
     */
    public void parseLength(String reason) {
        logUpdateEvent(installSessionId, "fallback", "reason=" + reason);
        int session = installSessionId;
        clearInstallSession();
        ApkMetadata update = pendingUpdate;
        // Falls back to the legacy file route only once (installFallback false), only with a
        // pending update, and only for the two reasons listed; anything else abandons the session
        // and fails.
        boolean sessionFallback = !installFallback
                && update != null
                && ("session_unsupported".equals(reason)
                        || "confirmation_missing".equals(reason));
        if (!sessionFallback) {
            worker.execute(new CleanupTask(this, session, 4));
            failWith(ComponentChecker.failureMessage(reason));
            return;
        }
        installFallback = true;
        installing = true;
        uiDirty = false;
        phase = 2;
        installRoute = "legacy_file";
        // Persisting phase "preparing" with the new route lets a restart see this fallback as an
        // unfinished install.
        prefs.edit()
                .putBoolean("installFallback", true)
                .putString("installPhase", "preparing")
                .putString("installRoute", installRoute)
                .apply();
        DiagnosticLog2.logInfo("update.install.fallback",
                "attempt=" + attemptId
                        + " from=session to=legacy_file reason=" + reason + " session=" + session);
        notifyStateChanged();
        worker.execute(new TaskRunnable4(this, session, update, 5));
    }

    /**
     * Named by content hash, so each distinct APK gets its own path and the same hash always maps
     * to the same file. Example: sha256 "ab12" gives updates/ab12.apk.
     */
    public File apkFileFor(ApkMetadata update) {
        return new File(updatesDir, update.sha256 + ".apk");
    }

    /**
     * Handles the return from a file-based install; acts only when the snapshot's category is 4.
     */
    public void onInstallResult(Intent data, int resultCode) {
        if (snapshotState().category != 4) {
            return;
        }
        // Integer.MIN_VALUE marks a missing intent or extra and is treated like a non-negative
        // status, as pending.
        int status = data == null
                ? Integer.MIN_VALUE
                : data.getIntExtra(
                "android.intent.extra.INSTALL_RESULT",
                Integer.MIN_VALUE);
        // Runs first so that phase 10 already reflects an install that completed before this
        // result arrived.
        reconcileInstall();
        boolean installed = phase == 10;
        String outcome;
        // Status mapping: >= 0 or missing gives pending, -115 cancelled, -7 conflict, -4
        // storage_full; otherwise "install_failed" when the platform reason is "unknown", else the
        // legacy description. Example: -4 leads to setErrorAndPhase(storage message, 11).
        if (status >= 0 || status == Integer.MIN_VALUE) {
            outcome = "pending";
        } else if (status == -115) {
            outcome = "cancelled";
        } else if (status == -7) {
            outcome = "conflict";
        } else if (status == -4) {
            outcome = "storage_full";
        } else if ("unknown".equals(ComponentChecker.describePlatformReason(null, status))) {
            outcome = "install_failed";
        } else {
            outcome = ComponentChecker.describeLegacyStatus(
                    7,
                    status,
                    null);
        }
        DiagnosticLog2.logInfo(
                "update.install.file_result",
                "attempt=" + attemptId
                        + " result=" + (resultCode == Integer.MIN_VALUE
                        ? "unavailable" : resultCode)
                        + " status=" + (status == Integer.MIN_VALUE
                        ? "unavailable" : status)
                        + " outcome=" + (installed ? "installed" : outcome));
        logUpdateEvent(
                -1,
                "file_return",
                "statusNamespace=activity_result"
                        + " result=" + QuietTvUtils.formatStatus(resultCode)
                        + " legacyStatus=" + QuietTvUtils.formatStatus(status)
                        + " platformReason="
                        + ComponentChecker.describePlatformReason(null, status));
        if (!installed) {
            submitDiagnostics(false);
        }
        if (installed) {
            notifyStateChanged();
        } else if ("pending".equals(outcome)) {
            phase = 4;
            uiDirty = true;
            notifyStateChanged();
        } else {
            setErrorAndPhase(
                    ComponentChecker.failureMessage(outcome),
                    "cancelled".equals(outcome)
                            ? 12
                            : 11);
        }
    }

    /**
     * Reconciles and notifies even when no check follows, so listeners always see fresh install
     * state.
     */
    public void maybeAutoCheck() {
        reconcileInstall();
        notifyStateChanged();
        if (checking || downloading || !isNetworkConnected()) {
            return;
        }
        long now = currentTimeMs();
        long lastSuccess = prefs.getLong("success", 0L);
        long lastFailure = prefs.getLong("failure", 0L);
        // A check is due after 24 hours (86400000 ms) since the last success and 30 minutes
        // (1800000 ms) since the last failure; a missing timestamp or one in the future also
        // counts as due. Example: success 25 h ago and failure 10 min ago gives daily true and
        // retry false, so no check.
        boolean dailyDue = lastSuccess == 0L
                || now < lastSuccess
                || now - lastSuccess >= 86400000L;
        boolean retryDue = lastFailure == 0L
                || now < lastFailure
                || now - lastFailure >= 1800000L;
        if (dailyDue && retryDue) {
            checkForUpdate(false);
        }
    }

    public void startInstall() {
        if (installing) {
            return;
        }
        // With category 4 a retry is treated as returning from the file installer instead of
        // starting again.
        if (snapshotState().category == 4) {
            onInstallResult(null, Integer.MIN_VALUE);
            return;
        }
        ApkMetadata update = availableUpdate;
        if (!readyToInstall || update == null || verifying || downloading) {
            failWith("更新状态已变化，请重新检查");
            return;
        }
        // A leftover session, current or saved for cleanup, is recovered first on devices that
        // support session installs, before any new attempt begins.
        int staleSession = installSessionId >= 0
                ? installSessionId
                : prefs.getInt("installCleanup", -1);
        if (ComponentChecker.supportsSessionInstall(Build.VERSION.SDK_INT)
                && staleSession >= 0) {
            String recoverAttempt = attemptId;
            installing = true;
            uiDirty = false;
            notifyStateChanged();
            worker.execute(new TaskRunnable4(
                    this,
                    staleSession,
                    recoverAttempt,
                    2));
            return;
        }
        // A fresh hex attempt id from nanoTime tags every log and diagnostic of this attempt.
        attemptId = Long.toHexString(System.nanoTime());
        pendingUpdate = update;
        installFile = null;
        pendingIntent = null;
        installStartedAt = SystemClock.elapsedRealtime();
        installSessionId = -1;
        installFallback = false;
        installing = true;
        uiDirty = false;
        phase = 2;
        lastError = "";
        installRoute = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? "legacy_file"
                : "content";
        // Everything needed to resume, reconcile or report this attempt is written before the
        // worker starts, so the state survives a restart mid-install.
        prefs.edit()
                .remove("installSession")
                .putString("installPhase", "preparing")
                .putString("installHash", update.sha256)
                .putString("installAttempt", attemptId)
                .putBoolean("installFallback", false)
                .putString("installRoute", installRoute)
                .putString("pendingVersion", update.owner.versionName)
                .putLong("pendingCode", update.versionCode)
                .putLong("diagnosticInstallStarted", installStartedAt)
                .putString("diagnosticIdentity", QuietTvUtils.describeTarget(
                        update.packageName,
                        update.owner.versionName,
                        update.versionCode,
                        update.sha256,
                        update.signerSha256))
                .putString("diagnosticPackage", update.packageName)
                .putString("diagnosticVersion", update.owner.versionName)
                .putLong("diagnosticCode", update.versionCode)
                .putStringSet("diagnosticSigners", new HashSet<>(update.signerSha256))
                .apply();
        notifyStateChanged();
        worker.execute(new UpdateInstallTask(this, update, 0));
    }

    public String describeUpdate(ApkMetadata update) {
        return "version=" + update.owner.versionName
                + " build=" + update.versionCode
                + " api=" + Build.VERSION.SDK_INT
                + " route=" + installRoute;
    }

    public void failWith(String error) {
        setErrorAndPhase(error, 11);
    }

    /**
     * Removing installPhase stops the next start from treating this attempt as unfinished.
     */
    public void setErrorAndPhase(String error, int nextPhase) {
        phase = nextPhase;
        lastError = error;
        uiDirty = true;
        prefs.edit().remove("installPhase").apply();
        notifyStateChanged();
    }

    public void notifyStateChanged() {
        TileStyle snapshot = snapshotState();
        String stateLine = "check=" + (snapshot.kind == 1 ? "IDLE"
                : snapshot.kind == 2 ? "CHECKING"
                : snapshot.kind == 3 ? "FAILED"
                : "null")
                + " download=" + (snapshot.phase == 1 ? "IDLE"
                : snapshot.phase == 2 ? "DOWNLOADING"
                : snapshot.phase == 3 ? "SWITCHING"
                : snapshot.phase == 4 ? "VERIFYING"
                : snapshot.phase == 5 ? "READY"
                : snapshot.phase == 6 ? "FAILED"
                : "null")
                + " install=" + StatusCodes.getUpdateStepName(snapshot.level)
                + " savedInstall=" + StatusCodes.getUpdateStepName(snapshot.category)
                + " attempt=" + snapshot.label
                + " session=" + snapshot.offset
                + " canDispatch=" + snapshot.isWide
                + " canConfirm=" + snapshot.isSpecial
                + " canRetryFile=" + snapshot.isCompact
                + " needsReadback=" + snapshot.isEnabled;
        // Logs only when the line differs from the last one, so repeated notifications with
        // unchanged state stay silent.
        if (!stateLine.equals(lastStateLine)) {
            lastStateLine = stateLine;
            DiagnosticLog2.logInfo("update.state", stateLine);
        }
        // Iterates over a copy so a listener can add or remove itself during the callback without
        // a ConcurrentModificationException.
        List<UpdateCheckTask> snapshotList = new ArrayList<>(listeners);
        for (UpdateCheckTask listener : snapshotList) {
            listener.runUpdateAction();
        }
    }

    // Wall-clock time fixed once, then advanced by the monotonic clock.
    public long currentTimeMs() {
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // The first call fixes the base; later changes to the wall clock do not move the result.
        // Example: first call wall 1000000 and elapsed 500, later elapsed 2500 returns 1002000.
        // The base is per process.
        if (wallBaseMillis == 0L) {
            wallBaseMillis = wall;
            elapsedBaseMillis = elapsed;
        }
        return wallBaseMillis + (elapsed - elapsedBaseMillis);
    }

    /**
     * A missing manager or any RuntimeException from the system service counts as offline.
     */
    public boolean isNetworkConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Recomputes the best release for the installed package and detects a finished install from
     * the saved pending version.
     */
    public void reconcileInstall() {
        try {
            DeviceSnapshot installed = UpdateInstaller.installedInfo(appContext);
            ApkMetadata latest = manifest == null ? null : manifest.findBestRelease(installed);
            ApkMetadata previous = availableUpdate;
            // Changed means a release appeared, disappeared or has a different sha256; only then
            // are readiness and progress reset, so an unchanged release keeps its download state.
            boolean updateChanged = previous == null
                    ? latest != null
                    : latest == null || !previous.sha256.equals(latest.sha256);
            availableUpdate = latest;
            manifestError = manifest != null && latest == null
                    ? manifest.explainNoUpdate(installed)
                    : "";
            if (updateChanged) {
                readyToInstall = false;
                downloadedBytes = 0;
                downloadError = "";
            }
            String pendingVersion = prefs.getString("pendingVersion", "");
            long pendingCode = prefs.getLong("pendingCode", 0);
            // The install counts as complete when both the installed build is at least pendingCode
            // and the installed version name compares at least equal to pendingVersion; the
            // success report is queued before the keys it needs are cleared.
            if (!pendingVersion.isEmpty()
                    && installed.version >= pendingCode
                    && PackageCatalog.compareVersions((String) installed.key, pendingVersion) >= 0) {
                submitDiagnostics(true);
                prefs.edit()
                        .remove("pendingVersion")
                        .remove("pendingCode")
                        .remove("installSession")
                        .remove("installPhase")
                        .remove("installHash")
                        .remove("installFallback")
                        .remove("installRoute")
                        .apply();
                installSessionId = -1;
                pendingIntent = null;
                phase = 10;
                uiDirty = true;
                DiagnosticLog2.logInfo("update.install.reconciled",
                        "result=installed version=" + installed.key
                                + " build=" + installed.version);
            }
            // Restores pendingUpdate after a restart when the saved installHash matches the
            // current release.
            if (pendingUpdate == null
                    && availableUpdate != null
                    && availableUpdate.sha256.equals(prefs.getString("installHash", ""))) {
                pendingUpdate = availableUpdate;
            }
            // A release whose readyHash matches and whose APK file exists is reverified instead of
            // downloaded again; verifying is set before queuing, so repeated calls queue one task.
            if (!downloading
                    && !verifying
                    && availableUpdate != null
                    && !readyToInstall
                    && availableUpdate.sha256.equals(prefs.getString("readyHash", ""))
                    && (availableUpdate == null ? null : apkFileFor(availableUpdate)).isFile()) {
                verifying = true;
                ApkMetadata verifiedUpdate = availableUpdate;
                worker.execute(new UpdateInstallTask(this, verifiedUpdate, 1));
            }
        } catch (IOException error) {
            // Failing to read the installed package leaves no release and nothing ready to
            // install.
            availableUpdate = null;
            readyToInstall = false;
            statusMessage = "无法读取本机安装信息，请重试";
        }
    }

    /**
     * Returns true for a negative id since there is nothing to abandon; a session the installer no
     * longer knows also counts as abandoned.
     */
    public boolean abandonSession(int sessionId) {
        if (sessionId < 0) {
            return true;
        }
        boolean abandoned;
        try {
            PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
            if (installer.getSessionInfo(sessionId) != null) {
                installer.abandonSession(sessionId);
            }
            DiagnosticLog2.logInfo("update.install.session", "step=abandon session=" + sessionId);
            abandoned = true;
        } catch (RuntimeException error) {
            DiagnosticLog2.logError("update.install.abandon_failed",
                    "session=" + sessionId, error);
            abandoned = false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A failed abandon is saved for a later retry; a success clears the saved id only if it is
        // this one, so another pending cleanup is kept. Both use commit, which writes
        // synchronously.
        if (!abandoned) {
            editor.putInt("installCleanup", sessionId).commit();
        } else if (prefs.getInt("installCleanup", -1) == sessionId) {
            editor.remove("installCleanup").commit();
        }
        return abandoned;
    }

    /**
     * The exception's sessionId field carries the reason string, path the step and code the
     * session id, as the log lines below use them.
     */
    public void onPrepareFailed(UpdateSessionException error) {
        logUpdateEvent(error.code,
                "failed",
                "failedStage=" + error.path + " reason=" + error.sessionId);
        DiagnosticLog2.logError("update.install.prepare_failed",
                "attempt=" + attemptId
                        + " requiredBytes=" + (pendingUpdate == null ? -1L : pendingUpdate.bytes)
                        + " route=session reason=" + error.sessionId
                        + " step=" + error.path
                        + " session=" + error.code
                        + " location=internal availableBytes=" + error.size,
                error);
        // An "invalid" package drops its ready mark so reconcileInstall will not reverify the same
        // file as ready.
        if ("invalid".equals(error.sessionId)) {
            readyToInstall = false;
            prefs.edit().remove("readyHash").apply();
        }
        boolean sessionFallback = "session_unsupported".equals(error.sessionId)
                || "confirmation_missing".equals(error.sessionId);
        if (!sessionFallback) {
            // Captured before clearInstallSession resets it, so the cleanup task gets the real
            // session id.
            int failedSession = installSessionId;
            clearInstallSession();
            worker.execute(new CleanupTask(this, failedSession, 3));
            failWith(ComponentChecker.failureMessage(error.sessionId));
            return;
        }
        parseLength(error.sessionId);
    }

    /**
     * Reads the saved installPhase from preferences on each call; the pending intent is reduced to
     * a boolean.
     */
    public TileStyle snapshotState() {
        return new TileStyle(
                checking,
                statusMessage,
                downloading,
                verifying,
                switchingSession,
                readyToInstall,
                downloadError,
                phase,
                prefs.getString("installPhase", ""),
                attemptId,
                installSessionId,
                installing,
                pendingIntent != null);
    }
}
