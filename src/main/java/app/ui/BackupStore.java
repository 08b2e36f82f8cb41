/*
 * Keeps a JSON index of desktop backup records under the app's files directory, and restores the
 * desktop from one record using a journal so an interrupted restore is rolled back the next time
 * the store is built. Reads and writes of the index first compare the file's SHA-256 with the
 * digest taken at the last load, so a file changed by another writer makes the call fail instead
 * of being overwritten. Each change builds a fresh copy of the index JSON, writes it atomically,
 * then reloads it so records and indexDigest match the file again. Every record maps each logical
 * asset path to a file holding that asset's bytes, and these references are checked on every load.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.AtomicFile2;

public final class BackupStore {
    public final DesktopBackupManager assetStore;
    public final Context appContext;
    public final AtomicFile2 indexFile;
    public final AtomicFile2 journalFile;
    /**
     * In-memory mirror of the index's records array, kept in file order; index 0 is treated as the
     * newest record.
     */
    public final ArrayList<JsonEntry> records = new ArrayList<>();
    public final File backupDir;
    /**
     * SHA-256 of the index bytes at the last load, or null when no index file existed then.
     */
    public String indexDigest;
    public JSONObject indexJson;

    public BackupStore(Context context) throws IOException {
        appContext = context.getApplicationContext();
        assetStore = new DesktopBackupManager(appContext, 5);
        backupDir = new File(context.getFilesDir(), "desktop-backups");
        indexFile = new AtomicFile2(new File(backupDir, "index.json"));
        journalFile = new AtomicFile2(new File(backupDir, "restore.json"));
        synchronized (this) {
            // Only the phase "applying" counts as pending, meaning an earlier restore stopped
            // after its journal was written and before it finished. Recovery puts the saved
            // "before" state back.
            if (hasPendingRestore()) {
                OperationTrace trace = new OperationTrace("backup.recovery", "source=persisted_journal");
                try {
                    JSONObject journal = new JSONObject(new String(journalFile.readBytes(), Charsets.UTF8));
                    JSONObject original = journal.getJSONObject("original");
                    DesktopBackup request = new DesktopBackup(original.getJSONObject("record"));
                    JSONObject payload = original.getJSONObject("sources");
                    verifyAssetRefs(request, payload);
                    // The journal's "before" id must name the same record that is stored in its
                    // "original" section, so a mismatched journal is not applied.
                    DesktopBackup.require("恢复原状态信息不匹配", request.backupId.equals(journal.getString("before")));
                    // With rollback set, restoreAssets copies nothing and only checks that the
                    // original assets are still on disk at their recorded size.
                    restoreAssets(new JsonEntry(request, payload), true);
                    assetStore.restoreDesktop(request.config);
                    // Writing "rolled-back" ends the pending state, so the next construction skips
                    // recovery.
                    writeRestoreJournal("rolled-back", request.backupId, journal.getString("target"));
                    trace.finish("ROLLED_BACK", "recovered_after_interruption");
                } catch (IOException | RuntimeException e) {
                    trace.finish("UNKNOWN", e.getClass().getSimpleName());
                    // Rethrowing means the store cannot be built while recovery keeps failing; the
                    // journal stays "applying" and recovery is tried again next time.
                    throw e;
                } catch (JSONException exception) {
                    trace.finish("UNKNOWN", "journal_invalid");
                    throw new IOException("原桌面配置尚未恢复，请重试", exception);
                }
            }
        }
        // The index is loaded only after recovery, so records reflect the file as it stands after
        // any rollback.
        loadIndex();
    }

    public synchronized JsonEntry addRecord(JsonEntry record) throws IOException {
        checkIndexUnchanged();
        for (JsonEntry current : records) {
            if (current.request.backupId.equals(record.request.backupId)) {
                // A repeated id is accepted only with the same checksum, and then the stored entry
                // is returned unchanged.
                DesktopBackup.require("备份标识冲突，原记录已保留", current.request.checksum.equals(record.request.checksum));
                return current;
            }
        }
        // Imported records are verified first; verifyBackup also copies their assets into backup
        // storage.
        if (record.request.kind.equals("imported")) verifyBackup(record);
        try {
            verifyAssetRefs(record.request, record.payload);
            JSONArray payloads = new JSONArray();
            // The new record goes first in the array, which makes it the newest entry.
            payloads.put(new JSONObject().put("record", record.request.manifest).put("sources", record.payload));
            // The new record counts toward the limit of kept generated backups.
            boolean added = record.request.kind.equals("auto") || record.request.kind.equals("before") || record.request.kind.equals("upgrade");
            int kept = added ? 1 : 0;
            for (JsonEntry old : records) {
                boolean generated = old.request.kind.equals("auto") || old.request.kind.equals("before") || old.request.kind.equals("upgrade");
                // Non-generated records are always kept. Example: new "auto" plus old [auto,
                // imported, auto, before, auto] gives kept 1, then 2 (keep), imported (keep), 3
                // (keep), 4 (drop), 5 (drop), so three generated records remain.
                if (generated && ++kept > 3) continue;
                payloads.put(new JSONObject().put("record", old.request.manifest).put("sources", old.payload));
            }
            // The index is copied through its string form, so a failed save leaves indexJson as it
            // was.
            JSONObject nextManifest = new JSONObject(indexJson.toString());
            nextManifest.put("records", payloads);
            saveIndex(nextManifest);
            DiagnosticLog2.logInfo("backup.saved", "backup=" + DiagnosticLog2.hashedKey("backup", record.request.backupId) + " assets=" + record.request.assets.length());
            // Returns the entry rebuilt by the reload, not the argument.
            return findRecord(record.request.backupId);
        } catch (JSONException exception) {
            throw new IOException("备份记录未保存，已有记录仍保留", exception);
        }
    }

    public synchronized void setAutomatic(boolean value) throws IOException {
        try {
            JSONObject nextManifest = new JSONObject(indexJson.toString());
            nextManifest.put("automatic", value);
            saveIndex(nextManifest);
        } catch (JSONException exception) {
            throw new IOException("自动备份设置未保存", exception);
        }
    }

    /**
     * True when automatic backups are on and the current desktop differs from the newest record,
     * so an automatic backup would add something.
     */
    public synchronized boolean hasChanges() throws IOException {
        if (!isAutomatic()) return false;
        checkIndexUnchanged();
        // An empty list counts as changed; otherwise a fresh "auto" export is built only to
        // compare its checksum with the newest record.
        return records.isEmpty() || !records.get(0).request.checksum.equals(buildRecord("auto").request.checksum);
    }

    /**
     * Defaults to true when the key is absent, although loadIndex requires the key to be a
     * boolean.
     */
    public synchronized boolean isAutomatic() { return indexJson.optBoolean("automatic", true); }

    public synchronized JsonEntry resolveRestoreSource(String kind) throws IOException {
        checkIndexUnchanged();
        JsonEntry source = buildRecord(kind);
        // For "auto", the newest record is reused when the desktop has not changed. Other kinds go
        // to addRecord, which also returns an existing entry with the same id and checksum.
        if (kind.equals("auto") && !records.isEmpty() && records.get(0).request.checksum.equals(source.request.checksum)) return records.get(0);
        return addRecord(source);
    }

    public void checkIndexUnchanged() throws IOException {
        // A leftover .bak file also counts as an index being present, the same test loadIndex
        // uses.
        String current = ((File) indexFile.file).exists() || new File(indexFile.file + ".bak").exists()
                ? DesktopBackup.sha256Hex(indexFile.readBytes()) : null;
        // Passes when no file existed at load and none exists now, or when the digests match; a
        // file that appeared, vanished or changed fails.
        DesktopBackup.require("备份记录已变化或无法读取，请重新读取；原记录未覆盖",
                indexDigest == null ? current == null : indexDigest.equals(current));
    }

    public synchronized JsonEntry loadDraft(String draftId) throws IOException {
        // The id is checked before it is used as a file name under the drafts directory.
        DesktopBackup.require("导入草稿标识无效", AppHelpers.isUuid(draftId));
        File draft = new File(new File(backupDir, "drafts"), draftId + ".json");
        try {
            JSONObject manifest = new JSONObject(new String(new AtomicFile2(draft).readBytes(), Charsets.UTF8));
            DesktopBackup request = new DesktopBackup(manifest.getJSONObject("record"));
            JSONObject payload = manifest.getJSONObject("sources");
            verifyAssetRefs(request, payload);
            // The draft's record id must equal the id taken from its file name.
            DesktopBackup.require("导入草稿记录不匹配", request.backupId.equals(draftId));
            return new JsonEntry(request, payload);
        } catch (JSONException exception) {
            throw new IOException("导入草稿无法读取，已保存备份保留", exception);
        }
    }

    public synchronized ArrayList<JsonEntry> getRecords() throws IOException {
        checkIndexUnchanged();
        // Returns a new list, so callers cannot change records; the entries themselves are shared.
        return new ArrayList<>(records);
    }

    public synchronized JsonEntry findRecord(String id) throws IOException {
        checkIndexUnchanged();
        for (JsonEntry record : records) if (record.request.backupId.equals(id)) return record;
        throw new IOException("备份记录已不可用，请重新读取");
    }

    public synchronized boolean hasPendingRestore() throws IOException {
        // With neither the journal nor its .bak present, no restore has ever been recorded.
        if (!((File) journalFile.file).exists() && !new File(journalFile.file + ".bak").exists()) return false;
        try {
            JSONObject manifest = new JSONObject(new String(journalFile.readBytes(), Charsets.UTF8));
            DesktopBackup.require("恢复任务格式无效", manifest.getInt("version") == 1);
            String phase = manifest.getString("phase");
            // Any phase other than these three fails; only "applying" is reported as pending.
            DesktopBackup.require("恢复任务状态无效", Arrays.asList("applying", "rolled-back", "complete").contains(phase));
            return phase.equals("applying");
        } catch (JSONException exception) {
            throw new IOException("恢复任务无法读取，原记录已保留", exception);
        }
    }

    public synchronized void deleteBackup(String id) throws IOException {
        // Called only for its checks: the id must exist and the index must be unchanged.
        findRecord(id);
        // Deleting is refused while a restore is pending, because recovery reads the journal's
        // "before" state.
        DesktopBackup.require("桌面恢复尚未完成，请核对恢复结果后再删除备份", !hasPendingRestore());
        try {
            JSONArray kept = new JSONArray();
            for (JsonEntry record : records) {
                if (!record.request.backupId.equals(id)) kept.put(new JSONObject().put("record", record.request.manifest).put("sources", record.payload));
            }
            JSONObject nextManifest = new JSONObject(indexJson.toString());
            nextManifest.put("records", kept);
            saveIndex(nextManifest);
        } catch (JSONException exception) {
            throw new IOException("备份记录未删除，请重新读取", exception);
        }
    }

    public synchronized void restoreBackup(String id) throws IOException {
        OperationTrace trace = new OperationTrace("backup.restore", "target=" + DiagnosticLog2.hashedKey("backup", id));
        try {
            trace.setStage("VERIFY");
            JsonEntry target = findRecord(id);
            verifyBackup(target);
            // With automatic backups on, the current desktop is also saved as a "before" record
            // (or an identical one is reused); otherwise it lives only in the journal.
            JsonEntry before = isAutomatic() ? resolveRestoreSource("before") : buildRecord("before");
            trace.setStage("PROTECT_BEFORE");
            try {
                JSONObject journal = new JSONObject().put("version", 1).put("phase", "applying")
                        .put("before", before.request.backupId).put("target", target.request.backupId)
                        .put("original", new JSONObject().put("record", before.request.manifest).put("sources", before.payload));
                // The journal holds the full original record and is written before any asset or
                // desktop change, so the constructor can roll back if the process stops during
                // APPLY.
                writeJsonAtomically(journalFile, journal);
            } catch (JSONException exception) {
                throw new IOException("恢复任务无法保存，当前桌面未改变", exception);
            }
            try {
                trace.setStage("APPLY");
                // Copies any missing target assets from the live files or the backup copies before
                // the desktop config is switched.
                restoreAssets(target, false);
                assetStore.restoreDesktop(target.request.config);
                writeRestoreJournal("complete", before.request.backupId, target.request.backupId);
                trace.finish("COMPLETED", "journal_confirmed");
            } catch (IOException failure) {
                trace.setStage("ROLLBACK");
                try {
                    // Rollback only checks that the original assets are still present, since the
                    // APPLY step never overwrites an existing file.
                    restoreAssets(before, true);
                    assetStore.restoreDesktop(before.request.config);
                    writeRestoreJournal("rolled-back", before.request.backupId, target.request.backupId);
                    trace.finish("ROLLED_BACK", failure.getClass().getSimpleName());
                } catch (IOException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                    // The journal is still "applying" here, so the next construction retries the
                    // rollback.
                    throw new IOException("恢复尚未完成，请重试恢复原配置", failure);
                }
                // The rollback worked, but the caller still gets a failure because the target was
                // not restored.
                throw new IOException("恢复未完成，已保留原桌面配置", failure);
            }
        } catch (IOException | RuntimeException e) {
            trace.finish("UNKNOWN", e.getClass().getSimpleName());
            throw e;
        }
    }

    /** Restores the record with this id and returns the id. */
    public String restore(String id) throws IOException {
        restoreBackup(id);
        return id;
    }

    public synchronized HashSet<String> collectAssetPaths() throws IOException {
        checkIndexUnchanged();
        HashSet<String> paths = new HashSet<>();
        try {
            for (JsonEntry record : records) {
                Iterator<String> keys = record.payload.keys();
                while (keys.hasNext()) paths.add(DesktopBackupManager.resolveAssetFile(appContext, record.payload.getString(keys.next())).getCanonicalPath());
            }
        } catch (JSONException exception) {
            throw new IOException("备份素材引用无法读取", exception);
        }
        return paths;
    }

    public void loadIndex() throws IOException {
        try {
            byte[] value = ((File) indexFile.file).exists() || new File(indexFile.file + ".bak").exists()
                    ? indexFile.readBytes() : null;
            indexDigest = value != null ? DesktopBackup.sha256Hex(value) : null;
            // With no index file, a default empty index with automatic backups on is used and
            // indexDigest stays null.
            indexJson = value == null ? new JSONObject().put("version", 1).put("automatic", true)
                    .put("software", "").put("records", new JSONArray()) : new JSONObject(new String(value, Charsets.UTF8));
            // Unknown top-level keys make the load fail.
            DesktopBackup.checkKnownKeys(indexJson, DesktopBackup.toKeySet("version automatic software records"));
            DesktopBackup.require("备份记录格式不支持，原记录已保留",
                    indexJson.getInt("version") == 1 && indexJson.get("automatic") instanceof Boolean);
            // Called for its check: a missing software key throws JSONException.
            indexJson.getString("software");
            records.clear();
            JSONArray array = indexJson.getJSONArray("records");
            HashSet<String> seen = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject entry = array.getJSONObject(index);
                DesktopBackup.checkKnownKeys(entry, DesktopBackup.toKeySet("record sources"));
                DesktopBackup request = new DesktopBackup(entry.getJSONObject("record"));
                // Two records with the same backupId make the whole load fail.
                DesktopBackup.require("备份记录重复", seen.add(request.backupId));
                JSONObject payload = entry.getJSONObject("sources");
                verifyAssetRefs(request, payload);
                records.add(new JsonEntry(request, payload));
            }
        } catch (JSONException exception) {
            throw new IOException("备份记录无法读取，已有记录未覆盖", exception);
        }
    }

    public static void verifyAssetRefs(DesktopBackup request, JSONObject payload) throws IOException, JSONException {
        // The payload must have exactly as many entries as the manifest has assets, and each
        // asset's path must be one of its keys.
        DesktopBackup.require("备份素材引用不完整", payload.length() == request.assets.length());
        for (int index = 0; index < request.assets.length(); index++) {
            JSONObject asset = request.assets.getJSONObject(index);
            String reference = payload.getString(asset.getString("path"));
            boolean trusted = DesktopBackup.isAssetPath(reference)
                    || (reference != null && DesktopBackup.DESKTOP_ASSET.matcher(reference).matches());
            // A reference inside desktop-backups must be the content-addressed name for that
            // asset; for sha256 "ab12" only "desktop-backups/assets/ab12" is accepted.
            DesktopBackup.require("备份素材引用无效", trusted && (!reference.startsWith("desktop-backups/")
                    || reference.equals("desktop-backups/assets/" + asset.getString("sha256"))));
        }
    }

    public JsonEntry buildRecord(String kind) throws IOException {
        DesktopBackup request = assetStore.exportBackup(kind);
        JSONArray assets = request.assets;
        try {
            JSONObject payload = new JSONObject();
            for (int index = 0; index < assets.length(); index++) {
                String path = assets.getJSONObject(index).getString("path");
                // A live export maps each asset path to itself, so its bytes are read from the
                // current desktop asset files.
                payload.put(path, path);
            }
            return new JsonEntry(request, payload);
        } catch (JSONException exception) {
            throw new IOException("备份素材引用无法保存", exception);
        }
    }

    public void saveIndex(JSONObject nextManifest) throws IOException {
        // Checked again so a write never replaces an index that changed after this store loaded
        // it.
        checkIndexUnchanged();
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) throw new IOException("备份目录不可用，已有记录已保留");
        writeJsonAtomically(indexFile, nextManifest);
        indexJson = nextManifest;
        // Reloading refreshes indexDigest to the new bytes; without it the next
        // checkIndexUnchanged would fail.
        loadIndex();
    }

    public static void writeJsonAtomically(AtomicFile2 file, JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(Charsets.UTF8);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            // The data is synced to disk before finishWrite, and failWrite discards a partial
            // write on error.
            output.getFD().sync();
            file.finishWrite(output);
        } catch (IOException exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
        // Reading the file back confirms the stored bytes equal what was written.
        DesktopBackup.require("备份写入未完成", Arrays.equals(bytes, file.readBytes()));
    }

    public void restoreAssets(JsonEntry record, boolean rollback) throws IOException {
        DesktopBackup manifest = record.request;
        try {
            for (int index = 0; index < manifest.assets.length(); index++) {
                JSONObject asset = manifest.assets.getJSONObject(index);
                File target = DesktopBackupManager.resolveAssetFile(appContext, asset.getString("path"));
                if (rollback) {
                    // The "before" state was the live desktop when the restore began, so its
                    // assets are expected in place; only presence and size are checked.
                    DesktopBackup.require("原配置素材缺失，恢复尚未完成", target.isFile() && target.length() == asset.getLong("bytes"));
                    continue;
                }
                // The source is chosen even when the target exists, so a lost source fails the
                // restore in either case.
                File source = selectAssetSource(record, asset);
                if (target.exists()) {
                    // An existing file is never overwritten; it must already hold exactly the
                    // expected bytes.
                    DesktopBackup.require("素材名称冲突，当前文件已保留", isAssetValid(target, asset, true));
                } else {
                    File targetDir = target.getParentFile();
                    if (!targetDir.isDirectory() && !targetDir.mkdirs()) throw new IOException("无法恢复素材目录");
                    // Requires room for the asset plus a 32 MiB margin; a 10 MiB asset needs more
                    // than 42 MiB usable.
                    DesktopBackup.require("恢复素材所需空间不足", targetDir.getUsableSpace() > asset.getLong("bytes") + 32L * 1024L * 1024L);
                    restoreAsset(source, target, asset);
                }
            }
        } catch (JSONException exception) {
            throw new IOException("恢复素材信息无效", exception);
        }
    }

    public boolean isAssetValid(File file, JSONObject asset, boolean verify) throws IOException, JSONException {
        // The size is compared first, so a wrong length fails before any hashing.
        return file.isFile() && file.length() == asset.getLong("bytes")
                && assetStore.sha256Of(file, verify).equals(asset.getString("sha256"));
    }

    public File selectAssetSource(JsonEntry record, JSONObject asset) throws IOException, JSONException {
        String logicalPath = asset.getString("path");
        File local = DesktopBackupManager.resolveAssetFile(appContext, logicalPath);
        // The live file at the logical path is preferred; the backup copy from the payload is used
        // only when the live one does not match.
        if (isAssetValid(local, asset, false)) return local;
        File backupAsset = DesktopBackupManager.resolveAssetFile(appContext, record.payload.getString(logicalPath));
        DesktopBackup.require("备份素材缺失或已损坏：" + local.getName(), isAssetValid(backupAsset, asset, true));
        return backupAsset;
    }

    public synchronized void verifyBackup(JsonEntry record) throws IOException {
        try {
            // Parsing the stored manifest again validates it.
            new DesktopBackup(record.request.manifest);
            for (int index = 0; index < record.request.assets.length(); index++) {
                JSONObject asset = record.request.assets.getJSONObject(index);
                File source = selectAssetSource(record, asset);
                DesktopBackup.require("备份素材校验失败", isAssetValid(source, asset, true));
                // Each checked source is copied into backup storage under its path and SHA-256.
                assetStore.storeBackupAsset(source, asset.getString("path"), asset.getString("sha256"));
            }
        } catch (JSONException exception) {
            throw new IOException("备份素材清单无法读取", exception);
        }
    }

    public static void restoreAsset(File source, File target, JSONObject asset) throws IOException, JSONException {
        // Bytes go to a sibling temporary file with a random suffix and only move to the target
        // after they are checked.
        File temporary = new File(target.getParentFile(), target.getName() + ".restore-" + UUID.randomUUID());
        MessageDigest sha256 = DesktopBackup.sha256Digest();
        long copied = 0;
        try {
            try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    copied += count;
                    // Stops as soon as the source grows past the expected size; with 100 bytes
                    // expected and a 150-byte file, the first read fails before anything is
                    // written.
                    DesktopBackup.require("素材大小已变化", copied <= asset.getLong("bytes"));
                    output.write(buffer, 0, count);
                    sha256.update(buffer, 0, count);
                }
                output.getFD().sync();
            }
            DesktopBackup.require("恢复素材校验失败", copied == asset.getLong("bytes") && DesktopBackup.toHex(sha256.digest()).equals(asset.getString("sha256")));
            // The rename happens only while the target is still absent, so a file created
            // meanwhile is not replaced.
            DesktopBackup.require("恢复素材未保存", !target.exists() && temporary.renameTo(target));
        } finally {
            // Cleans up the temporary file after any failure; after a successful rename it no
            // longer exists.
            if (temporary.exists()) temporary.delete();
        }
    }

    public void writeRestoreJournal(String phase, String before, String target) throws IOException {
        try {
            // Finished phases store no "original" section, since the constructor reads it only for
            // an "applying" journal.
            JSONObject nextManifest = new JSONObject().put("version", 1).put("phase", phase).put("before", before).put("target", target);
            writeJsonAtomically(journalFile, nextManifest);
        } catch (JSONException exception) {
            throw new IOException("恢复任务完成状态未保存", exception);
        }
    }

    public synchronized void markSoftwareUpgraded() throws IOException {
        try {
            JSONObject nextManifest = new JSONObject(indexJson.toString());
            // Saves a fixed software value in the index through the same checked write as other
            // index changes.
            nextManifest.put("software", "2.0.6/10103");
            saveIndex(nextManifest);
        } catch (JSONException exception) {
            throw new IOException("升级保护标记未保存", exception);
        }
    }
}
