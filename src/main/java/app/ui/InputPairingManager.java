package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide state of the signal-source pairing: one search, one test request, one observation
 * and one restore at a time, each claimed by an owner ("tv" for the sheets on the TV, "computer"
 * for the maintenance broadcast). The sheets poll buildState(); work runs on the single executor
 * and results land on the main handler. Saved pairings live in the boot-app store (settings).
 */
public final class InputPairingManager {
    /** A search that has not finished after this long ends as TIMEOUT with the results so far. */
    public static final long SEARCH_TIMEOUT_MS = 60_000L;

    public static InputPairingManager instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ChildModeStore settings;
    public final ArrayList<SourceEntry> candidates = new ArrayList<>();
    public JSONObject channels = new JSONObject();
    public String owner = "";
    public String searchId = "";
    public String searchState = "IDLE";
    public String stage = "";
    public String statusText = "";
    public String error = "";
    public PairingRequest request;
    public boolean confirming;
    public boolean saving;
    public Future searchTask;
    public Runnable timeoutTask;
    /** Counts published changes, so pollers can tell two equal-looking states apart. */
    public long version;
    /** The resumed home screen, when one is attached; a test then dispatches through it. */
    public volatile HomeActivity home;

    private InputPairingManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.settings = new ChildModeStore(this.context, 0);
    }

    public static synchronized InputPairingManager obtain(Context context) {
        if (instance == null) {
            instance = new InputPairingManager(context);
        }
        return instance;
    }

    /** Returns the manager only if one was created, so read-only callers do not create it. */
    public static synchronized InputPairingManager getInstance() {
        return instance;
    }

    /**
     * Finds the saved source-menu entry among the panels the TV offers now. Returns null when the
     * entry is null, the panel is gone, or its fingerprint no longer equals the saved scope.
     */
    public static SourceEntry resolveRequest(Context context, JSONObject entry) {
        if (entry == null || !entry.has("id")) {
            return null;
        }
        String id = entry.optString("id");
        ChoiceTracker panels = new TvInputPanels(context).loadProfiles();
        for (Object item : (ArrayList) panels.items) {
            LaunchRecord record = (LaunchRecord) item;
            if (record.component == null || !id.equals(ComponentChecker.panelId(record))) {
                continue;
            }
            SourceEntry source = new SourceEntry("panel:" + id, ComponentChecker.panelFingerprint(context, record),
                    record.session.labelZh, record.component.getPackageName(), "", null, record, null,
                    entry.optString("transport", "native"), -1);
            return source.scope.equals(entry.optString("scope")) ? source : null;
        }
        return null;
    }

    public synchronized boolean isBusy() {
        if (request != null) {
            request.expireIfStale(SystemClock.elapsedRealtime());
        }
        return "SEARCHING".equals(searchState) || confirming || saving || InputObservationSession.isRecording()
                || request != null && ("PENDING".equals(request.status) || "PREPARING".equals(request.status)
                || "DISPATCHING".equals(request.status) || "DISPATCHED_UNVERIFIED".equals(request.status));
    }

    /** Another owner's running work refuses the claim; an idle manager passes to the new owner. */
    private void claim(String who) {
        if (!owner.isEmpty() && !owner.equals(who) && isBusy()) {
            throw new IllegalStateException("另一项任务正在执行");
        }
        owner = who;
    }

    public synchronized JSONObject buildState() throws JSONException {
        JSONObject state = new JSONObject()
                .put("owner", owner)
                .put("searchId", searchId)
                .put("searchState", searchState)
                .put("stage", stage.isEmpty() ? statusText : stage)
                .put("error", error)
                .put("saving", confirming || saving)
                .put("busy", isBusy())
                .put("version", version)
                .put("revision", settings.sourcePairingFingerprint())
                .put("channels", new JSONObject(channels.toString()));
        JSONArray list = new JSONArray();
        for (SourceEntry entry : candidates) {
            list.put(entry.toJson());
        }
        state.put("candidates", list);
        if (request != null) {
            request.expireIfStale(SystemClock.elapsedRealtime());
            state.put("test", new JSONObject()
                    .put("request", request.testId)
                    .put("candidate", request.sessionId)
                    .put("owner", request.runName)
                    .put("state", request.status)
                    .put("failure", failureText(request))
                    .put("savedKind", request.lastEvent)
                    .put("result", request.result));
        }
        state.put("observation", InputObservationSession.currentStatus(context));
        return state;
    }

    private static String failureText(PairingRequest request) {
        if (!"FAILED".equals(request.status) && !"EXPIRED".equals(request.status)) {
            return "";
        }
        if ("EXPIRED".equals(request.status)) {
            return "测试已过期，请重新测试";
        }
        String code = request.lastError;
        return "RESTRICTED".equals(code) ? "系统拒绝信号源调用"
                : "CHANNEL_QUERY_FAILED".equals(code) ? "读取频道失败"
                : code.isEmpty() ? "" : "信号源调用未完成（" + code + "）";
    }

    /** The state for the maintenance status, without the candidate list. */
    public synchronized JSONObject describeStatus() throws JSONException {
        JSONObject state = buildState();
        state.remove("candidates");
        return state.put("candidateCount", candidates.size());
    }

    public synchronized void publishState() {
        version++;
        DiagnosticLog2.logInfo("input.pairing.state", "owner=" + owner + " search=" + searchState
                + (request == null ? "" : " test=" + request.status) + " candidates=" + candidates.size());
    }

    public synchronized ArrayList<SourceEntry> copyCandidates() {
        return new ArrayList<>(candidates);
    }

    public synchronized SourceEntry findCandidate(String id) {
        if (id == null) {
            return null;
        }
        for (SourceEntry entry : candidates) {
            if (id.equals(entry.id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The candidate as it stands now: null when it is no longer listed or the TV no longer offers
     * it (input removed, package uninstalled, panel gone).
     */
    public SourceEntry validateCandidate(String id) {
        SourceEntry entry = findCandidate(id);
        if (entry == null || !entry.isPresent(context)) {
            if (entry != null) {
                DiagnosticLog2.logInfo("input.pairing.gone", "candidate=" + DiagnosticLog2.hashedKey("input_target", id));
            }
            return null;
        }
        return entry;
    }

    /**
     * Starts a new search for the owner; the previous search and its timeout are dropped. Returns
     * the new search id.
     */
    public synchronized String startSearch(String who) {
        claim(who);
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        String id = UUID.randomUUID().toString();
        searchId = id;
        searchState = "SEARCHING";
        stage = "正在读取电视输入";
        statusText = stage;
        error = "";
        candidates.clear();
        channels = new JSONObject();
        timeoutTask = new SearchTask(this, id, 0);
        handler.postDelayed(timeoutTask, SEARCH_TIMEOUT_MS);
        searchTask = executor.submit(new SearchTask(this, id, 1));
        publishState();
        return id;
    }

    /** Ends the running search with state, keeping the candidates found so far. */
    public synchronized void finishSearch(String state) {
        if (!"SEARCHING".equals(searchState)) {
            return;
        }
        searchState = state;
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        handler.removeCallbacks(timeoutTask);
        if ("TIMEOUT".equals(state)) {
            error = "部分检测超时，已保留可用结果";
        }
        publishState();
    }

    /** Stops a search that the TV started; searches owned by the computer are left running. */
    public synchronized void cancelTvSearch() {
        if ("tv".equals(owner) && "SEARCHING".equals(searchState)) {
            finishSearch("CANCELLED");
        }
    }

    /**
     * Creates a test of one candidate and dispatches it. Returns the request id that the confirm
     * step must name.
     */
    public String startRequest(String who, String candidateId, String scope, String revision, String label) {
        PairingRequest created;
        SourceEntry entry;
        synchronized (this) {
            claim(who);
            if ("SEARCHING".equals(searchState)) {
                throw new IllegalStateException("搜索尚未完成");
            }
            if (confirming || saving) {
                throw new IllegalStateException("正在保存，请稍候");
            }
            entry = findCandidate(candidateId);
            if (entry == null) {
                throw new IllegalStateException("入口已变化，请重新搜索");
            }
            if (scope == null || !entry.scope.equals(scope) || revision == null || !revision.equals(settings.sourcePairingFingerprint())) {
                throw new IllegalStateException("入口或配置已变化，请重新读取");
            }
            String name = label == null ? "" : label.trim();
            if (name.length() > 40 || name.matches("(?s).*[\\p{Cntrl}].*")) {
                throw new IllegalArgumentException("信号源名称无效");
            }
            created = new PairingRequest(UUID.randomUUID().toString(), who, candidateId, entry.scope, revision, SystemClock.elapsedRealtime());
            created.verdict = name;
            created.status = "PREPARING";
            if (request != null && created != request && isOpen(request)) {
                request.status = "CANCELLED";
            }
            request = created;
            error = "";
            publishState();
        }
        HomeActivity screen = home;
        if (screen != null) {
            // The home screen opens the source in front of itself, as a launch from the home row.
            executor.execute(new DispatchTask4(this, new app.dispatch.SwitchDispatcher(screen, this, 0), created, 26));
        } else {
            executor.execute(new PairingDispatch(this, created));
        }
        return created.testId;
    }

    private static boolean isOpen(PairingRequest test) {
        return "PENDING".equals(test.status) || "PREPARING".equals(test.status) || "DISPATCHING".equals(test.status)
                || "DISPATCHED_UNVERIFIED".equals(test.status);
    }

    /** Records the dispatch outcome of the current test and then runs the callback. */
    public void postResult(PairingRequest test, boolean supported, Runnable callback) {
        synchronized (this) {
            if (request == test && "DISPATCHING".equals(test.status)) {
                if (supported) {
                    test.dispatchedAt = SystemClock.elapsedRealtime();
                    test.status = "DISPATCHED_UNVERIFIED";
                    test.lastEvent = "dispatched";
                } else {
                    test.status = "FAILED";
                    String failure = failureText(test);
                    error = failure.isEmpty() ? "信号源调用未完成" : failure;
                }
                publishState();
            }
        }
        if (callback != null) {
            handler.post(callback);
        }
    }

    /**
     * The user's or the computer's verdict on the dispatched test. A working result is saved on
     * the executor (saving shows in the state until it ends); any verdict is kept as evidence.
     */
    public void confirm(String who, String requestId, boolean worked, boolean physical, String source, String observed) {
        PairingRequest test;
        SourceEntry entry;
        synchronized (this) {
            test = request;
            if (test == null || requestId == null || !requestId.equals(test.testId) || !test.runName.equals(who)) {
                throw new IllegalStateException("测试已取消或过期，请重新测试");
            }
            if (confirming) {
                throw new IllegalStateException("正在保存，请稍候");
            }
            entry = findCandidate(test.sessionId);
            if (!worked) {
                test.recordResult(requestId, test.entryId, test.configKey, false, source, observed, SystemClock.elapsedRealtime());
                test.lastEvent = "rejected";
                publishState();
            } else {
                confirming = true;
                publishState();
            }
        }
        try {
            InputObservationSession.saveEvidenceRecord(context, new JSONObject()
                    .put("request", test.testId)
                    .put("owner", who)
                    .put("candidate", entry == null ? JSONObject.NULL : entry.toJson())
                    .put("worked", worked)
                    .put("physical", physical)
                    .put("source", source == null ? "" : source)
                    .put("observed", observed == null ? "" : observed)
                    .put("label", test.verdict));
        } catch (Exception e) {
            DiagnosticLog2.logFailure("input.pairing.evidence_failed", e);
        }
        if (worked) {
            executor.execute(new ActionRunnable3(this, test, requestId, source, observed, 5));
        }
    }

    /** Restores the previous pairing, or the defaults, on the executor. */
    public synchronized void beginSave(String who, String revision, boolean defaults) {
        claim(who);
        if (saving || confirming) {
            throw new IllegalStateException("正在保存，请稍候");
        }
        saving = true;
        error = "";
        publishState();
        executor.execute(new PairingRestore(this, revision, defaults));
    }

    /**
     * Stops the task that holds the manager so that who can start its own. force also stops a
     * task that another owner started; without it that is refused.
     */
    public synchronized void setFlag(String who, boolean force) {
        if (!owner.isEmpty() && !owner.equals(who) && !force && isBusy()) {
            throw new IllegalStateException("另一项任务正在执行");
        }
        if (!owner.isEmpty()) {
            cancel(owner, true);
        }
    }

    /**
     * Starts recording the vendor's own source operation over the debug connection. Returns the
     * capture id of the new recording.
     */
    public synchronized String beginPairing(String who, boolean raw) {
        claim(who);
        if ("SEARCHING".equals(searchState)) {
            finishSearch("CANCELLED");
        }
        String captureId = InputObservationSession.start(context, raw);
        publishState();
        return captureId;
    }

    /**
     * Ends everything the owner started. quiet skips the refusal when another owner holds the
     * manager.
     */
    public synchronized void cancel(String who, boolean quiet) {
        if (!owner.equals(who)) {
            if (quiet) {
                return;
            }
            throw new IllegalStateException("任务不属于当前操作方");
        }
        finishSearch("CANCELLED");
        if (request != null && isOpen(request)) {
            request.status = "CANCELLED";
        }
        if (InputObservationSession.isRecording()) {
            InputObservationSession.finish("cancelled");
        }
        owner = "";
        publishState();
    }

    /** Dispatch of a test when no home screen is attached: open the source from here. */
    static final class PairingDispatch implements Runnable {
        final InputPairingManager manager;
        final PairingRequest test;

        PairingDispatch(InputPairingManager manager, PairingRequest test) {
            this.manager = manager;
            this.test = test;
        }

        @Override
        public void run() {
            DeviceProfile profile = null;
            try {
                SourceEntry entry = manager.validateCandidate(test.sessionId);
                if (entry == null || !entry.scope.equals(test.entryId)) {
                    throw new IllegalStateException("入口已变化");
                }
                profile = entry.openSource(manager.context, test);
            } catch (Exception e) {
                DiagnosticLog2.logFailure("input.pairing.prepare_failed", e);
            }
            synchronized (manager) {
                if (manager.request != test || !"PREPARING".equals(test.status)) {
                    return;
                }
                if (profile == null) {
                    test.status = "FAILED";
                    manager.error = "入口已消失，请重新搜索";
                    manager.publishState();
                    return;
                }
                test.status = "DISPATCHING";
            }
            new DispatchTask3(manager, test, null, profile, manager.context, 0).run();
        }
    }

    /** Restore step of beginSave. */
    static final class PairingRestore implements Runnable {
        final InputPairingManager manager;
        final String revision;
        final boolean defaults;

        PairingRestore(InputPairingManager manager, String revision, boolean defaults) {
            this.manager = manager;
            this.revision = revision;
            this.defaults = defaults;
        }

        @Override
        public void run() {
            try {
                manager.settings.restoreSourcePairing(revision, defaults);
            } catch (Exception e) {
                synchronized (manager) {
                    manager.error = e.getMessage() == null ? "恢复失败，原配置保留" : e.getMessage();
                }
                DiagnosticLog2.logFailure("input.pairing.restore_failed", e);
            } finally {
                synchronized (manager) {
                    manager.saving = false;
                    manager.publishState();
                }
            }
        }
    }
}
