/*
 * Backs a file-transfer command channel over three stores: received files under the app's files
 * directory, offered source entries in the offers map, and notes under a separate directory.
 * handleCommand routes each typed request to install, remove, permission, browse or receive work,
 * and hands remote work to jobs started on the CatalogStore given at construction. openFile and
 * importStream move bytes out of and into storage, and checkSource re-validates an offered entry
 * before it is read. The browse-view fields are read together under this object's lock by
 * describeState, and onChanged runs after each removal or import.
 */
package app.ui;

import app.dispatch.SwitchDispatcher;
import app.maintenance.ActionHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.core.StatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.components.DownloadProgressListener;

public final class FileTransferBridge {
    public final Context context;
    public final CatalogStore storage;
    public final String baseUrl;
    public final ActionRunnable9 onChanged;
    /**
     * Maps an offer handle to its DirectoryEntry; every read of it here holds this object's lock.
     */
    public final HashMap offers = new HashMap();
    public JSONArray sourceFiles = new JSONArray();
    public String fileFolder = "";
    public String fileSource = "received";
    public String fileParent = "";
    public String offeredFile = "";
    /**
     * Published as fileOfferVersion by describeState.
     */
    public long offerVersion;

    public FileTransferBridge(Context context, CatalogStore headerStore, String baseUrl, ActionRunnable9 onChanged) {
        this.context = context;
        this.storage = headerStore;
        this.baseUrl = baseUrl;
        this.onChanged = onChanged;
    }

    /**
     * Picks a branch by both the type string and the runtime type of data, so a known type with
     * the wrong payload, such as "install" with a JSONObject, falls through to the final branch
     * and is rejected. Install and permission return the JSON from runOnMainThread, browse and
     * receive return the started job as JSON, and remove returns null.
     */
    public JSONObject handleCommand(String type, Object data, Condition2 condition) throws IOException {
        JSONObject resultJson;

        if (type.equals("install") && data instanceof String) {

            DiagnosticArchive archive = this.openStorage().readRecord((String)data);

            // The stored record's name, not anything in the request, decides whether the APK check
            // passes.
            if (!AppHelpers.isApkFile(archive.name)) {
                throw new InvalidRequestException();
            }

            CatalogStore adbJobRecord = new CatalogStore(this.context, 10);
            resultJson = (JSONObject)adbJobRecord.runOnMainThread(new GuardTask2(this, archive, 3), condition);

        } else if (type.equals("remove") && data instanceof String) {

            // Removal is refused once the condition reports unavailable, before anything is
            // deleted.
            if (!condition.isAvailable()) {
                throw new ConnectionClosedException();
            }

            String record = (String)data;
            CatalogStore fileStore = this.openStorage();
            fileStore.deleteReceivedFile(record);
            // The wallpaper preference uses the record id as its key, so that entry is dropped
            // together with the file; apply writes it asynchronously.
            SharedPreferences wallpapers = this.context.getSharedPreferences("file-transfer-wallpapers", 0);
            wallpapers.edit().remove(record).apply();
            this.onChanged.run();
            resultJson = null;

        } else if (type.equals("permission") && Boolean.TRUE.equals(data)) {

            // Only a literal Boolean.TRUE payload reaches this branch; false or a string falls
            // through and is rejected.
            CatalogStore permissionStore = new CatalogStore(this.context, 10);
            resultJson = (JSONObject)permissionStore.runOnMainThread(new CallableTask2(6, this), condition);

        } else if (type.equals("browse") && data instanceof JSONObject) {

            JSONObject message = (JSONObject)data;

            // Exactly two keys are allowed: {"source":"usb","id":"x"} passes, but any third key
            // makes the length 3 and is rejected, as is a numeric id.
            if (message.length() != 2
                    || !(message.opt("source") instanceof String)
                    || !(message.opt("id") instanceof String)) {
                throw new InvalidRequestException();
            }

            String fileToAddress = message.optString("source");
            String customer = message.optString("id");
            String[] myAddress = new String[]{"received", "local", "usb"};

            // The check is case-sensitive, so "USB" is rejected.
            if (!Arrays.asList(myAddress).contains(fileToAddress)) {
                throw new InvalidRequestException();
            }

            // The whole validated message is the job body, sent to baseUrl plus /files/browse;
            // runJob pairs the job with an ActionHandler built from the source and id.
            PhoneTask fileResponsePart = this.storage.startJob(StatusCodes.appendAndBuild(new StringBuilder(),
                                                                                    this.baseUrl,
                                                                                    "/files/browse"),
                    "读取电视文件", message.toString(), condition);

            this.storage.runJob(fileResponsePart, new ActionHandler(this, fileToAddress, customer, 8));
            resultJson = CatalogStore.taskToJson(fileResponsePart);

        } else {
            if (!type.equals("receive") || !(data instanceof String)) {
                throw new InvalidRequestException();
            }

            String handle = (String)data;
            DirectoryEntry entry;
            // Only the lookup holds the lock; the entry is used after the lock is released.
            synchronized (this) {
                entry = (DirectoryEntry)this.offers.get(handle);
            }

            // Directories cannot be received; only file entries go on.
            if (entry == null || entry.item.isDirectory) {
                throw new InvalidRequestException();
            }

            // The handle is both the last URL path segment and the job body.
            PhoneTask taskJobResponse = this.storage.startJob(this.baseUrl + "/files/receive/" + handle,
                                                            "保存电视文件", handle, condition);

            this.storage.runJob(taskJobResponse, new SwitchDispatcher(this, entry, 27));
            resultJson = CatalogStore.taskToJson(taskJobResponse);

        }
        return resultJson;
    }

    /**
     * Ids starting with "source-" name an offered entry by the rest of the id, e.g. "source-abc"
     * looks up offer "abc"; any other id is a received record, streamed from its data file with
     * the stored length and name.
     */
    public DownloadProgressListener openFile(String id) throws IOException {

        CatalogStore storage;
        DownloadProgressListener downloaded;

        if (!id.startsWith("source-")) {

            DiagnosticArchive fileRecord = this.openStorage().readRecord(id);
            storage = this.openStorage();
            FileInputStream fileStream = new FileInputStream(storage.dataFile(id));
            downloaded = new DownloadProgressListener(fileStream, fileRecord.bytes, fileRecord.name,
                    "application/octet-stream");

        } else {

            DirectoryEntry entry;
            synchronized (this) {
                entry = (DirectoryEntry)this.offers.get(id.substring("source-".length()));
            }

            if (entry == null || entry.item.isDirectory) {
                throw new InvalidRequestException();
            }

            // Access is checked again on every open, because the grant or the mount can change
            // after the entry was offered.
            this.checkSource(entry);

            // Per-file byte cap, applied before any stream is opened; exactly 209715200 bytes is
            // still allowed.
            if (entry.item.size > 209715200L) {
                throw new ValidationException("文件超过电视文件传输上限", 0);
            }

            InputStream fileStream;
            // Entries without a File come from a content URI and are opened through the
            // ContentResolver, which can return null.
            if (entry.item.file == null) {
                fileStream = this.context.getContentResolver().openInputStream(entry.item.uri);
            } else {
                fileStream = new FileInputStream(entry.item.file);
            }

            if (fileStream == null) {
                throw new IOException("文件无法读取");
            }

            // The offered name is sanitized before it becomes the download name.
            downloaded = new DownloadProgressListener(new UploadLimitInputStream(fileStream), entry.item.size, AppHelpers.sanitizeFileName(entry.item.name),"application/octet-stream");
        }

        return downloaded;
    }

    /**
     * Stores the stream as a new received file, passing the condition through a
     * DelegatingPredicate, and runs onChanged before the record becomes JSON, so listeners run
     * even if that conversion fails.
     */
    public JSONObject importStream(InputStream stream, long size, String name, Condition2 condition, ProgressListener progressListener) throws IOException {
        DiagnosticArchive archive = this.openStorage().receiveFile(stream, size, name, new DelegatingPredicate(condition, 1), progressListener);
        this.onChanged.run();

        try {
            return archive.toJson();
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Entries under a tree URI need only a URI permission that is still held; file entries need
     * storage permission, must resolve inside their root, and that root must still be listed.
     */
    public void checkSource(DirectoryEntry sourceEntry) throws IOException {
        if (sourceEntry.treeUri != null) {
            if (!ComponentChecker.hasUriPermission(this.context, sourceEntry.treeUri)) {
                throw new IOException("目录授权已失效，请在电视重新授权");
            }
        } else {
            if (StorageFiles.getMissingPermissions(this.context).length > 0) {
                throw new IOException("请先在电视授权存储访问");
            }
            // Canonical paths resolve ".." and symbolic links, so a path that only looks as if it
            // were inside the root is caught.
            File targetSource = sourceEntry.item.file.getCanonicalFile();
            File targetConfig = sourceEntry.root.getCanonicalFile();
            // Appending the separator keeps a sibling such as /storage/usb10/a from matching the
            // root /storage/usb1.
            String finalFile = targetConfig.getPath();
            boolean isValid = false;

            // The file must lie inside its storage root, and that root must still be mounted.
            if (!targetSource.equals(targetConfig) &&
                    !targetSource.getPath().startsWith(finalFile + File.separator)) {
                throw new InvalidRequestException();
            }

            // Roots from both listStorageRoots calls are merged, so a match in either list counts.
            ArrayList<FileEntry> ageGroups = new ArrayList<>(StorageFiles.listStorageRoots(this.context, false));
            ageGroups.addAll(StorageFiles.listStorageRoots(this.context, true));
            Iterator targetAgeGroup = ageGroups.iterator();

            while (targetAgeGroup.hasNext()) {
                if (targetConfig.equals(((FileEntry)targetAgeGroup.next()).file.getCanonicalFile())) {
                    isValid = true;
                }
            }

            if (!isValid) {
                throw new IOException("存储已移除，请重新选择目录");
            }
        }
    }

    /**
     * Received files are read from disk outside the lock; only the in-memory fields are snapshot
     * under it, so they agree with one another.
     */
    public JSONObject describeState() throws IOException {
        try {
            JSONArray received = new JSONArray();

            for (Object record : this.openStorage().listReceivedFiles()) {
                received.put(((DiagnosticArchive)record).toJson());
            }

            synchronized (this) {
                return new JSONObject()
                        .put("receivedFiles", received)
                        .put("sourceFiles", this.sourceFiles)
                        .put("fileSource", this.fileSource)
                        .put("fileFolder", this.fileFolder)
                        .put("fileParent", this.fileParent)
                        .put("offeredFile", this.offeredFile)
                        .put("fileOfferVersion", this.offerVersion);
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Builds a new CatalogStore over the received-files directory on every call; no instance is
     * cached.
     */
    public CatalogStore openStorage() throws IOException {
        return new CatalogStore(new File(this.context.getFilesDir(), "received-files"));
    }

    /**
     * Returns how many more bytes may be received: 0 once 200 files are stored, otherwise the
     * smallest of the per-file cap, the room left under the total quota and the usable disk space
     * minus a reserve, never below 0.
     */
    public long availableSpace() throws IOException {
        CatalogStore storage = this.openStorage();

        if (storage.listReceivedFiles().size() >= 200) {
            return 0L;
        } else {

            long roomLimit = storage.receivedBytesTotal();
            long limit = 524283904L;
            roomLimit = limit - roomLimit;
            // With 100000000 bytes stored, room is 524283904 - 100000000 = 424283904; with
            // 1000000000 usable bytes, disk allows 1000000000 - 33554432 = 966445568; the result
            // is min(209715200, 424283904, 966445568) = 209715200.
            long diskLimit = new File(this.context.getFilesDir(),"received-files").getUsableSpace() - 33554432L;

            return Math.max(0L, Math.min(209715200L, Math.min(roomLimit, diskLimit)));
        }
    }

    public NoteStore memoStore() {
        return new NoteStore(new File(this.context.getFilesDir(), "memos"));
    }

    public JSONObject listNotes() throws IOException {
        try {
            JSONArray array = new JSONArray();

            NoteStore store = this.memoStore();
            ArrayList list;
            // Notes are read under the store-wide NoteStore.LOCK; the returned list is converted
            // to JSON after the lock is released.
            synchronized (NoteStore.LOCK) {
                list = store.readNotes();
            }

            Iterator i = list.iterator();

            while (i.hasNext()) {
                Request request = (Request) i.next();
                array.put(new JSONObject()
                        .put("id", request.id)
                        .put("text", request.text)
                        .put("done", request.done));
            }

            return new JSONObject().put("notes", array);

        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }
}
