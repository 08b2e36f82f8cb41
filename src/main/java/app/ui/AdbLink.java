package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The process-wide management link to the TV's own adbd (127.0.0.1, port from the "adb"
 * preferences, default 5555). It holds the AdbSession, the ToggleControl that runs connection
 * attempts on the link's single worker thread, and the listeners (TaggedValue: 0 the ADB sheet,
 * 1 the apps panel, 2 the settings page) that EventDispatchTask notifies on the main thread.
 * "managementPaused" in the preferences keeps automatic connecting off after a user disconnect.
 */
public final class AdbLink {
    public static AdbLink instance;

    public final Context context;
    public final SharedPreferences prefs;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<TaggedValue> listeners = new CopyOnWriteArrayList<>();
    public final EventDispatchTask dispatchTask = new EventDispatchTask(this, 0);
    public final EventDispatchTask changeTask = new EventDispatchTask(this, 1);
    public final AdbSession session;
    public final ToggleControl connector;
    public final PollingTask tickTask = new PollingTask(18, this);

    public AdbLink(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("adb", Context.MODE_PRIVATE);
        this.session = new AdbSession(this.context, changeTask);
        this.connector = new ToggleControl(new CatalogStore(this, this.context), executor, changeTask);
        // A pause chosen by the user survives restarts of the process.
        this.connector.cancelled = prefs.getBoolean("managementPaused", false);
    }

    public static synchronized AdbLink getInstance(Context context) {
        if (instance == null) instance = new AdbLink(context);
        return instance;
    }

    /** The link of this process, or null while nothing has created it. */
    public static synchronized AdbLink current() {
        return instance;
    }

    /** 1 not connected, 2 connecting, 3 connected. */
    public int getState() {
        if (session.isConnected()) return 3;
        synchronized (connector) {
            if (connector.connecting) return 2;
        }
        return 1;
    }

    public boolean isConnected() {
        return getState() == 3;
    }

    public boolean isWaiting() {
        return session.waitingAuthorization && getRemainingSeconds() > 0;
    }

    public int getRemainingSeconds() {
        long left = session.authorizationDeadline - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    public boolean isTimedOut() {
        return session.authorizationTimedOut && !session.isConnected();
    }

    /** Whether the system's USB/ADB debugging switch reads as on; false when unreadable. */
    public boolean isDebugging() {
        try {
            return Settings.Global.getInt(context.getContentResolver(), "adb_enabled", 0) == 1;
        } catch (SecurityException e) {
            return false;
        }
    }

    public String getSystemDebugText() {
        try {
            return Settings.Global.getInt(context.getContentResolver(), "adb_enabled", -1) == 1 ? "已开启" : "未开启";
        } catch (SecurityException e) {
            return "无法读取";
        }
    }

    public String getStatusKind() {
        int state = getState();
        if (state == 3) return "success";
        if (state == 2) return "progress";
        if (connector.cancelled) return "warning";
        return session.lastError.isEmpty() ? "idle" : "error";
    }

    public String getStatusTitle() {
        int state = getState();
        if (state == 3) return "ADB 已连接";
        if (isWaiting()) return "等待电视授权";
        if (state == 2) return "正在连接";
        if (connector.cancelled) return "已暂停连接";
        if (isTimedOut()) return "授权等待超时";
        return session.lastError.isEmpty() ? "ADB 未连接" : "连接失败";
    }

    public String getStatusDetail() {
        int state = getState();
        if (state == 3)
            return "127.0.0.1:" + session.port + "  Android 用户 " + session.userId;
        if (isWaiting()) return "请在电视弹出的“允许 USB 调试”窗口中选择允许。";
        if (state == 2) return connector.statusText.isEmpty() ? "正在连接本机 ADB" : connector.statusText;
        if (connector.cancelled) return "自动重连已暂停，可再次连接。";
        if (!session.lastError.isEmpty())
            return session.lastError + "（" + app.core.StatusCodes.getHandshakeStepName(session.handshakeStep) + "）";
        return "尚未连接本机 ADB";
    }

    /** A one-line status for the settings row. */
    public String getStatus() {
        return getStatusTitle();
    }

    /** Clears a user pause and starts connecting. */
    public void resume() {
        prefs.edit().putBoolean("managementPaused", false).apply();
        synchronized (connector) {
            connector.cancelled = false;
        }
        connector.connect(false);
        changeTask.run();
    }

    /**
     * Checks the link now: a live session is verified on the worker thread and dropped when it no
     * longer answers; a link that is not paused then connects again.
     */
    public void restart() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session.isConnected()) {
                    try {
                        session.verify();
                        changeTask.run();
                        return;
                    } catch (Exception e) {
                        session.close();
                    }
                }
                connector.connect(true);
            }
        });
    }

    public void removeListener(TaggedValue listener) {
        listeners.remove(listener);
    }

    /** Keeps the authorization countdown moving while something listens. */
    public void scheduleTick() {
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 1000L);
    }

    // ---------------------------------------------- the phone settings page's backup manager
    // SettingsApi builds a second AdbLink as the phone page's desktop-backup manager. It lists the
    // TV's backups and runs the page's backup commands as phone jobs (ActionHandler kinds 5 and
    // 6); the store work itself runs on the BackupExecutor worker.

    /** The phone job queue (a CatalogStore); storage and backend name the same queue. */
    public Object client;
    public Object storage;
    public Object backend;
    public Object sessionId;
    /** Runs after a change, so the phone page reloads (an ActionRunnable9). */
    public Object refreshAction;
    /** Told when a restore job starts (an app.dialog.ActionTask). */
    public Object jobStarted;
    /** The phone page's file manager, which opens received files (a FileTransferBridge). */
    public Object bridge;
    /** Import drafts checked and waiting for the phone's confirmation, by draft id. */
    public final Object pendingDrafts = new java.util.HashMap<String, JsonEntry>();
    /** Exported backup files the phone may download, by token. */
    public final Object exportFiles = new java.util.HashMap<String, java.io.File>();
    /** Restores waiting until their response reached the phone: job id to backup id. */
    public final Object pendingCommands = new java.util.HashMap<String, String>();

    public AdbLink(Context context, CatalogStore client, String sessionId, ActionRunnable9 refreshAction,
                   app.dialog.ActionTask jobStarted, FileTransferBridge bridge) {
        this.context = context;
        this.prefs = context.getSharedPreferences("adb", Context.MODE_PRIVATE);
        this.session = null;
        this.connector = null;
        this.client = client;
        this.storage = client;
        this.backend = client;
        this.sessionId = sessionId;
        this.refreshAction = refreshAction;
        this.jobStarted = jobStarted;
        this.bridge = bridge;
    }

    /**
     * Runs one backup-store step on the backup worker and waits for it. With notify the TV's
     * backup listeners (the open backup sheet) are told afterwards; with requireRecovered the
     * step is refused while an unfinished restore is recorded.
     */
    public Object runAction(ContentLoader action, boolean notify, boolean requireRecovered) throws java.io.IOException {
        BackupExecutor backups = BackupExecutor.getInstance(context);
        if (requireRecovered && !backups.restoreError.isEmpty()) throw new java.io.IOException(backups.restoreError);
        Object result;
        try {
            result = backups.executor.submit(() -> action.load(backups.requireStore())).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("备份操作已中断");
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof java.io.IOException) throw (java.io.IOException) e.getCause();
            throw new java.io.IOException("备份处理失败，请检查电视状态后重试", e.getCause());
        }
        if (notify) {
            backups.mainHandler.post(() -> {
                for (Object listener : backups.listeners) ((Runnable) listener).run();
            });
        }
        return result;
    }

    /** The backup group of the phone page: the records, the automatic flag and any store error. */
    public org.json.JSONObject backupStatus() throws java.io.IOException, org.json.JSONException {
        BackupExecutor backups = BackupExecutor.getInstance(context);
        org.json.JSONObject status = new org.json.JSONObject().put("available", backups.store != null)
                .put("error", backups.storeError).put("restoreError", backups.restoreError);
        if (backups.store == null) return status;
        SettingsSnapshot snapshot = (SettingsSnapshot) runAction(new app.loaders.StoreQuery(16), false, false);
        org.json.JSONArray records = new org.json.JSONArray();
        for (JsonEntry record : snapshot.items) {
            records.put(new org.json.JSONObject().put("id", record.request.backupId).put("kind", record.request.kind)
                    .put("created", record.request.createdAt).put("assets", record.request.assets.length()));
        }
        return status.put("automatic", snapshot.enabled).put("records", records);
    }

    /**
     * Starts a backup command of the phone page as a job and returns the job. A restore ends the
     * phone's session, so its job is only queued here and starts once the response has reached
     * the phone.
     */
    public org.json.JSONObject handleCommand(String action, Object body, Condition2 condition) throws java.io.IOException {
        CatalogStore jobs = (CatalogStore) client;
        try {
            if (action.equals("restore")) {
                if (!(body instanceof String)) throw new InvalidRequestException();
                PhoneTask job = jobs.startJob(sessionId + "/backup/restore", "恢复桌面配置", (String) body, condition);
                synchronized (pendingCommands) {
                    ((java.util.HashMap<String, String>) pendingCommands).put(job.id, (String) body);
                }
                return job.toJson();
            }
            PhoneTask job = jobs.startJob(sessionId + "/backup/" + action, "桌面备份", action, condition);
            jobs.runJob(job, new app.maintenance.ActionHandler(this, action, body, 5));
            return job.toJson();
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("备份任务无法生成", e);
        }
    }

    /** Checks a received backup package into an import draft and describes it for the phone. */
    public org.json.JSONObject importStream(java.io.InputStream stream, long size, Availability3 cancel) throws java.io.IOException {
        String draftId = BackupExecutor.getInstance(context).freezeImportPackage(stream, size, cancel);
        JsonEntry draft = (JsonEntry) runAction(new ChildRecordAction(draftId, 4), false, false);
        synchronized (pendingDrafts) {
            ((java.util.HashMap<String, JsonEntry>) pendingDrafts).put(draftId, draft);
        }
        try {
            return new org.json.JSONObject().put("token", draftId).put("kind", draft.request.kind)
                    .put("created", draft.request.createdAt).put("assets", draft.request.assets.length());
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("备份校验结果无法生成", e);
        }
    }

    /** Opens an exported backup for download by its token. */
    public app.components.DownloadProgressListener openBackup(String token) throws java.io.IOException {
        java.io.File file;
        synchronized (exportFiles) {
            file = ((java.util.HashMap<String, java.io.File>) exportFiles).get(token);
        }
        if (file == null || !file.isFile()) throw new AccessDeniedException();
        boolean zip = file.getName().endsWith(".zip");
        return new app.components.DownloadProgressListener(new java.io.FileInputStream(file), file.length(),
                zip ? "QuietTV-desktop-backup.zip" : "QuietTV-desktop-backup.json", zip ? "application/zip" : "application/json");
    }

    // ---------------------------------------------- the phone settings page's upload manager
    // SettingsApi builds a third AdbLink as the page's upload manager. It starts the daily-wallpaper
    // jobs (WallpaperApplyTask) and takes the phone's uploads: "uploads/begin" makes a job whose id
    // names the upload, and the POST to api/uploads/<id> streams the file into the wallpaper store
    // (image, video), the received files (file) or a desktop-backup import draft (backup).

    /** Runs after a change, so the phone page reloads (an ActionRunnable9). */
    public Object completion;
    /** The page's backup manager, which checks an uploaded desktop backup. */
    public Object backupLink;
    /** Begun uploads waiting for their bytes: job id to the begin request. */
    public final java.util.HashMap<String, org.json.JSONObject> pendingUploads = new java.util.HashMap<String, org.json.JSONObject>();

    public AdbLink(Context context, CatalogStore client, String sessionId, String baseUrl,
                   ActionRunnable9 refreshAction, FileTransferBridge bridge, AdbLink backupLink) {
        this.context = context;
        this.prefs = context.getSharedPreferences("adb", Context.MODE_PRIVATE);
        this.session = null;
        this.connector = null;
        this.client = client;
        this.storage = client;
        this.backend = client;
        this.sessionId = sessionId;
        this.refreshAction = refreshAction;
        this.completion = refreshAction;
        this.bridge = bridge;
        this.backupLink = backupLink;
    }

    /** The largest upload of each kind the TV takes now. */
    public org.json.JSONObject uploadLimits() throws java.io.IOException {
        try {
            return new org.json.JSONObject()
                    .put("image", 62914560L)
                    .put("video", Math.max(62914560L, WallpaperStore.getInstance(context).videoAdmissionSpace()))
                    .put("file", ((FileTransferBridge) bridge).availableSpace())
                    .put("backup", 62914560L);
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    /**
     * Starts an upload job for {"kind", "name", "size"}. The job's id is the upload id the phone
     * posts the bytes to; cancelling the job drops the upload.
     */
    public org.json.JSONObject beginUpload(org.json.JSONObject request, Condition2 condition) throws java.io.IOException {
        if (request.length() != 3 || !(request.opt("kind") instanceof String kind)
                || !(request.opt("name") instanceof String name) || !(request.opt("size") instanceof Number size)
                || !java.util.Arrays.asList("image", "video", "file", "backup").contains(kind)) {
            throw new InvalidRequestException();
        }
        String cleanName = name.trim();
        if (cleanName.isEmpty() || cleanName.length() > 120 || size.longValue() < 1L
                || size.doubleValue() != size.longValue() || size.longValue() > uploadLimits().optLong(kind)) {
            throw new InvalidRequestException();
        }
        PhoneTask job = ((CatalogStore) client).createJob((String) sessionId + "/uploads/" + java.util.UUID.randomUUID(),
                "接收手机上传", request.toString(), condition, "upload", "upload");
        job.message = "等待手机发送文件";
        synchronized (pendingUploads) {
            pendingUploads.put(job.id, request);
        }
        try {
            return CatalogStore.taskToJson(job).put("uploadId", job.id).put("path", "api/uploads/" + job.id);
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    /** Takes the bytes of a begun upload; the length must be the one the begin request named. */
    public org.json.JSONObject receive(String uploadId, java.io.BufferedInputStream payload, long length, Condition2 cancel)
            throws java.io.IOException {
        CatalogStore jobs = (CatalogStore) client;
        PhoneTask job = jobs.getJob(uploadId);
        org.json.JSONObject request;
        synchronized (pendingUploads) {
            request = pendingUploads.get(uploadId);
        }
        if (job == null || request == null || !job.source.startsWith((String) sessionId + "/")) throw new AccessDeniedException();
        if (request.optLong("size") != length) throw new InvalidRequestException();
        if (job.cancelled || job.isFinished()) throw new ValidationException("上传已取消，请重新选择文件", 0);
        if (!jobs.tryStartJob(job)) throw new ValidationException("已有任务正在处理，请稍后重试", 0);
        synchronized (pendingUploads) {
            pendingUploads.remove(uploadId);
        }
        job.started = true;
        job.state = "running";
        job.updateProgress("正在接收文件", 0);
        Condition2 going = () -> cancel.isAvailable() && job.canContinue();
        String kind = request.optString("kind");
        String name = request.optString("name").trim();
        try {
            org.json.JSONObject result;
            if (kind.equals("file")) {
                result = ((FileTransferBridge) bridge).importStream(payload, length, name, going,
                        (done, total) -> job.updateProgress("正在接收文件", (int) (done * 99 / Math.max(1L, total))));
            } else if (kind.equals("backup")) {
                result = ((AdbLink) backupLink).importStream(payload, length, going::isAvailable);
            } else {
                MediaDraft draft = MediaImporter.importStream(context, payload, length, name, kind.equals("video"),
                        going::isAvailable, "source=phone_upload");
                ThemeInfo theme;
                try {
                    theme = draft.commitImport(name, going::isAvailable);
                } catch (java.io.IOException | RuntimeException e) {
                    draft.discard();
                    throw e;
                }
                result = new org.json.JSONObject().put("mediaId", theme.themeId).put("saved", true);
            }
            CatalogStore.markCompleted(job, result, "已接收");
            ((ActionRunnable9) completion).run();
            return job.toJson();
        } catch (java.io.IOException | RuntimeException e) {
            CatalogStore.markFailed(job, e.getMessage() == null ? "接收失败" : e.getMessage());
            throw e;
        } catch (org.json.JSONException e) {
            CatalogStore.markFailed(job, "接收结果无法生成");
            throw new java.io.IOException(e);
        }
    }

    /** Fetches the daily wallpaper of the current source as a job; with apply it becomes the wallpaper. */
    public org.json.JSONObject refreshDaily(boolean apply, Condition2 condition) throws java.io.IOException {
        String source = DesktopBackupManager.wallpaperSource(WallpaperStore.getInstance(context).copyCatalog());
        return setDailySource(apply, source, false, false, condition);
    }

    /**
     * Fetches the daily wallpaper of source as a job (WallpaperApplyTask) against the wallpaper
     * revision read now, so a change made meanwhile is not overwritten.
     */
    public org.json.JSONObject setDailySource(boolean apply, String source, boolean keepCurrent, boolean switched,
            Condition2 condition) throws java.io.IOException {
        WallpaperStore store = WallpaperStore.getInstance(context);
        long revision = store.getRevision();
        CatalogStore jobs = (CatalogStore) client;
        PhoneTask job = jobs.startJob((String) sessionId + "/daily/" + source, apply ? "应用每日壁纸" : "刷新每日壁纸",
                source, condition);
        jobs.runJob(job, new WallpaperApplyTask(this, store, source, apply, keepCurrent, revision, switched));
        return CatalogStore.taskToJson(job);
    }
}
