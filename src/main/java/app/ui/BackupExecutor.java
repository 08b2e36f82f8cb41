/*
 * Coordinates desktop backup state through a lazily created singleton bound to the application
 * context. The constructor opens the backup store, listens to four preference files and, if the
 * store opened, queues a first load. Loads, backups and imports then run one at a time on a
 * single-thread executor. The blocking entry points wait on the submitted future and turn any
 * failure into IOException. The static helpers read the instance's volatile state: the allowed
 * asset paths, whether the store failed, and the restore error taken from the restore journal,
 * which decides whether pages are sent to the recovery screen.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.common.IndexedCallback;
import app.core.TaskRunner;
import app.io.AtomicFile2;

import home.quiet.tv.DesktopRecoveryActivity;
import home.quiet.tv.MaintenanceHelpActivity;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/** 桌面备份的单例协调者；备份任务在单线程执行器中串行执行。 */
public final class BackupExecutor {

    /**
     * Only getInstance sets this. Each static helper treats null as "no coordinator yet" and then
     * returns, or returns false.
     */
    public static BackupExecutor instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, a queued task starts only after every earlier task has finished, so loads,
     * backups and imports never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayList<SharedPreferences> prefsList = new ArrayList<>();
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    /**
     * Read by SwitchDispatcher before a sheet operation's result is shown. No caller in the code
     * queues into it (sheet operations run one at a time on the executor), so it stays empty.
     */
    public final CopyOnWriteArrayList pendingOperations = new CopyOnWriteArrayList<>();
    public final TaskRunner refreshTask = new TaskRunner(18, this);
    public final AtomicLong requestCount = new AtomicLong();
    public volatile BackupStore store;
    /**
     * Holds the canonical paths from the opened store and is replaced as a whole on each
     * successful load. It stays empty if the store never opened.
     */
    public volatile Set<String> allowedPaths = Collections.emptySet();
    public volatile boolean storeFailed;
    public volatile boolean recoveryActive;
    public volatile String storeError = "";
    public volatile String restoreError = "";
    public WeakReference activityRef = new WeakReference<>(null);

    public BackupExecutor(Context context) {
        this.context = context;
        // Runs first so store is already set or null when deciding below whether to queue
        // the first load.
        loadStore();
        String[] prefsNames = {
                "desktop-settings",
                "weather",
                "dock",
                "home-order"
        };
        for (String prefsName : prefsNames) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefsList.add(prefs);
            // prefsListener is declared below the constructor, but field initializers run before
            // the constructor body, so it is already set here.
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }
        // 存储可用时在执行器上提交首次加载任务。
        if (store != null) {
            SettingsTask2 loader = new SettingsTask2(context, 0);
            IndexedCallback callback = new IndexedCallback(18);
            executor.execute(new ReadTaskRunnable(this, loader, callback, 0));
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. It stores the
     * application context, not the caller's context.
     */
    public static synchronized BackupExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new BackupExecutor(context.getApplicationContext());
        }
        return instance;
    }

    /** 存在待处理的恢复时，把普通页面重定向到恢复入口。 */
    public static boolean redirectToRecovery(Activity activity) {
        BackupExecutor executor = instance;
        // A recovery counts as pending when one is marked active or when loadStore recorded a
        // restore error.
        boolean pending = executor != null && (executor.recoveryActive || !executor.restoreError.isEmpty());
        // The recovery and help screens are excluded, or the recovery screen would redirect to
        // itself.
        if (!pending || activity.isFinishing() || activity.isDestroyed()
                || activity instanceof DesktopRecoveryActivity
                || activity instanceof MaintenanceHelpActivity) return false;
        View decor = activity.getWindow().getDecorView();
        // Hiding the decor view keeps this page from being shown while the recovery activity
        // starts and this one finishes.
        decor.setVisibility(View.INVISIBLE);
        activity.startActivity(new Intent(activity, DesktopRecoveryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        return true;
    }

    public static boolean isPathAllowed(File file) {
        BackupExecutor executor = instance;
        if (executor == null || file == null) return false;
        try {
            String path = file.getCanonicalPath();
            // With files dir /data/a/files, the path /data/a/files/icons/x.png, if not in
            // allowedPaths, passes only when storeFailed is true and DesktopBackup.isAssetPath
            // accepts "icons/x.png".
            if (executor.allowedPaths.contains(path)) return true;
            // 存储故障时，只放行应用文件目录内可识别的资源路径。
            String prefix = executor.context.getFilesDir().getCanonicalPath() + File.separator;
            return executor.storeFailed && path.startsWith(prefix)
                    && DesktopBackup.isAssetPath(path.substring(prefix.length()));
        } catch (IOException e) {
            // 无法解析规范路径时不拦截。
            return true;
        }
    }

    public final PrefsChangeListener prefsListener = new PrefsChangeListener(2, this);

    // 合并连续的偏好变更，延迟 1200ms 后在主线程执行一次刷新任务。
    public static void scheduleRefresh() {
        BackupExecutor executor = instance;
        if (executor == null) {
            return;
        }
        TaskRunner task = executor.refreshTask;
        Handler handler = executor.mainHandler;
        // Counts every request, including requests later merged into one run.
        executor.requestCount.incrementAndGet();
        // Removing the pending post before posting again merges a burst of calls into one run:
        // calls at 0, 500 and 900 ms run the task once, at 2100 ms.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 1200);
    }

    /** 在执行器上完成图标替换前的备份，并等待其结束。 */
    public void backupBeforeIconReplace() throws IOException {
        // Blocks the caller until the backup finishes. Calling this from a task already running on
        // executor would wait forever, because that same thread must run the backup.
        try {
            executor.submit(new BackupExecutorTask(0, this)).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so callers further up still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("图标替换已取消");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An IOException cause is rethrown as it is, and any other cause is wrapped, so
            // callers only handle IOException.
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("替换前备份未完成", cause);
        }
    }

    /** 打开备份存储；失败时根据恢复日志判断是否仍有未完成的恢复任务。 */
    public void loadStore() {
        try {
            store = new BackupStore(context);
            // On success every error field is cleared, so a later successful load lifts the
            // recovery redirect unless recoveryActive is set.
            allowedPaths = Collections.unmodifiableSet(store.collectAssetPaths());
            storeFailed = false;
            restoreError = "";
            storeError = "";
        } catch (IOException e) {
            store = null;
            storeFailed = true;
            storeError = e.getMessage();
            try {
                File journal = new File(context.getFilesDir(), "desktop-backups/restore.json");
                // The journal is read if it or its .bak file exists. If neither exists,
                // restoreError keeps its earlier value.
                if (journal.exists() || new File(journal + ".bak").exists()) {
                    JSONObject state = new JSONObject(new String(new AtomicFile2(journal).readFully(), TextEncoding.UTF_8));
                    String phase = state.optString("phase");
                    // 恢复日志未处于终态时，需要进入恢复流程。
                    if (state.optInt("version") != 1 || !phase.equals("complete") && !phase.equals("rolled-back")) {
                        restoreError = storeError;
                    }
                }
            } catch (IOException | JSONException journalError) {
                // A journal that cannot be read or parsed also counts as a pending recovery and
                // gets a fixed message.
                restoreError = "桌面恢复任务无法读取，请重试或通过电脑处理";
            }
        }
    }

    /** 在执行器上运行加载任务，并把结果交给回调。 */
    public void runAsync(ContentLoader action, ResultListener callback) {
        // Queues a ReadTaskRunnable with mode 1, while the constructor's first load uses mode 0.
        executor.execute(new ReadTaskRunnable(this, action, callback, 1));
    }

    /** 在执行器上接收备份导入数据并等待完成。 */
    public String freezeImportPackage(InputStream source, long contentLength, Availability3 cancel) throws IOException {
        try {
            // Blocks until the import task returns its String result. Failures are handled as in
            // backupBeforeIconReplace, except that an interrupt becomes a plain IOException that
            // keeps the cause.
            return (String) executor.submit(new ImportPackageFreezeTask(this, source, contentLength, cancel)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("备份导入已中断", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("备份导入未完成", cause);
        }
    }

    @SneakyThrows
    public BackupStore requireStore() {
        // @SneakyThrows lets this checked IOException escape without a throws clause. The message
        // is storeError, or a fixed text when storeError is empty.
        if (store == null) {
            throw new IOException(storeError.isEmpty() ? "备份记录暂不可用" : storeError);
        }
        return store;
    }
}
