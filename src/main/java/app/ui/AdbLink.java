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
}
