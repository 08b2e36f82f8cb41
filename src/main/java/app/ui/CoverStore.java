/*
 * Keeps per-app cover images in files/app-covers with an index.json, read and written through
 * AtomicFile2, that maps each app id to a cover record plus a shared "revision" counter. Mutators
 * validate input, edit a string-round-tripped copy of the index and hand it to commitIndex.
 * commitIndex writes, syncs and reads the file back before swapping the copy in, and replaced
 * cover files are deleted only after that. The stale flag marks an index that could not be read or
 * saved, so reloadIfStale rereads the disk before use. Two other constructors reuse the same
 * fields for a Channel wrapper that caches one PendingRequest per token and for a handler-backed
 * poster driven by publishIfStale.
 */
package app.ui;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import app.channel.Channel;
import app.channel.Consumer;
import app.channel.DataListener;
import app.core.HandlerWrapper;
import app.core.ButtonClickListener;
import app.core.TaskRunner;
import app.action.Looper2;
import app.action.AudioNoisyReceiver;
import app.request.PendingRequest;
import app.request.RequestFactory;
import app.io.AtomicFile2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/* 应用封面索引与封面文件的持久化。 */
public final class CoverStore implements Channel {
    /**
     * Singleton used by getInstance; the other constructors do not assign it.
     */
    public static CoverStore instance;

    /**
     * The meaning of these three fields depends on the constructor: File/AtomicFile2/JSONObject
     * for cover storage, Channel/RequestFactory/SparseArray for the request wrapper, and
     * Context/AudioNoisyReceiver/HandlerWrapper for the noisy-audio receiver. Each method casts to one of these roles,
     * so calling it on an instance built for another role throws ClassCastException.
     */
    public final Object coverDir;
    public final Object indexFile;
    public Object index;
    /**
     * Storage role: set when the index on disk could not be read or a commit failed. Request role:
     * set once any non-type-3 request is opened. Handler role: gates publishIfStale.
     */
    public boolean stale;

    public static synchronized CoverStore getInstance(Context context) {
        // The application context keeps the singleton from holding an activity.
        if (instance == null) instance = new CoverStore(context.getApplicationContext());
        return instance;
    }

    public CoverStore(Context context) {
        coverDir = new File(context.getFilesDir(), "app-covers");
        File indexPath = new File((File) coverDir, "index.json");
        indexFile = new AtomicFile2(indexPath);
        index = new JSONObject();
        // With neither the index nor its .bak companion present, the store starts empty and not
        // stale.
        if (!indexPath.exists() && !new File((File) coverDir, "index.json.bak").exists()) return;
        // On a failed read the index stays empty but is marked stale, so the next mutator retries
        // the read and throws rather than committing an empty index over the existing file.
        try { index = new JSONObject(new String(((AtomicFile2) indexFile).readBytes(), TextEncoding.CHARSET)); }
        catch (IOException | JSONException e) { stale = true; }
    }

    public CoverStore(Channel delegate, RequestFactory requestFactory) {
        this.coverDir = delegate;
        this.indexFile = requestFactory;
        index = new SparseArray<>();
    }

    public CoverStore(Context context, Looper looper, Looper eventLooper, Looper2 listener,
                      ButtonClickListener dispatcherFactory) {
        coverDir = context.getApplicationContext();
        // Handler role: index holds the handler for the first looper, and indexFile holds a
        // receiver given a handler for the event looper.
        index = dispatcherFactory.createHandler(looper, null);
        indexFile = new AudioNoisyReceiver(this, (B.E_2) dispatcherFactory.createHandler(eventLooper, null), listener);
    }

    /**
     * An index without "revision" counts as revision 0.
     */
    public synchronized long getRevision() { return ((JSONObject) index).optLong("revision", 0L); }

    public synchronized void setCover(File file, String appId) throws IOException {
        reloadIfStale();
        // The file must sit directly in the cover directory (canonical paths, so ".." or links
        // cannot escape), be named cover-<36 hex or dash chars>.png, and hold 1 to 2,097,152
        // bytes.
        if (!isValidAppId(appId) || file == null
                || !((File) coverDir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                || !file.getName().matches("cover-[a-f0-9-]{36}\\.png") || file.length() == 0 || file.length() > 2097152L) {
            throw new IOException("无效的应用封面 / Invalid cover");
        }
        File old = resolveFile(((JSONObject) index).optJSONObject(appId));
        // Re-setting the same file is a no-op and does not bump the revision.
        if (file.equals(old)) return;
        try {
            // Edits go to a copy so the live index stays unchanged if commitIndex throws.
            JSONObject next = new JSONObject(((JSONObject) index).toString());
            next.put(appId, new JSONObject().put("file", file.getName()).put("width", 720).put("height", 406));
            next.put("revision", getRevision() + 1);
            commitIndex(next);
        } catch (JSONException e) { throw new IOException("Unable to save cover settings", e); }
        // Reached only after a successful commit, since commitIndex throws on failure, so the old
        // image is never removed while still referenced.
        if (old != null && !old.equals(file)) deleteCoverFile(old);
    }

    public synchronized boolean updateCover(String appId, File file, JSONObject extras, String previous) throws IOException {
        reloadIfStale();
        // Optimistic check: the caller passes the cover name it last saw, "original" when none,
        // and a change made since then rejects the update.
        if (!getCoverName(appId).equals(previous)) throw new IOException("当前封面已变化，请查看最新预览后重试");
        try {
            JSONObject source = new JSONObject(extras.toString()).put("file", file == null ? "" : file.getName());
            QuietTvUtils.validateCoverSpec(source, 6);
            if (!QuietTvUtils.isContainedCover(source)
                    || !isValidAppId(appId) || file == null
                    || !((File) coverDir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                    || file.length() == 0 || file.length() > 2097152L
                    || !QuietTvUtils.isPngWithSize(file, source.getInt("width"), source.getInt("height"))) {
                throw new IOException("无效的应用图标");
            }
            // Returns false without writing when the stored record already has the same source.
            if (QuietTvUtils.sameCoverSource(((JSONObject) index).optJSONObject(appId), source)) return false;
            // Refuses to bump a revision that would overflow.
            if (getRevision() == Long.MAX_VALUE) throw new IOException("封面版本无法更新");
            File old = resolveFile(((JSONObject) index).optJSONObject(appId));
            JSONObject next = new JSONObject(((JSONObject) index).toString());
            next.put(appId, source);
            next.put("revision", getRevision() + 1);
            commitIndex(next);
            if (old != null && !old.equals(file)) deleteCoverFile(old);
            return true;
        } catch (JSONException e) { throw new IOException("图库封面记录无效", e); }
    }

    public synchronized boolean updateLibraryCover(String appId, File file, JSONObject extras, String previous) throws IOException {
        if (!QuietTvUtils.isLibraryCover(extras)) throw new IOException("无效的图库封面");
        return updateCover(appId, file, extras, previous);
    }

    /* Applies all changed entries of the batch in a single index commit. */
    public synchronized int updateBatch(ArrayList updates) throws IOException {
        reloadIfStale();
        // An empty batch returns 0 before any validation or write.
        if (updates.isEmpty()) return 0;
        HashSet<String> seen = new HashSet<>();
        try {
            JSONObject next = new JSONObject(((JSONObject) index).toString());
            int changed = 0;
            for (Iterator iterator = updates.iterator(); iterator.hasNext(); ) {
                ExportRecord update = (ExportRecord) iterator.next();
                // A repeated app id, invalid id or outdated label rejects the whole batch; nothing
                // is written because next is committed only after the loop.
                if (!seen.add(update.name) || !isValidAppId(update.name)
                        || !getCoverName(update.name).equals(update.label)) {
                    throw new IOException("当前图标已变化，请重新匹配");
                }
                File file = update.file;
                JSONObject source = new JSONObject(update.extras.toString()).put("file", file.getName());
                QuietTvUtils.validateCoverSpec(source, 6);
                if ((!QuietTvUtils.isLibraryCover(source) && !QuietTvUtils.isGeneratedCover(source))
                        || !((File) coverDir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                        || file.length() == 0 || file.length() > 2097152L
                        || !QuietTvUtils.isPngWithSize(file, source.getInt("width"), source.getInt("height"))) {
                    throw new IOException("批量图标文件无效");
                }
                // Comparison is against the live index, so unchanged entries are skipped. E.g.
                // three updates with one identical give changed = 2 and a single revision bump.
                if (!QuietTvUtils.sameCoverSource(((JSONObject) index).optJSONObject(update.name), source)) {
                    next.put(update.name, source);
                    changed++;
                }
            }
            if (changed == 0) return 0;
            if (getRevision() == Long.MAX_VALUE) throw new IOException("封面版本无法更新");
            next.put("revision", getRevision() + 1);
            commitIndex(next);
            return changed;
        } catch (JSONException e) { throw new IOException("批量图标记录无效", e); }
    }

    public synchronized void uploadCover(String appId, File file, String mode, String previous) throws IOException {
        try {
            // Extras built from the mode go through the same checks as updateCover; a
            // JSONException from building them becomes an IOException.
            updateCover(appId, file, QuietTvUtils.uploadCover(mode), previous);
        } catch (JSONException e) { throw new IOException("上传图标记录无效", e); }
    }

    public synchronized File findCoverFile(String appId) {
        // Reads the in-memory index without reloading; null when there is no record, the name
        // fails the pattern, or the file is gone.
        File file = resolveFile(((JSONObject) index).optJSONObject(appId));
        return file == null || !file.isFile() ? null : file;
    }

    public synchronized boolean hasCover(String appId) { return findCoverFile(appId) != null; }

    public synchronized boolean hasContainFitCover(String appId) {
        return findCoverFile(appId) != null && QuietTvUtils.isContainedCover(((JSONObject) index).optJSONObject(appId));
    }

    public synchronized String getCoverName(String appId) {
        File file = findCoverFile(appId);
        // "original" is the name compared against the caller's previous value in updateCover and
        // updateBatch.
        return file == null ? "original" : file.getName();
    }

    public synchronized JSONObject getCoverRecord(String appId) throws IOException {
        reloadIfStale();
        try {
            JSONObject value = ((JSONObject) index).optJSONObject(appId);
            // Returns a string-round-tripped copy so callers cannot modify the live index.
            return value == null ? null : new JSONObject(value.toString());
        } catch (JSONException e) { throw new IOException("封面记录无法读取", e); }
    }

    /* Copy of the index without its revision entry. */
    public synchronized JSONObject getManifest() throws IOException {
        reloadIfStale();
        try {
            JSONObject result = new JSONObject(((JSONObject) index).toString());
            // Without "revision" the result can go back through restoreCovers, which rejects a
            // "revision" key because it has no dot and so fails isValidAppId.
            result.remove("revision");
            return result;
        } catch (JSONException e) { throw new IOException("封面清单无法读取", e); }
    }

    public synchronized void restoreCovers(JSONObject manifest) throws IOException {
        try {
            if (getRevision() == Long.MAX_VALUE) throw new IOException("封面版本无法更新");
            JSONObject next = new JSONObject(manifest.toString());
            // Every key and record is checked before anything is written, so one bad entry leaves
            // the index untouched.
            for (Iterator keys = next.keys(); keys.hasNext(); ) {
                String appId = (String) keys.next();
                if (!isValidAppId(appId)) throw new IOException("封面应用无效");
                QuietTvUtils.validateCoverSpec(next.getJSONObject(appId), 6);
            }
            // The whole index is replaced and the revision continues from the current one, e.g. 7
            // becomes 8; files no longer referenced are not deleted here.
            next.put("revision", getRevision() + 1);
            commitIndex(next);
            // The index just committed is current, so a stale mark from an earlier failure is
            // cleared.
            stale = false;
        } catch (JSONException e) { throw new IOException("封面清单无法恢复", e); }
    }

    public synchronized void removeIfOrphan(File file) {
        if (file == null) return;
        // If the index cannot be read, the file may still be referenced, so it is kept.
        try { reloadIfStale(); } catch (IOException ignored) { return; }
        for (Iterator keys = ((JSONObject) index).keys(); keys.hasNext(); ) {
            if (file.equals(resolveFile(((JSONObject) index).optJSONObject((String) keys.next())))) return;
        }
        deleteCoverFile(file);
    }

    public synchronized void removeCover(String appId) throws IOException {
        reloadIfStale();
        // An app without a record leaves the index and its revision unchanged.
        if (!((JSONObject) index).has(appId)) return;
        File file = resolveFile(((JSONObject) index).optJSONObject(appId));
        try {
            JSONObject next = new JSONObject(((JSONObject) index).toString());
            next.remove(appId);
            next.put("revision", getRevision() + 1);
            commitIndex(next);
        } catch (JSONException e) { throw new IOException("Unable to restore cover", e); }
        // Deleted only after the commit succeeded.
        deleteCoverFile(file);
    }

    public File newCoverFile() throws IOException {
        ensureDir();
        // A random UUID is 36 hex and dash characters, so the name matches the pattern checked by
        // setCover and resolveFile.
        return new File((File) coverDir, "cover-" + java.util.UUID.randomUUID() + ".png");
    }

    public File resolveFile(JSONObject record) {
        String name = record == null ? "" : record.optString("file");
        // Any other name yields null, so a record cannot point outside the cover directory.
        return name.matches("cover-[a-f0-9-]{36}\\.png") ? new File((File) coverDir, name) : null;
    }

    public void ensureDir() throws IOException {
        File dir = (File) coverDir;
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("无法保存封面，请检查电视存储空间 / Cover storage unavailable");
    }

    /**
     * Throws with stale still set, leaving the file on disk as it was, so a later call can try
     * again.
     */
    public void reloadIfStale() throws IOException {
        if (!stale) return;
        try {
            index = new JSONObject(new String(((AtomicFile2) indexFile).readBytes(), TextEncoding.CHARSET));
            stale = false;
        }
        catch (IOException | JSONException e) {
            throw new IOException("无法读取封面记录，已保留原文件，请检查存储后重试", e);
        }
    }

    /**
     * Order matters: write, fsync, finishWrite, then read back and compare; the live index is
     * swapped and a backup refresh scheduled only after the bytes match.
     */
    public void commitIndex(JSONObject next) throws IOException {
        AtomicFile2 file = (AtomicFile2) indexFile;
        ensureDir();
        byte[] bytes = next.toString().getBytes(TextEncoding.CHARSET);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(bytes);
            stream.getFD().sync();
            file.finishWrite(stream);
            // A finished write is not rolled back on later failures.
            stream = null;
            // A mismatch throws after the write has finished; stream is already null, so failWrite
            // is skipped and only the stale mark records that disk and memory may differ.
            if (!Arrays.equals(bytes, file.readBytes())) {
                throw new IOException("封面保存未完成，请重试");
            }
            index = next;
            DiagnosticLog2.logInfo("icons.commit.result",
                    "result=SAVED revision=" + next.optLong("revision") + " parent=" + OperationTrace.currentParent());
            BackupExecutor.scheduleRefresh();
        } catch (IOException e) {
            // failWrite runs only when the write never reached finishWrite.
            if (stream != null) file.failWrite(stream);
            // What reached disk is unknown, so the next operation rereads it instead of trusting
            // memory.
            stale = true;
            DiagnosticLog2.logInfo("icons.commit.result",
                    "result=UNKNOWN reason=" + e.getClass().getSimpleName()
                            + " parent=" + OperationTrace.currentParent());
            throw new IOException("封面保存失败，请检查存储空间后重试", e);
        }
    }

    public static void deleteCoverFile(File file) {
        // Null or missing files, and paths for which BackupExecutor.isPathAllowed returns true,
        // are left in place; a failed delete is only logged.
        if (file == null || !file.exists() || BackupExecutor.isPathAllowed(file)) return;
        if (!file.delete()) Log.w("QuietTV", "Cover file retained");
    }

    public static boolean isValidAppId(String appId) {
        // At least two dot-separated segments of letters, digits or underscores, e.g.
        // "com.example.tv" passes and "app" fails.
        return appId != null && appId.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
    }

    @Override public Consumer openRequest(int token, int type) {
        SparseArray requests = (SparseArray) index;
        Channel delegate = (Channel) coverDir;
        // Only type 3 is wrapped; every other type goes straight to the delegate.
        if (type != 3) {
            // Marks that an unwrapped request was opened, so the next flush flags the cached
            // wrappers.
            stale = true;
            return delegate.openRequest(token, type);
        }
        PendingRequest existing = (PendingRequest) requests.get(token);
        // A repeated token returns the cached wrapper, so there is one PendingRequest per token.
        if (existing != null) return existing;
        PendingRequest created = new PendingRequest(delegate.openRequest(token, type), (RequestFactory) indexFile);
        requests.put(token, created);
        return created;
    }

    @Override public void addListener(DataListener listener) { ((Channel) coverDir).addListener(listener); }

    @Override public void flush() {
        SparseArray requests = (SparseArray) index;
        ((Channel) coverDir).flush();
        // Runs after the delegate's flush; every cached wrapper is flagged, and nothing here
        // clears the flag again.
        if (stale) {
            for (int i = 0; i < requests.size(); i++) ((PendingRequest) requests.valueAt(i)).stale = true;
        }
    }

    public void publishIfStale() {
        HandlerWrapper dispatcher = (HandlerWrapper) index;
        if (!stale) return;
        // Posts a TaskRunner with code 1 and this store, then clears the flag so repeated calls
        // post once per mark.
        dispatcher.post(new TaskRunner(1, this));
        stale = false;
    }
}
