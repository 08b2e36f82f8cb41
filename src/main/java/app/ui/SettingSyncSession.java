/*
 * Tracks the settings domains of a RemoteService for one client session and applies single-field
 * write requests to them. snapshot copies each domain under that domain's lock and hashes it. It
 * records the combined revision so that diffSince can later send only the changed domains.
 * applyRequest validates a request, answers replays by requestId, requires rising sequence
 * numbers, and checks the domain's revision hash before writing through store.request. It then
 * records the outcome, which buildStatus and getStatus report. The session lock guards the shared
 * state: lastSequence, requests and revisionSnapshots.
 */
package app.ui;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingSyncSession {
    public final RemoteService store;
    /**
     * Random per session; a request carrying any other generation is refused as a closed
     * connection, so clients must take it from snapshot.
     */
    public final String generation = UUID.randomUUID().toString();
    /**
     * Highest sequence accepted so far; a new request must exceed it.
     */
    public long lastSequence;
    /**
     * Insertion-ordered so the first key is the oldest; it is evicted once more than 256 entries
     * exist.
     */
    public final LinkedHashMap<String, ReportEntry> requests = new LinkedHashMap<>();
    /**
     * Maps a combined revision hash to the per-domain revision map at that time, capped at 64 with
     * the oldest dropped first.
     */
    public final LinkedHashMap<String, JSONObject> revisionSnapshots = new LinkedHashMap<>();

    public SettingSyncSession(RemoteService store) { this.store = store; }

    /**
     * Returns a full snapshot plus store.fetchConfig() under "metadata". A JSONException becomes
     * an IOException, which sneakyThrow rethrows although the method declares nothing.
     */
    public final synchronized JSONObject describe() {
        try {
            try { return snapshot().put("metadata", store.fetchConfig()); } catch (JSONException ex) { throw new IOException(ex); }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when the client is already current. For a revision still in revisionSnapshots,
     * it returns only the domains whose hash changed, marked complete=false. For an unknown
     * revision, it returns the full snapshot with complete=true. For example, if known has a=h1,
     * b=h2 and now a=h1, b=h3, only b is sent.
     */
    public final synchronized JSONObject diffSince(String revision) throws IOException {
        JSONObject current = snapshot();
        if (current.optString("revision").equals(revision)) return null;
        JSONObject known = revisionSnapshots.get(revision);
        if (known != null) {
            try {
                JSONObject domains = current.getJSONObject("domains");
                JSONObject revisions = current.getJSONObject("revisions");
                // Keys come from store.listKeys() again, not from the snapshot; removing a key
                // that is absent has no effect.
                for (String domain : store.listKeys()) {
                    if (revisions.optString(domain).equals(known.optString(domain))) domains.remove(domain);
                }
                current.put("complete", false);
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
        return current;
    }

    public final synchronized JSONObject applyRequest(JSONObject request, Condition2 activeCheck) {
        try {
            try {
                // Exactly seven keys are allowed: the five strings below plus value and sequence.
                // Any extra or missing key is rejected.
                if (request.length() != 7) throw new IllegalArgumentException();
                for (String required : new String[]{"requestId", "generation", "domain", "field", "revision"}) {
                    if (!(request.opt(required) instanceof String)) throw new IllegalArgumentException();
                }
                String requestId = request.getString("requestId");
                String domain = request.getString("domain");
                String field = request.getString("field");
                // requestId must be 8 to 80 letters, digits, underscores or hyphens, and value
                // must be present and not JSON null.
                if (!requestId.matches("[A-Za-z0-9_-]{8,80}") || !request.has("value") || request.isNull("value")) {
                    throw new IllegalArgumentException();
                }
                if (!generation.equals(request.getString("generation")) || !activeCheck.isAvailable()) throw new ConnectionClosedException();
                Object rawSequence = request.opt("sequence");
                if (!(rawSequence instanceof Number)) throw new IllegalArgumentException();
                Number sequenceNumber = (Number) rawSequence;
                long sequence = sequenceNumber.longValue();
                // Accepts only whole numbers from 1 to 2^53-1. For example, 3.5 gives longValue 3
                // but doubleValue 3.5, so it fails the equality check.
                if (sequence < 1L || sequence > 9007199254740991L || sequenceNumber.doubleValue() != sequence) throw new IllegalArgumentException();
                // The hash covers the whole canonical request, so a replay with the same requestId
                // but a different body is rejected rather than answered.
                String requestKey = sha256Hex(request);
                ReportEntry previous = requests.get(requestId);
                if (previous != null) {
                    if (!previous.key.equals(requestKey)) throw new IllegalArgumentException();
                    if (ProbeDiagnostics.tryAcquireProbe("phone.request.replay", 2_000L)) {
                        DiagnosticLog2.logInfo("phone.request.replay", "request="
                                + DiagnosticLog2.hashedKey("request", requestId) + " state=" + previous.status);
                    }
                    // Replays are answered before the sequence check, so retrying an accepted
                    // request still succeeds even though its sequence is now at or below
                    // lastSequence.
                    return buildStatus(requestId, previous.status);
                }
                // Rejections before this point create no entry or trace; the caller just gets the
                // exception.
                if (sequence <= lastSequence) throw new SettingsChangedException();
                if (!Arrays.asList(store.listKeys()).contains(domain)) throw new IllegalArgumentException();
                OperationTrace trace = new OperationTrace("phone.setting",
                        "request=" + DiagnosticLog2.hashedKey("request", requestId)
                                + " domain=" + OperationTrace.sanitizeCategory(domain));
                try {
                    ReportEntry entry = new ReportEntry(requestKey, sequence);
                    entry.source = domain;
                    // Uses the same per-domain lock as snapshot, so the revision check and the
                    // write cannot interleave with a snapshot read of this domain.
                    synchronized (store.getValue(domain)) {
                        if (!activeCheck.isAvailable()) throw new ConnectionClosedException();
                        // The client's revision must equal the hash of the domain as it is now;
                        // any other writer in between makes this a conflict.
                        if (!sha256Hex(store.fetchJson(domain)).equals(request.getString("revision"))) {
                            throw new SettingsChangedException();
                        }
                        // The sequence and entry are recorded before the write. A failed write
                        // therefore still uses up the sequence, and a replay of that requestId
                        // reports "rejected".
                        lastSequence = sequence;
                        requests.put(requestId, entry);
                        if (requests.size() > 256) requests.remove(requests.keySet().iterator().next());
                        // Sets this attempt as the thread's trace parent during the write and
                        // restores the previous parent in finally, even on failure.
                        String previousParent = (String) OperationTrace.threadParent.get();
                        OperationTrace.threadParent.set(trace.attemptId);
                        try {
                            trace.setStage("WRITE");
                            QuizSettingsStore commit = store.request(domain, field, request.get("value"),
                                    request.getString("revision"), activeCheck);
                            // committedRevision is the hash of a text-round-trip copy of the
                            // committed state, so later changes to commit's object do not reach
                            // the entry.
                            entry.detail = sha256Hex(entry.extras = copyJson((JSONObject) commit.primary));
                            // A non-null operation marks the write as accepted for later
                            // processing, and the trace records ACCEPTED; otherwise it records
                            // SAVED.
                            JSONObject operation = (JSONObject) commit.secondary;
                            entry.payload = operation == null ? null : copyJson(operation);
                            entry.status = "completed";
                        } catch (SettingsChangedException ex) {
                            // attempts carries the HTTP-style code reported as errorStatus: 409
                            // conflict, 410 connection gone, 400 invalid, 500 failed write. Each
                            // exception is rethrown after being recorded.
                            entry.status = "rejected"; entry.attempts = 409; entry.reason = ex.getMessage(); throw ex;
                        } catch (ConnectionClosedException ex) {
                            entry.status = "rejected"; entry.attempts = 410; entry.reason = ex.getMessage(); throw ex;
                        } catch (ValidationException ex) {
                            entry.status = "rejected"; entry.attempts = 400; entry.reason = ex.getMessage(); throw ex;
                        } catch (IllegalArgumentException ex) {
                            // Unlike the other cases, the exception message is replaced with a
                            // fixed user-facing text.
                            entry.status = "rejected"; entry.attempts = 400; entry.reason = "设置内容无效"; throw ex;
                        } catch (IOException | RuntimeException ex) {
                            entry.status = "rejected"; entry.attempts = 500; entry.reason = ex.getMessage(); throw ex;
                        } finally { OperationTrace.setParent(previousParent); }
                    }
                    // Checked again after the lock is released. If the connection ended, the entry
                    // still says completed, so a later getStatus can report the real outcome.
                    if (!activeCheck.isAvailable()) throw new ConnectionClosedException();
                    trace.finish(entry.payload == null ? "SAVED" : "ACCEPTED", "state_returned task="
                            + DiagnosticLog2.hashedKey("task", entry.payload == null ? "" : entry.payload.optString("taskId")));
                    return buildStatus(requestId, entry.status);
                } catch (SettingsChangedException ex) { trace.finish("REJECTED", "revision_conflict"); throw ex;
                } catch (ConnectionClosedException ex) { trace.finish("UNKNOWN", "connection_ended"); throw ex;
                } catch (ValidationException ex) { trace.finish("REJECTED", "validation_or_policy"); throw ex;
                } catch (IllegalArgumentException ex) { trace.finish("REJECTED", "validation_or_policy"); throw ex;
                } catch (IOException | RuntimeException ex) { trace.finish("UNKNOWN", ex.getClass().getSimpleName()); throw ex; }
            } catch (JSONException ex) {
                // JSON access errors on the request count as invalid input.
                throw new IllegalArgumentException(ex);
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions such as IOException leave the method undeclared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null for an unknown requestId or one already evicted from requests.
     */
    public final synchronized JSONObject getStatus(String requestId) { ReportEntry entry = requests.get(requestId); return entry == null ? null : buildStatus(requestId, entry.status); }

    /**
     * Not synchronized itself; diffSince and describe call it while holding the session lock. The
     * combined revision is the hash of the revisions map. For example, {a:h1, b:h2} hashes the
     * canonical text {"a":"h1","b":"h2"}.
     */
    public final JSONObject snapshot() throws IOException {
        try {
            JSONObject domains = new JSONObject();
            JSONObject revisions = new JSONObject();
            for (String key : store.listKeys()) {
                JSONObject value;
                synchronized (store.getValue(key)) { value = copyJson(store.fetchJson(key)); }
                domains.put(key, value);
                revisions.put(key, sha256Hex(value));
            }
            String revision = sha256Hex(revisions);
            // Each snapshot registers its revision so that a later diffSince with that revision
            // can send a partial result.
            revisionSnapshots.put(revision, copyJson(revisions));
            if (revisionSnapshots.size() > 64) revisionSnapshots.remove(revisionSnapshots.keySet().iterator().next());
            return new JSONObject().put("protocolVersion", 2).put("generation", generation)
                    .put("lastSequence", lastSequence).put("complete", true)
                    .put("domains", domains).put("revisions", revisions).put("revision", revision);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * requestId must still be in requests. With org.json, a put with a null value removes the key,
     * so fields such as operation, message or committedState are left out when unset.
     */
    public final JSONObject buildStatus(String requestId, String status) {
        try {
            try {
                ReportEntry entry = requests.get(requestId);
                return new JSONObject().put("protocolVersion", 2).put("generation", generation)
                        .put("lastSequence", lastSequence).put("sequence", entry.timestamp)
                        .put("requestId", requestId).put("requestStatus", status)
                        .put("committedDomain", entry.source).put("committedRevision", entry.detail)
                        .put("committedState", entry.extras == null ? null : copyJson(entry.extras))
                        .put("operation", entry.payload == null ? null : copyJson(entry.payload))
                        .put("errorStatus", entry.attempts).put("message", entry.reason);
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deep copy made by serializing to text and parsing again.
     */
    public static JSONObject copyJson(JSONObject value) throws IOException {
        try { return new JSONObject(value.toString()); } catch (JSONException ex) { throw new IOException(ex); }
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of canonicalJson(value), encoded with
     * TextEncoding.CHARSET.
     */
    public static String sha256Hex(Object value) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonicalJson(value).getBytes(TextEncoding.CHARSET));
            StringBuilder result = new StringBuilder();
            // The & 0xff mask makes the byte unsigned, so -1 prints as "ff" rather than a
            // sign-extended value.
            for (byte part : hash) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException | JSONException ex) {
            throw new IOException(ex);
        }
    }

    // Serializes JSON with object keys sorted so equal content always hashes the same.
    public static String canonicalJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // Only object keys are sorted; array elements keep their order, since order is part of
            // an array's content.
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(key)).append(':').append(canonicalJson(json.get(key)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) result.append(',');
                result.append(canonicalJson(array.get(i)));
            }
            return result.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers, booleans and JSONObject.NULL fall through to their toString, so NULL becomes
        // null.
        return String.valueOf(value);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any throwable passes through. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
