/*
 * Runs one phone-side request per instance, choosing the work by `kind`: 0 builds a diagnostic
 * export (text file, JSON file, then a zip with a manifest), 1 routes settings, home and source
 * requests, 2 opens an app through the home entry, 3 handles signal-source actions, and any other
 * value drives the updater. The constructors only store `target`, `argument` and `action`, and
 * `call` casts them to the types its branch expects, so a caller that pairs a kind with the wrong
 * objects gets a `ClassCastException` when the task runs. Kind 0 returns the zip `File`; every
 * other branch returns a `JSONObject` or throws `ValidationException` or
 * `IllegalArgumentException`.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.dispatch.StatusReporter;
import app.logging.LogBuffer;
import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw `Callable` lets `call` return either a `File` (kind 0) or a `JSONObject` (all other
 * kinds), so callers must cast by the kind they queued.
 */
public final class RequestTask implements Callable {
    /**
     * Selects the branch in `call`: 0 to 3 have their own cases, and every other value, negatives
     * included, falls to the update branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;
    public final String action;

    /**
     * Stores the four values unchecked; their meaning depends on `kind`, e.g. kind 2 expects a
     * `CatalogStore` target, an `ExportCallback` argument and a package name as `action`.
     */
    public RequestTask(int kind, Object target, Object argument, String action) {
        this.kind = kind;
        this.target = target;
        this.action = action;
        this.argument = argument;
    }

    /**
     * Fixes `kind` at 0 and keeps the `Context` in `argument` and the String in `action`; case 0
     * passes that String to `snapshotOrDefault` as the snapshot text.
     */
    public RequestTask(DiagnosticLog2 outer, Context snapshotOrNull, String outerSession) {
        this.kind = 0;
        this.target = outer;
        this.argument = snapshotOrNull;
        this.action = outerSession;
    }

    /**
     * Takes the source id and `Context` from the `StatusReporter`, dispatches on `action` together
     * with the runtime type of `argument`, and returns a response that always carries a message. A
     * known action paired with the wrong argument type falls through to the final
     * `IllegalArgumentException`, the same as an unknown action.
     */
    private final Object handleSignalSource() throws ValidationException, JSONException {
        StatusReporter outer = (StatusReporter) this.target;
        String action = this.action;
        Object argument = this.argument;
        String sourceId = (String) outer.owner;
        Context context = (Context) outer.context;
        InputPairingManager controller = InputPairingManager.obtain(context);
        JSONObject response = new JSONObject();
        // Only `Boolean.TRUE` is accepted; a `Boolean.FALSE` or a String "true" falls through to
        // the final rejection.
        if (action.equals("search") && Boolean.TRUE.equals(argument)) {
            response.put("searchId", controller.startSearch(sourceId));
        } else if (action.equals("cancel") && Boolean.TRUE.equals(argument)) {
            String activeOwner;
            // Reads the current owner while holding the controller's monitor, so the value is not
            // read in the middle of another update made under that lock.
            synchronized (controller) {
                activeOwner = controller.owner;
            }
            // The cancel is refused unless this source owns the running task; a null owner also
            // refuses it, because `equals(null)` is false.
            if (!sourceId.equals(activeOwner)) {
                throw new ValidationException("\u5f53\u524d\u4fe1\u53f7\u6e90\u4efb\u52a1\u5c5e\u4e8e\u7535\u89c6\u6216\u5176\u4ed6\u8fde\u63a5", 0);
            }
            controller.cancel(sourceId, true);
        } else if ((action.equals("test") || action.equals("calibrate"))
                && argument instanceof JSONObject) {
            JSONObject body = (JSONObject) argument;
            // Exactly three keys are allowed, and `getString` below requires them to be `id`,
            // `revision` and `label`; a fourth key is rejected here, and a missing or misnamed key
            // throws `JSONException`.
            if (body.length() != 3) {
                throw new IllegalArgumentException();
            }
            String candidateId = body.getString("id");
            String fingerprint = body.getString("revision");
            String displayName = body.getString("label");
            // The id must still be among the controller's current candidates, so a request made
            // from a stale search list is rejected.
            SourceEntry candidate = controller.findCandidate(candidateId);
            if (candidate == null) {
                throw new ValidationException("\u641c\u7d22\u5165\u53e3\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u641c\u7d22", 0);
            }
            if (action.equals("calibrate")) {
                // Calibration is allowed only on the saved route: the saved and scanned routes
                // must agree on kind, id and scope, and a null on either side, such as no parsable
                // saved value, also rejects.
                SharedPreferences preferences = context.getSharedPreferences("boot-app", 0);
                InputRoute saved = InputRoute.fromJson(preferences.getString("watch-hdmi", ""));
                InputRoute scanned = candidate.hdmiSource;
                if (saved == null || scanned == null || !saved.kind.equals(scanned.kind)
                        || !saved.id.equals(scanned.id) || !saved.scope.equals(scanned.scope)) {
                    throw new ValidationException("\u8bf7\u9009\u62e9\u5f53\u524d\u4fdd\u5b58\u7684\u4fe1\u53f7\u6e90\uff0c\u518d\u6d4b\u8bd5\u5e76\u6821\u6b63\u540d\u79f0", 0);
                }
            }
            // `outer.owner` is the same value as `sourceId`; the candidate's scope travels with
            // the request, and the supplied revision and label go along as the fingerprint and
            // display name.
            response.put("request", controller.startRequest(
                    (String) outer.owner, candidateId, candidate.scope, fingerprint, displayName));
        } else if (action.equals("confirm") && argument instanceof JSONObject) {
            JSONObject body = (JSONObject) argument;
            // `opt` returns the raw stored value, so `worked` and `physical` must be real JSON
            // booleans; a String "true" fails the `instanceof` check and the request is rejected.
            if (body.length() != 3 || !(body.opt("worked") instanceof Boolean)
                    || !(body.opt("physical") instanceof Boolean)) {
                throw new IllegalArgumentException();
            }
            // The confirmation is always attributed to "user", and its detail text is chosen by
            // `worked`, one fixed text for each outcome.
            controller.confirm((String) outer.owner, body.getString("request"),
                    body.getBoolean("worked"), body.getBoolean("physical"), "user",
                    body.getBoolean("worked") ? "\u7528\u6237\u4ece\u624b\u673a\u786e\u8ba4\u5b9e\u9645\u7aef\u53e3\u3001\u753b\u9762\u548c\u58f0\u97f3"
                            : "\u7528\u6237\u4ece\u624b\u673a\u62a5\u544a\u5165\u53e3\u6216\u753b\u9762\u5f02\u5e38");
        } else if (action.equals("observe") && argument instanceof Boolean) {
            // Either Boolean value is accepted here and passed on unchanged as the pairing flag.
            response.put("observation", controller.beginPairing(sourceId, ((Boolean) argument).booleanValue()));
        } else if ((action.equals("restore") || action.equals("defaults")) && argument instanceof String) {
            // Both actions share one call, and the flag is true only for "defaults"; e.g. action
            // "restore" with argument "x" calls `beginSave(sourceId, "x", false)`.
            controller.beginSave(sourceId, (String) argument, action.equals("defaults"));
        } else {
            throw new IllegalArgumentException();
        }
        // `JSONObject.put` returns the same object, so the branch's response is returned with the
        // message added to it.
        return response.put("message", "\u4fe1\u53f7\u6e90\u8bf7\u6c42\u5df2\u53d7\u7406\uff0c\u8bf7\u6309\u5b9e\u9645\u7535\u89c6\u753b\u9762\u6838\u5bf9");
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.kind) {
        case 0:
            DiagnosticLog2 outer = (DiagnosticLog2) this.target;
            Context context = (Context) this.argument;
            String snapshot = this.action;
            // The batch is flushed first, before the writer is checked and before its segments are
            // copied into the export.
            outer.flushBatch(32);
            // A missing writer stops the export and carries `writeError` as the cause.
            if (outer.writer == null) {
                throw new IOException("Diagnostic log incomplete", outer.writeError);
            }
            // The text export uses a fixed cache file name, so each export overwrites the previous
            // text file.
            File file = new File(context.getCacheDir(), "diagnostic-export.txt");
            String snapshot2 = DiagnosticLog2.snapshotOrDefault(snapshot);
            // `Locale.ROOT` keeps the timestamp digits and zone offset independent of the device
            // locale; the header also embeds a freshly built home-guard status JSON and the count
            // of failed write batches.
            StringBuilder exportHeader = new StringBuilder("Quiet TV \u8bca\u65ad\u65e5\u5fd7\n\u751f\u6210\u65f6\u95f4\uff1a").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date())).append("\n").append(snapshot2).append("\n\u684c\u9762\u914d\u7f6e\uff1a").append(new HomeGuardController(context, false, 0).buildStatusJson()).append("\n\u672c\u8fdb\u7a0b\u5199\u5165\u5931\u8d25\u6279\u6b21\uff1a").append(outer.writeFailedBatches).append("  \u961f\u5217\u4e22\u5f03\uff1a");
            // The drop counter is guarded by the buffer's own lock
            int queuedDropped;
            synchronized (outer.buffer) {
                queuedDropped = outer.buffer.droppedTotal;
            }
            // Appends the drop count, the buffer's failed count and fixed explanatory text, which
            // ends with the section marker that the next line rewrites.
            String exportText = exportHeader.append(queuedDropped).append("  \u91cd\u590d\u5408\u5e76\uff1a").append(outer.buffer.getFailedCount()).append("\n\u8303\u56f4\uff1aQuiet TV \u81ea\u8eab\u5173\u952e\u4e8b\u4ef6\u53ca\u9519\u8bef\uff0c\u5305\u542b\u9996\u9875\u6062\u590d\u3001\u7a97\u53e3\u7126\u70b9\u3001\u6bcf\u6b21\u6062\u590d\u7684\u9996\u6b21\u89c6\u56fe\u6811\u7ed8\u5236\u56de\u8c03\uff0c\u4ee5\u53ca\u7cfb\u7edf\u8bbe\u7f6e\u8def\u7531\u3001ADB \u8fde\u63a5\u5c1d\u8bd5\u548c\u539f\u4e3b\u9875\u4e2d\u8f6c\u7ed3\u679c\u3002\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\u540e\u81ea\u52a8\u89e6\u53d1\u7684 settings.capture \u53e6\u8bb0\u5f55\u672c\u673a ADB \u53ef\u89c1\u7684\u524d\u53f0\u7ec4\u4ef6\u3001action\u3001Fragment\u5019\u9009\u548c\u7ec4\u4ef6\u8bbf\u95ee\u72b6\u6001\uff1binput.navigation \u4ec5\u8868\u793a\u5e94\u7528\u6216\u5df2\u6709\u65e0\u969c\u788d\u56de\u8c03\u5b9e\u9645\u6536\u5230\u7684\u5bfc\u822a\u6309\u952e\uff0c\u4e0d\u4ee3\u8868\u5b8c\u6574\u5b9e\u4f53\u6309\u952e\u5386\u53f2\u3002\u4e0d\u542b\u539f\u59cb\u7cfb\u7edf\u8f6c\u50a8\u3001\u7528\u6237\u6b63\u6587\u3001\u51ed\u636e\u6216\u4efb\u610fIntent\u6570\u636e\uff0c\u4e5f\u4e0d\u5305\u542b\u5b8c\u6574\u7cfb\u7edf\u65e5\u5fd7\u3002attempt \u5173\u8054\u4e00\u6b21\u64cd\u4f5c\uff0cRUNNING \u8868\u793a\u5bfc\u51fa\u65f6\u5c1a\u672a\u7ed3\u675f\uff1b\u8bbe\u7f6e DISPATCHED_UNVERIFIED \u4ec5\u4e3a\u8bf7\u6c42\u5df2\u53d1\u51fa\uff0c\u4e2d\u8f6c VISIBILITY_CALLBACK \u4ec5\u4e3a\u6536\u5230\u9996\u9875\u56de\u62a5\uff0c\u90fd\u4e0d\u8bc1\u660e\u7535\u89c6\u5df2\u4e0a\u5c4f\u3002\u573a\u666f source=user \u4e3a\u7528\u6237\u786e\u8ba4\uff0c\u4e0d\u662f\u81ea\u52a8\u9a8c\u6536\u3002\u7ed8\u5236\u56de\u8c03\u548c\u7a97\u53e3\u7126\u70b9\u4e0d\u8bc1\u660e\u753b\u9762\u5df2\u7ecf\u4e0a\u5c4f\uff1b\u8df3\u8f6c\u8bb0\u5f55\u4e0d\u8bc1\u660e\u7cfb\u7edf\u9875\u9762\u6b63\u5e38\u663e\u793a\u6216\u7269\u7406\u4fe1\u53f7\u5df2\u5207\u6362\u3002\n\u52a8\u6001\u58c1\u7eb8\u8bca\u65ad\uff1aupload \u4e3a\u672c\u8fdb\u7a0b\u5185\u5355\u6b21\u89c6\u9891\u4e0a\u4f20\u7f16\u53f7\uff0cattempt \u4e3a\u4e0a\u4f20\u8fde\u63a5\u4f1a\u8bdd\uff1brequest \u4e0e wallpaper \u5173\u8054\u64ad\u653e\u5c1d\u8bd5\u53ca\u5e94\u7528\u5185\u90e8\u58c1\u7eb8\u7f16\u53f7\u3002stage/check \u4e3a\u5931\u8d25\u9636\u6bb5\uff0creason \u4e3a\u539f\u56e0\u7801\u3002no_video_track \u8868\u793a\u7cfb\u7edf\u672a\u8bc6\u522b\u5230\u89c6\u9891\u8f68\u9053\uff0c\u4e0d\u4ee3\u8868\u6587\u4ef6\u4e00\u5b9a\u635f\u574f\uff1bfirst_frame_timeout \u8868\u793a\u9650\u65f6\u5185\u6ca1\u6709\u9996\u5e27\u56de\u8c03\uff1bdecoder/codec \u4e0e diagnostic \u4e3a\u89e3\u7801\u5668\u53ca\u5e95\u5c42\u9519\u8bef\u4fe1\u606f\u3002\u5c01\u9762\u751f\u6210\u5931\u8d25\u6807\u8bb0 optional=true\uff0c\u4e0d\u7b49\u540c\u4e8e\u89c6\u9891\u5bfc\u5165\u5931\u8d25\u3002state \u8bb0\u5f55\u5c4f\u5e55\u3001\u7a97\u53e3\u548c\u8f93\u51fa\u72b6\u6001\uff0clayers \u8bb0\u5f55\u5c01\u9762\u3001\u6a21\u7cca\u4e0e\u4eae\u5ea6\u906e\u7f69\u72b6\u6001\uff1bwake_rebind \u8868\u793a\u4eae\u5c4f\u540e\u91cd\u65b0\u521b\u5efa\u8f93\u51fa\uff0ccounters \u4ec5\u4e3a\u89e3\u7801\u5668\u8ba1\u6570\u3002\u9996\u5e27\u3001\u56fe\u5c42\u72b6\u6001\u53ca\u89e3\u7801\u8ba1\u6570\u5747\u4e0d\u8bc1\u660e\u6301\u7eed\u6d41\u7545\u6216\u7535\u89c6\u5df2\u4e0a\u5c4f\u3002\u53ea\u8bb0\u5f55\u5a92\u4f53\u6280\u672f\u53c2\u6570\u548c\u5f02\u5e38\u7c7b\u578b\uff0c\u4e0d\u542b\u6587\u4ef6\u540d\u3001\u8def\u5f84\u3001\u4e0a\u4f20\u5730\u5740\u6216\u539f\u59cb\u5f02\u5e38\u6d88\u606f\u3002\n\u65f6\u95f4\u5b57\u6bb5\u4e3a Unix \u6beb\u79d2\uff1b\u9996\u9875\u4e8b\u4ef6\u7684 uptimeMs\u3001elapsedMs \u4f7f\u7528\u4e0d\u542b\u6df1\u5ea6\u4f11\u7720\u7684\u5355\u8c03\u65f6\u949f\uff1b\u8fde\u63a5\u548c\u4e2d\u8f6c\u8017\u65f6\u4f7f\u7528\u5305\u542b\u6df1\u5ea6\u4f11\u7720\u7684 elapsedRealtime\u3002\u5bb9\u91cf\u8f6e\u8f6c\u4f1a\u8986\u76d6\u8f83\u65e9\u65e5\u5fd7\uff0c\u8fdb\u7a0b\u505c\u6b62\u671f\u95f4\u4e0d\u8bb0\u5f55\uff0c\u5f02\u5e38\u7ec8\u6b62\u53ef\u80fd\u4e22\u5931\u672b\u5c3e\u8bb0\u5f55\uff1b\u6ca1\u6709\u7ed3\u679c\u4e8b\u4ef6\u4e0d\u80fd\u76f4\u63a5\u5224\u4e3a\u8d85\u65f6\u6216\u6210\u529f\u3002\n\u8bf7\u68c0\u67e5\u5185\u5bb9\u540e\u79c1\u4e0b\u5206\u4eab\u3002\n\n[\u5386\u53f2\u4e8b\u4ef6]\n").toString();
            // Every occurrence of the trailing marker "\n\n[…]\n" becomes one newline, so the
            // header runs straight into the sections appended on the next line.
            String deduplicatedExport = exportText.replace("\n\n[\u5386\u53f2\u4e8b\u4ef6]\n", "\n");
            // The same marker is appended once at the very end, after the session, coverage and
            // probe JSON, so the copied log segments start directly under it. The header is
            // encoded as UTF-8 before its size is checked.
            byte[] exportBytes = (deduplicatedExport + "\n[\u5bfc\u51fa\u65f6\u5f53\u524d\u4f1a\u8bdd\u8eab\u4efd]\n" + outer.formatter.toJson() + "\n[\u672c\u8fdb\u7a0b\u6309\u901a\u9053\u91c7\u96c6\u8d28\u91cf]\n" + outer.toJson() + "\n[\u77ed\u65f6\u589e\u5f3a\u8bca\u65ad\u8986\u76d6]\n" + ProbeDiagnostics.toJson() + "\n2.0\u64cd\u4f5c\u8bb0\u5f55\u4ec5\u5305\u542b\u5141\u8bb8\u7684\u7c7b\u522b\u3001\u9636\u6bb5\u3001\u533f\u540d\u5173\u8054\u548c\u7ed3\u679c\uff1bcompleted\u6216APPLIED_CALLBACK\u4e0d\u8bc1\u660e\u7269\u7406\u753b\u9762\u6b63\u5e38\u3002\u6545\u969c\u7a97\u53e3\u6807\u8bb0\u4e3a\u7528\u6237\u62a5\u544a\u65f6\u523b\uff0c\u975e\u81ea\u52a8\u6545\u969c\u5224\u5b9a\u3002\n\u5386\u53f2\u4e8b\u4ef6\u4ee5diagSession\uff0fdiagBoot\uff0fdiagBuild\uff0fdiagSource\u5173\u8054\uff1b\u7f3a\u5c11\u8fd9\u4e9b\u5b57\u6bb5\u7684\u65e7\u8bb0\u5f55\u8eab\u4efd\u672a\u77e5\uff0c\u4e0d\u8d4b\u4e88\u5f53\u524d\u7248\u672c\u3002\u4e0a\u8ff0\u5feb\u7167\u4e0e\u8d28\u91cf\u7edf\u8ba1\u5c5e\u4e8e\u5bfc\u51fa\u65f6\uff0f\u5f53\u524d\u8fdb\u7a0b\uff0c\u4e0d\u66ff\u4ee3\u5386\u53f2\u6545\u969c\u73b0\u573a\u3002\n\n[\u5386\u53f2\u4e8b\u4ef6]\n").getBytes(Charsets.UTF_8);
            // The 65536-byte cap applies to the encoded header only, so non-ASCII characters count
            // as several bytes each; on failure the text file has not been opened yet.
            if (exportBytes.length > 65536) {
                throw new IOException("Diagnostic snapshot exceeds limit");
            }
            QuizSettingsStore incidentStore = outer.structuredWriter;
            if (incidentStore != null) {
                // The incident store's recording deadline is checked against the boot-based clock
                // before any file is written.
                incidentStore.checkRecordingDeadline(SystemClock.elapsedRealtime());
            }
            // The header is written first, then the non-active segment (`1 - active`) before the
            // active one; e.g. with `active` = 1 the order is `files[0]`, then `files[1]`, so two
            // segments indexed 0 and 1 are assumed.
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(exportBytes);
                DiagnosticLog logWriter = outer.writer;
                File[] segments = logWriter.files;
                File history = segments[1 - logWriter.active];
                DiagnosticLog.copySegment(history, output);
                File activeSegment = segments[logWriter.active];
                DiagnosticLog.copySegment(activeSegment, output);
                // The incident store is read from the field again rather than reusing the earlier
                // local, so the incident report follows the segments only if the store is still
                // set at this point.
                incidentStore = outer.structuredWriter;
                if (incidentStore != null) {
                    incidentStore.writeIncidentReport(output);
                }
            }
            // The Bluetooth log is added to the same text file after the stream above has been
            // closed.
            BluetoothLogCapture.appendLog(context, file);
            // The writer is read again because the JSON part needs it; if it is null now, the
            // export fails after the text file was written.
            DiagnosticLog structuredStore = outer.writer;
            if (structuredStore == null) {
                throw new IOException("Diagnostic log unavailable");
            }
            // The JSON history comes from the tail read with these limits, 1048576 and 1000; the
            // manifest text below states the 1000-entry cap.
            LogBuffer tail = structuredStore.readTail(1048576, 1000);
            JSONArray legacyHistory = new JSONArray();
            ArrayList buffered = tail.entries;
            int lineIndex = 0;
            int unparsed = 0;
            int entryCount = buffered.size();
            while (true) {
                if (lineIndex >= entryCount) {
                    break;
                }
                Object rawLine = buffered.get(lineIndex);
                String line = (String) rawLine;
                lineIndex = lineIndex + 1;
                // Lines that match the log pattern become events holding timestamp, level, event
                // name and detail; lines that do not match are only counted.
                Matcher structured = LogLineParser.LINE_PATTERN.matcher(line);
                JSONObject history = null;
                if (structured.matches()) {
                    history = new JSONObject()
                            .put("timestampMs", Long.parseLong(structured.group(1)))
                            .put("level", structured.group(2))
                            .put("event", structured.group(3))
                            .put("detail", structured.group(4));
                    // The session id is taken only when it is 16 lowercase hex digits; without one
                    // the event is flagged `legacyUnscoped` and gets a JSON null session rather
                    // than the current session.
                    String session = LogLineParser.extractValue(structured.group(4), "diagSession", "[a-f0-9]{16}");
                    Object sessionValue = session.isEmpty() ? JSONObject.NULL : session;
                    history.put("legacyUnscoped", session.isEmpty()).put("processSession", sessionValue);
                    int identityIndex = 0;
                    // Each of these twelve keys is always written, either with its value or JSON
                    // null, so consumers can tell a missing identity from an absent key.
                    String[] identityKeys = new String[]{"diagBoot", "diagBuild", "diagSource", "diagElapsed", "diagPid", "originRole", "originSession", "originBuild", "originSource", "originPid", "originWallMs", "originElapsedMs"};
                    while (identityIndex < identityKeys.length) {
                        String identityKey = identityKeys[identityIndex];
                        String identityValue = LogLineParser.extractValue(structured.group(4), identityKey, "[A-Za-z0-9_-]+");
                        Object jsonIdentity = identityValue.isEmpty() ? JSONObject.NULL : identityValue;
                        history.put(identityKey, jsonIdentity);
                        identityIndex++;
                    }
                }
                // Unparsed lines are left out of `events` and reported as `unparsedLines` in the
                // payload.
                if (history == null) {
                    unparsed = unparsed + 1;
                } else {
                    legacyHistory.put(history);
                }
            }
            // The payload records schema version 2, the export time, the current session, the
            // snapshot, coverage, the journal segment sequence and the parsed events.
            JSONObject snapshotPayload = new JSONObject().put("schemaVersion", 2).put("exportedAtMs", System.currentTimeMillis()).put("currentSession", outer.formatter.toJson()).put("snapshotAtExport", DiagnosticLog2.snapshotOrDefault(snapshot)).put("coverage", outer.toJson()).put("journalSegmentSequence", tail.sequence).put("events", legacyHistory);
            Pattern structuredDetail = ResultLinePattern.RESULT_PATTERN;
            JSONObject resultCounts = new JSONObject();
            int eventIndex = 0;
            // Tallies result values per domain. Only events whose name ends in ".result" and whose
            // detail contains a match count; e.g. "update.result" whose match has group 1 "ok"
            // gives `{"update":{"ok":1}}`.
            while (eventIndex < legacyHistory.length()) {
                JSONObject structuredEvent = legacyHistory.getJSONObject(eventIndex);
                String eventName = structuredEvent.optString("event");
                if (eventName.endsWith(".result")) {
                    Matcher resultDetail = ResultLinePattern.RESULT_PATTERN.matcher(structuredEvent.optString("detail"));
                    if (resultDetail.find()) {
                        // 46 is the code of '.', so the domain is the text before the first dot;
                        // the ".result" suffix guarantees a dot exists, and "a.b.result" counts
                        // under "a".
                        String domain = eventName.substring(0, eventName.indexOf(46));
                        JSONObject domainCounts = resultCounts.optJSONObject(domain);
                        if (domainCounts == null) {
                            domainCounts = new JSONObject();
                            resultCounts.put(domain, domainCounts);
                        }
                        String result = resultDetail.group(1);
                        // `optInt` returns 0 for a result not seen yet, so the first occurrence
                        // stores 1.
                        int nextCount = domainCounts.optInt(result) + 1;
                        domainCounts.put(result, nextCount);
                    }
                }
                eventIndex++;
            }
            snapshotPayload.put("operationEvidence", new JSONObject().put("resultCounts", resultCounts).put("scope", "Exported recent events only; counts exclude omissions. No result is unknown, never success. Callbacks do not verify the physical screen."));
            snapshotPayload.put("eventsOmitted", tail.omitted).put("unparsedLines", unparsed).put("historyIdentityPolicy", "Legacy entries without an envelope keep unknown identity; never assign the current version");
            QuizSettingsStore currentIncidentStore = outer.structuredWriter;
            // The incident store's JSON is copied through `toString` so the added fields do not
            // change the store's own object. `File.length` gives 0 for a missing part file;
            // without a store the field is JSON null.
            Object incident = currentIncidentStore == null ? JSONObject.NULL : new JSONObject(((JSONObject) currentIncidentStore.secondary).toString())
                    .put("beforeMatches", currentIncidentStore.matchesIncidentPart("before.txt"))
                    .put("afterMatches", currentIncidentStore.matchesIncidentPart("after.txt"))
                    .put("beforeFileBytes", new File((File) currentIncidentStore.primary, "before.txt").length())
                    .put("afterFileBytes", new File((File) currentIncidentStore.primary, "after.txt").length());
            snapshotPayload.put("incident", incident).put("extraProbes", ProbeDiagnostics.toJson());
            // The JSON export also has a fixed cache name and is overwritten each time.
            File structuredFile = new File(context.getCacheDir(), "diagnostic-export.json");
            try (OutputStream output = new FileOutputStream(structuredFile)) {
                output.write(snapshotPayload.toString().getBytes(Charsets.UTF_8));
            }
            // A random UUID gives each bundle its own name, so earlier bundles are not
            // overwritten.
            File bundle = new File(context.getCacheDir(), "diagnostic-export-" + UUID.randomUUID() + ".zip");
            JSONArray bundleFiles = new JSONArray();
            long bundleBytes = 0L;
            // Each source must be a regular file, and the running total of their lengths must stay
            // within 16777216 bytes (16 MiB); each entry is streamed, capped and hashed as it is
            // copied.
            try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(bundle))) {
                File[] sources = new File[]{file, structuredFile};
                String[] names = new String[]{"diagnostics.txt", "diagnostics.json"};
                for (int index = 0; index < sources.length; index++) {
                    File sourceFile = sources[index];
                    if (!sourceFile.isFile()) {
                        throw new IOException("Diagnostic bundle exceeds limit");
                    }
                    bundleBytes += sourceFile.length();
                    if (bundleBytes > 16777216L) {
                        throw new IOException("Diagnostic bundle exceeds limit");
                    }
                    MessageDigest digest;
                    try {
                        // Every Java platform must provide SHA-256, so this checked exception is
                        // converted to an unchecked one rather than declared.
                        digest = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException error) {
                        throw new IllegalStateException(error);
                    }
                    output.putNextEntry(new ZipEntry(names[index]));
                    try (InputStream input = new FileInputStream(sourceFile)) {
                        long entryBytes = 0L;
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            entryBytes += bytesRead;
                            // The per-entry cap counts bytes as they are actually read, so it
                            // still holds if a file grows after its length was summed above.
                            if (entryBytes > 16777216L) {
                                throw new IOException("Diagnostic file exceeds limit");
                            }
                            output.write(buffer, 0, bytesRead);
                            digest.update(buffer, 0, bytesRead);
                        }
                        output.closeEntry();
                        // The manifest lists each entry's name, the byte count actually copied and
                        // the SHA-256 of those bytes in hex.
                        bundleFiles.put(new JSONObject()
                                .put("name", names[index])
                                .put("bytes", entryBytes)
                                .put("sha256", UpdateDownloader.toHex(digest.digest())));
                    }
                }
                JSONObject bundleManifest = new JSONObject().put("schemaVersion", 1).put("files", bundleFiles).put("scope", "Current snapshot and bounded history are separate. JSON retains at most 1000 recent entries; see omissions and incident coverage.");
                // The manifest is written last and is not itself listed or hashed.
                output.putNextEntry(new ZipEntry("manifest.json"));
                output.write(bundleManifest.toString().getBytes(Charsets.UTF_8));
                output.closeEntry();
            }
            // The finished zip is checked again against the same 16 MiB limit after the stream is
            // closed.
            if (bundle.length() > 16777216L) {
                throw new IOException("Diagnostic bundle exceeds limit");
            }
            return bundle;
        case 1:
            CatalogStore storageManager = (CatalogStore) this.target;
            String settingsTarget = (String) this.action;
            Condition2 condition = (Condition2) this.argument;
            // Three targets map to standard Android settings actions; for those, the branch checks
            // only that the router can handle the action and then reports the `waitingTelevision`
            // state.
            Context contextx = (Context) storageManager.host;
            String settingsAction = null;
            if ("network".equals(settingsTarget)) {
                settingsAction = "android.settings.WIFI_SETTINGS";
            } else if ("bluetooth".equals(settingsTarget)) {
                settingsAction = "android.settings.BLUETOOTH_SETTINGS";
            } else if ("systemSettings".equals(settingsTarget)) {
                settingsAction = "android.settings.SETTINGS";
            }
            if (settingsAction != null) {
                if (!new SettingsRouter2(contextx).canRoute(settingsAction)) {
                    throw new ValidationException("\u6b64\u7535\u89c6\u6ca1\u6709\u53ef\u8c03\u7528\u7684\u7cfb\u7edf\u5165\u53e3", 0);
                }
                return new JSONObject().put("message", "\u5df2\u8bf7\u6c42\u6253\u5f00\u7535\u89c6\u8bbe\u7f6e\uff0c\u8bf7\u5728\u7535\u89c6\u64cd\u4f5c\u540e\u8fd4\u56de\u6838\u5bf9").put("state", "waitingTelevision");
            }
            // "original" launches the original home through `DesktopBackupManager`; no readiness
            // check is made here.
            if ("original".equals(settingsTarget)) {
                new DesktopBackupManager(contextx, 1).launchOriginalHome(contextx);
                return new JSONObject().put("message", "\u5df2\u8bf7\u6c42\u8fdb\u5165\u539f\u684c\u9762\uff0c\u8bf7\u5728\u7535\u89c6\u6838\u5bf9").put("state", "waitingTelevision");
            }
            if ("source".equals(settingsTarget)) {
                // Without a saved watch input, a pairing entry with an `id` is required;
                // unparsable pairing JSON is treated as an empty object and is therefore rejected.
                if (contextx.getSharedPreferences("boot-app", 0).getString("watch-hdmi", "").isEmpty()) {
                    SharedPreferences preferences = contextx.getSharedPreferences("boot-app", 0);
                    JSONObject pairing;
                    try {
                        pairing = new JSONObject(preferences.getString("source-pairing", "{}"));
                    } catch (JSONException ignored) {
                        pairing = new JSONObject();
                    }
                    JSONObject entry = pairing.optJSONObject("entry");
                    if (entry == null || !entry.has("id")) {
                        throw new ValidationException("\u8bf7\u5148\u914d\u7f6e\u4fe1\u53f7\u6e90", 0);
                    }
                }
                // The home entry must accept the request; a false result means it is not ready and
                // is reported as a validation error.
                if (!HomeActivity.requestHomeEntry(contextx, settingsTarget, condition)) {
                    throw new ValidationException("\u684c\u9762\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u5148\u5728\u7535\u89c6\u6253\u5f00 QuietTV \u9996\u9875", 0);
                }
                return new JSONObject().put("message", "\u5df2\u8bf7\u6c42\u6253\u5f00\u5df2\u4fdd\u5b58\u7684\u4fe1\u53f7\u6e90\uff0c\u8bf7\u6838\u5bf9\u7535\u89c6\u753b\u9762\u548c\u58f0\u97f3").put("state", "waitingTelevision");
            }
            if ("screensaver".equals(settingsTarget)) {
                if (!HomeActivity.requestHomeEntry(contextx, settingsTarget, condition)) {
                    throw new ValidationException("\u684c\u9762\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u5148\u5728\u7535\u89c6\u6253\u5f00 QuietTV \u9996\u9875", 0);
                }
                return new JSONObject().put("message", "\u5df2\u8bf7\u6c42\u7535\u89c6\u9884\u89c8\u5c4f\u4fdd").put("state", "waitingTelevision");
            }
            // Any other target, null included, is rejected.
            throw new ValidationException("\u8bf7\u4f7f\u7528\u5bf9\u5e94\u7684\u624b\u673a\u8bbe\u7f6e\u5165\u53e3", 0);
        case 2:
            CatalogStore desktopHome = (CatalogStore) this.target;
            String packageName = (String) this.action;
            ExportCallback appCallback = (ExportCallback) this.argument;
            // Apps are opened through the home entry with an "app:" prefix; e.g. package "a.b"
            // becomes "app:a.b".
            if (!HomeActivity.requestHomeEntry((Context) desktopHome.host, "app:" + packageName, appCallback)) {
                throw new ValidationException("\u684c\u9762\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u5148\u5728\u7535\u89c6\u6253\u5f00 QuietTV \u9996\u9875", 0);
            }
            return new JSONObject().put("message", "\u5df2\u8bf7\u6c42\u6253\u5f00\u5e94\u7528\uff1b\u5bb6\u957f\u9650\u5236\u548c\u7b54\u9898\u4ecd\u6309\u7535\u89c6\u89c4\u5219\u6267\u884c").put("state", "waitingTelevision");
        case 3:
            return handleSignalSource();
        default:
            UpdateStateBridge updateBridge = (UpdateStateBridge) this.target;
            String requestAction = this.action;
            Object updateArgument = this.argument;
            Context updateContext = updateBridge.context;
            // All update actions need the updater; without it the request is rejected before any
            // action is matched.
            if (updateBridge.updater == null) {
                throw new ValidationException("\u66f4\u65b0\u6a21\u5757\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", 0);
            }
            String updateMessage;
            // The four control actions require `Boolean.TRUE`, which works as an explicit
            // confirmation flag.
            if (requestAction.equals("check") && Boolean.TRUE.equals(updateArgument)) {
                updateBridge.updater.checkForUpdate(true);
                updateMessage = "\u68c0\u67e5\u66f4\u65b0\u8bf7\u6c42\u5df2\u53d7\u7406";
            } else if (requestAction.equals("cancelCheck") && Boolean.TRUE.equals(updateArgument)) {
                updateBridge.updater.checkCancelled();
                updateMessage = "\u5df2\u53d6\u6d88\u68c0\u67e5";
            } else if (requestAction.equals("cancelDownload") && Boolean.TRUE.equals(updateArgument)) {
                updateBridge.updater.cancelDownload();
                updateMessage = "\u5df2\u53d6\u6d88\u4e0b\u8f7d";
            } else if (requestAction.equals("reconcile") && Boolean.TRUE.equals(updateArgument)) {
                updateBridge.updater.reconcileInstall();
                updateMessage = "\u5df2\u6838\u5bf9\u5b9e\u9645\u5b89\u88c5\u72b6\u6001";
            } else if ((requestAction.equals("download") || requestAction.equals("install"))
                    && updateArgument instanceof String) {
                ApkMetadata availableUpdate = updateBridge.updater.availableUpdate;
                // The argument must equal the SHA-256 of the update currently on offer, so a
                // request made against an older check result is rejected.
                if (availableUpdate == null || !updateArgument.equals(availableUpdate.sha256)) {
                    throw new ValidationException("\u66f4\u65b0\u76ee\u6807\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5", 0);
                }
                if (requestAction.equals("download")) {
                    updateBridge.updater.startDownload();
                    updateMessage = "\u4e0b\u8f7d\u8bf7\u6c42\u5df2\u53d7\u7406";
                } else {
                    UpdateManager manager = updateBridge.updater;
                    // Install is refused until the download is ready to install; only then is
                    // `startInstall` called.
                    if (!manager.readyToInstall) {
                        throw new ValidationException("\u8bf7\u5148\u5b8c\u6210\u5b89\u88c5\u5305\u4e0b\u8f7d\u548c\u6821\u9a8c", 0);
                    }
                    manager.startInstall();
                    // 268435456 is `FLAG_ACTIVITY_NEW_TASK`, which Android requires when an
                    // activity is started from a non-activity context; the extras open management
                    // page 4 as the phone update entry.
                    Intent intent = new Intent(updateContext, AppManagementActivity.class)
                            .putExtra("management-page", 4).putExtra("phone-update-entry", true)
                            .addFlags(268435456);
                    updateContext.startActivity(intent);
                    updateMessage = "\u5df2\u8bf7\u6c42\u5728\u7535\u89c6\u7ee7\u7eed\u5b89\u88c5\uff0c\u8bf7\u5b8c\u6210\u7cfb\u7edf\u786e\u8ba4\u5e76\u6838\u5bf9\u7248\u672c";
                }
            } else {
                throw new IllegalArgumentException();
            }
            // State is refreshed only after an accepted action, because every rejection throws
            // before reaching this line.
            updateBridge.refreshState();
            return new JSONObject().put("message", updateMessage);
        }
    }

}
