/*
 * Runs one of nine background jobs, chosen by kind, on a target whose type depends on that kind,
 * and returns the job's result or throws its IOException or JSONException to the caller. The jobs
 * prepare a backup restore, pause the home guard, mark a diagnostic incident, and load the icon
 * library manifests. The others check whether an activity is still alive, refresh the app
 * inventory, open the storage page on the TV, run a phone task check, or send a network offer or
 * login. Each job casts target itself, so a kind paired with the wrong target fails with
 * ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.core.TaskRunner;
import app.logging.LogBuffer;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.MaintenanceHelpActivity;
import home.quiet.tv.RemoteNodeBridge;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callable that runs one of several background tasks, chosen by {@code kind}.
 */
public final class CallableTask2 implements Callable<Object> {
    public final int kind;
    public final Object target;

    /**
     * Target must match the type the selected kind casts it to; for any kind above 7 it is the
     * operation name string.
     */
    public CallableTask2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
        case 0: return backupLoad();
        case 1: return guardCheck();
        case 2: return captureSync();
        case 3: return iconLoad();
        case 4: return helpLoad();
        case 5: return refreshInventory();
        case 6: return browseStorage();
        case 7: return packageCheck();
        default: return networkOperation();
        }
    }

    private Object backupLoad() throws IOException {
        final BackupExecutor m = (BackupExecutor) target;
        // A recorded restore error aborts the job before the store is touched.
        if (!m.restoreError.isEmpty()) {
            throw new IOException(m.restoreError);
        }
        final BackupStore store = m.requireStore();
        // Only an automatic store resolves its restore source and publishes an unmodifiable view
        // of its asset paths as allowedPaths. Otherwise allowedPaths keeps its previous value.
        if (store.isAutomatic()) {
            store.resolveRestoreSource("before");
            m.allowedPaths = Collections.unmodifiableSet(
                    store.collectAssetPaths());
        }
        return null;
    }

    private Object guardCheck() throws IOException {
        HomeGuardController s = ((DesktopSwitcher) target).configStore;
        // Fails if the pause cannot be saved. It also fails if a proxy pause is still pending in
        // prefs, even though the guard pause itself was already saved.
        if (!s.pauseGuard("用户暂停桌面接管")) {
            throw new IOException("暂停接管未保存。");
        }
        if (s.prefs.getBoolean("proxyPausePending", false)) {
            throw new IOException("中转暂停尚未确认，请核对后再切换。");
        }
        return null;
    }

    private Object captureSync() throws IOException, JSONException {
        DiagnosticLog2 c =
                (DiagnosticLog2) target;
        // flushBatch runs before the writer check, so it runs even when storage turns out to be
        // unavailable.
        c.flushBatch(32);
        if (c.writer == null || c.structuredWriter == null) {
            throw new IOException("Incident storage unavailable");
        }
        LogBuffer tail =
                c.writer.readTail(524_160, Integer.MAX_VALUE);
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        org.json.JSONObject session = c.formatter.toJson();
        QuizSettingsStore s = c.structuredWriter;
        File dir = (File) s.primary;
        String id;
        // An incident that is still recording and within its deadline is reused, so marks made
        // within 30 seconds share one id. Otherwise a new id is created and both files are
        // rewritten.
        if (((JSONObject) s.secondary).optBoolean("recording")
                && elapsed < ((JSONObject) s.secondary).optLong("deadlineElapsed")) {
            id = ((JSONObject) s.secondary).getString("id");
        } else {
            // The id uses the first 12 characters of a random UUID, which include one hyphen, for
            // example incident-1a2b3c4d-5e6.
            id = "incident-"
                    + UUID.randomUUID().toString().substring(0, 12);
            // FileOutputStream replaces any earlier before.txt. The file holds a header line
            // followed by each tail entry on its own line.
            try (OutputStream stream = new FileOutputStream(new File(dir, "before.txt"))) {
                String header = "incident=" + id + " phase=before\n";
                stream.write(header.getBytes(Charsets.TEXT));
                for (Object line : (ArrayList) tail.entries) {
                    stream.write(((String) line + "\n").getBytes(Charsets.TEXT));
                }
            }
            // after.txt starts with only this footer, and postBytes records the footer's byte
            // length.
            byte[] footer = ("incident=" + id + " phase=after\n")
                    .getBytes(Charsets.TEXT);
            try (OutputStream stream = new FileOutputStream(
                    new File(dir, "after.txt"))) {
                stream.write(footer);
            }
            // deadlineElapsed is 30000 ms after marking on the elapsed-realtime clock, the same
            // delay used for the task posted at the end.
            s.secondary = new org.json.JSONObject()
                    .put("id", id)
                    .put("source", "user")
                    .put("markedAtMs", now)
                    .put("markedElapsed", elapsed)
                    .put("deadlineElapsed", elapsed + 30_000L)
                    .put("session", session)
                    .put("recording", true)
                    .put("processGap", false)
                    .put("beforeLines", ((ArrayList) tail.entries).size())
                    .put("beforeOmitted", tail.omitted)
                    .put("postBytes", footer.length)
                    .put("postOmitted", 0)
                    .put("endReason", "recording");
            // The incident is saved only when it is new; a reused incident leaves secondary
            // untouched.
            s.saveIncident();
        }
        // Probe diagnostics restart only when a main handler exists and the probe is inactive or
        // tracking another id. Re-marking the same active incident therefore keeps its counters.
        if (ProbeDiagnostics.mainHandler != null
                && (!ProbeDiagnostics.isActive()
                || !ProbeDiagnostics.incident.equals(id))) {
            ProbeDiagnostics.incident = id;
            long started = SystemClock.elapsedRealtime();
            ProbeDiagnostics.deadlineElapsedMs = started + 30_000L;
            // Under the limiter's lock, each limit is reset to the new start time and mode 0.
            synchronized (ProbeDiagnostics.probeLimiter) {
                for (UsageLimit limit : ((LinkedHashMap<?, UsageLimit>) ProbeDiagnostics.probeLimiter.target).values()) {
                    limit.limitMillis = started;
                    limit.mode = 0;
                    limit.lastUpdated = -4611686018427387904L;
                }
            }
            ProbeDiagnostics.mainDelaySamples = 0;
            ProbeDiagnostics.totalMainDelayMs = 0L;
            ProbeDiagnostics.maxMainDelayMs = 0L;
            ProbeDiagnostics.mainHandler.post(
                    new TaskRunner(25, id));
        }
        DiagnosticLog2.logInfo("diagnostic.incident",
                "id=" + id + " source=user");
        // On every successful call, whether the id is new or reused, an ExecutorTask for this log
        // is posted to the main looper 30 seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(
                new ExecutorTask(c, 1),
                30_000L);
        return id;
    }

    private Object iconLoad() throws IOException {
        IconLibrary pack = (IconLibrary) target;
        IconPackManifest freshRequest = null;
        byte[] freshPayload = null;
        // Loading the signed online manifest is best-effort. Any IOException leaves freshRequest
        // and freshPayload null or at the values reached before the failure.
        try {
            try (InputStream key = pack.context.getAssets()
                    .open("icon-library/public-key.der")) {
                pack.cachedBytes = IconLibrary
                        .readLimited(key, 4096);
            }
            try (InputStream payload = pack.context.getAssets()
                    .open("icon-library/online.json")) {
                freshPayload = IconLibrary
                        .readLimited(payload, 2_097_152);
            }
            // The bundled online.json is verified against the public key with revision 0.
            freshRequest = IconPackManifest.parseSigned(
                    freshPayload, pack.cachedBytes,
                    0);
            try (InputStream indexed = pack.indexFile.openStream()) {
                byte[] payload = IconLibrary.readLimited(
                        indexed,
                        2_097_152);
                // Identical index bytes keep the bundled request. Different bytes are parsed with
                // the bundled revision passed as the third argument, and replace the bundled
                // request only if parsing succeeds.
                if (!Arrays.equals(payload, freshPayload)) {
                    freshRequest = IconPackManifest.parseSigned(
                            payload, pack.cachedBytes,
                            freshRequest.revision);
                    freshPayload = payload;
                }
            }
        } catch (IOException ignored) {
        }
        try (InputStream catalog = pack.context.getAssets().open("icon-library/catalog.json")) {
            ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int length;
            while ((length = catalog.read(chunk)) != -1) {
                // Reading stops with an error once the total would pass 262144 bytes. Example:
                // 262000 bytes already read plus a 4096-byte chunk throws.
                if (bytes.size() + length > 262_144) {
                    throw new IOException("图标素材清单过大");
                }
                bytes.write(chunk, 0, length);
            }
            IconPackManifest manifest = new IconPackManifest(
                    new org.json.JSONObject(bytes.toString("UTF-8")));
            // All three fields are set under the pack's lock, so readers that synchronize on pack
            // see a matching set. lastRequest merges the catalog with freshRequest, which may be
            // null here.
            synchronized (pack) {
                pack.pendingRequest = freshRequest;
                pack.lastPayload = freshPayload;
                pack.lastRequest = IconPackManifest.merge(
                        manifest,
                        freshRequest);
            }
            return manifest;
        } catch (org.json.JSONException exception) {
            // A malformed catalog is reported as IOException, with the JSON error kept as its
            // cause.
            throw new IOException(
                    "图标素材清单无法读取",
                    exception);
        }
    }

    private Object helpLoad() {
        final MaintenanceHelpActivity activity = (MaintenanceHelpActivity) target;
        // Returns Boolean true only while the activity is neither finishing nor destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private Object refreshInventory() throws IOException {
        ((AppListService) target).refreshApps();
        return null;
    }

    private Object browseStorage() throws org.json.JSONException {
        FileTransferBridge s = (FileTransferBridge) target;
        Context context = s.context;
        // FLAG_ACTIVITY_NEW_TASK is required because a plain Context, not an activity, starts the
        // management activity. The management-page extra set to 6 selects the page to open.
        context.startActivity(
                new Intent(context, AppManagementActivity.class)
                        .putExtra("management-page", 6)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
        // The returned JSON tells the phone side to wait, in state waitingTelevision, while
        // storage is chosen on the TV.
        return new org.json.JSONObject()
                .put("message", "请在电视选择本地存储或 U 盘并完成目录授权，"
                        + "返回手机后刷新")
                .put("state", "waitingTelevision");
    }

    private Object packageCheck() {
        return ((PhoneTask) target).canContinue();
    }

    // "offer" advertises the first site-local IPv4 address of an active interface.
    private Object networkOperation() throws IOException, JSONException {
        String operation = (String) target;
        // Only login and offer are accepted; any other string throws IOException.
        if (!operation.equals("login")) {
            if (!operation.equals("offer")) {
                throw new IOException("不支持的组网操作");
            }
            JSONObject offer = new JSONObject().put("op", "offer");
            // Returns on the first match in enumeration order. If no interface is up, not loopback
            // and holding a site-local IPv4 address, the method throws.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            // The offer carries that address and the bridge's listening port.
                            return RemoteNodeBridge.submitRequest(offer.put("ip", address.getHostAddress())
                                    .put("port", RemoteNodeBridge.listeningPort()));
                        }
                    }
                }
            }
            throw new IOException("电视没有可用的局域网地址");
        }
        return RemoteNodeBridge.submitOperation("login");
    }
}
