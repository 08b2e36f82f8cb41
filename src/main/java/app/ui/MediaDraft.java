/*
 * Holds a picked media file that is waiting to be imported into the wallpaper store: its temporary
 * file, its user- id, its size, optional video details and two provenance strings. saveState and
 * fromBundle write and read the same "draft-" bundle keys, so a draft survives recreation.
 * fromBundle rejects malformed ids and sizes, and it also rejects a draft whose file and catalog
 * entry are both gone. commitImport moves the file to its store path and appends a catalog entry
 * under the store's lock. discard deletes the file only while no catalog entry names the draft,
 * and both use findFile to locate it.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;

public final class MediaDraft {

    /**
     * These fields are declared as Object; the main constructor stores a WallpaperStore, a File
     * and Strings in them, and the methods cast them back to those types.
     */
    public final Object repository;
    public final Object file;
    public final Object draftId;
    public final Object draftName;
    public final int width;
    public final int height;
    /**
     * Holds an ImageInfo when the draft is a video. Null means a still image, which also selects
     * the image store path and the image extension list.
     */
    public Object mime;
    public final Object fingerprint;
    public Object transfer;

    public static MediaDraft fromBundle(Context context, Bundle state) throws IOException {
        // Missing keys read as "", which fails the patterns below, so a bundle without a draft
        // throws.
        String name = state.getString("draft-file", "");
        String wallpaperId = state.getString("draft-id", "");

        // The file must be "upload-" plus 36 lowercase-hex-or-hyphen characters plus ".tmp", and
        // the id must be "user-" plus 36 such characters. The name therefore has no path separator
        // and stays inside the wallpapers directory.
        if (!name.matches(
                        "upload-[a-f0-9-]{36}\\.tmp")
                || !wallpaperId.matches("user-[a-f0-9-]{36}")) {
            throw new IOException("素材草稿无法读取");
        }
        // getInt returns 0 for an absent key, and the check below rejects 0.
        int width = state.getInt("draft-width");
        int height = state.getInt("draft-height");
        if (width < 1 || height < 1) {
            throw new IOException("素材草稿无法读取");
        }
        ImageInfo mime = null;

        // The presence of the draft-mime key marks a video draft. The ImageInfo reuses the draft's
        // width and height, and a missing pixel ratio defaults to 1.0.
        if (state.containsKey("draft-mime")) {
            mime = new ImageInfo();
            mime.width = width;
            mime.height = height;
            mime.mime = state.getString("draft-mime");
            mime.duration = state.getLong("draft-duration");
            mime.fps = state.getFloat("draft-fps");
            mime.rotation = state.getInt("draft-rotation");
            mime.pixelRatio = state.getFloat("draft-pixel-ratio", 1.0f);
        }
        WallpaperStore store = WallpaperStore.getInstance(context);
        MediaDraft draft =
                new MediaDraft(
                        store,
                        new File(new File(context.getFilesDir(), "wallpapers"), name),
                        wallpaperId,
                        state.getString("draft-name", ""),
                        width,
                        height,
                        mime,
                        state.getString("draft-fingerprint", "unknown"),
                        state.getString("draft-transfer", "unknown"));
        // Either a catalog entry with this id or the draft file, at its temp path or its store
        // path, must still exist; otherwise the draft is refused with an IOException.
        if (store.copyCatalog().findEntry(wallpaperId) == null && draft.findFile() == null) {
            throw new IOException("素材草稿已不可用，请重新选择文件");
        }
        return draft;
    }

    public MediaDraft(
            WallpaperStore repository,
            File file,
            String draftId,
            String name,
            int width,
            int height,
            ImageInfo mime,
            String fingerprint,
            String transfer) {
        this.repository = repository;
        this.file = file;
        this.draftId = draftId;
        this.draftName = name;
        this.width = width;
        this.height = height;
        this.mime = mime;
        this.fingerprint = fingerprint;
        this.transfer = transfer;
    }

    /** Removes the source copy only when no catalog row references this draft. */
    public void discard() {
        // A catalog entry means the import finished, and findFile could then return the stored
        // copy, so the method returns before deleting anything.
        if (((WallpaperStore) repository).copyCatalog().findEntry((String) draftId) != null) return;
        File source = findFile();
        // A failed delete is only logged, and the file stays where it is.
        if (source != null && !source.delete()) Log.w("QuietTV", "Import draft retained");
    }

    /** Returns the draft file, or the destination it was already moved to. */
    public File findFile() {
        File source = (File) file;
        // The temp path is checked first. After commitImport's rename, the file lives at the store
        // path for this id, and the form of that path depends on the video flag.
        if (source.isFile()) return source;
        File destination =
                ((WallpaperStore) repository).wallpaperFile((String) draftId, ((ImageInfo) mime) != null);
        return destination.isFile() ? destination : null;
    }

    /**
     * Moves the draft into the wallpaper store and adds it to the catalog, or returns
     * the catalog entry if it was already imported.
     */
    public ThemeInfo commitImport(String displayName, Availability3 availability) throws IOException {
        // This is a quick lookup on a catalog copy, outside the lock. An already imported draft
        // returns here without the evidence log.
        ThemeInfo existing = ((WallpaperStore) repository).copyCatalog().findEntry((String) draftId);
        if (existing != null) return existing;
        File source = findFile();
        if (source == null)
            throw new IOException("素材草稿无法读取 / Media draft unavailable");
        WallpaperStore store = (WallpaperStore) repository;
        String wallpaperId = (String) draftId;
        int width = this.width;
        int height = this.height;
        ImageInfo mime = (ImageInfo) this.mime;
        String fingerprint = (String) this.fingerprint;
        String transfer = (String) this.transfer;
        ThemeInfo entry;
        // The lock serialises this with other code locking the same store. The lookup is repeated
        // on store.catalog because an import of the same id may have finished after the quick
        // check; in that case the found entry skips the move.
        synchronized (store) {
            if (!wallpaperId.matches("user-[a-f0-9-]{36}"))
                throw new IOException("Invalid import identity");
            entry = store.catalog.findEntry(wallpaperId);
            if (entry == null) {
                // Availability is checked here, before any file moves, and again after the rename;
                // a cancel at the second check triggers the move back below.
                if (!availability.isAvailable())
                    throw new IOException("导入已取消 / Import cancelled");
                boolean video = mime != null;
                File destination = store.wallpaperFile(wallpaperId, video);
                boolean movedHere = false;
                // A zero-length file is treated as unreadable.
                if (!source.isFile() || source.length() == 0L)
                    throw new IOException("素材草稿无法读取 / Media draft unavailable");
                // When findFile already returned the store path, source equals destination and the
                // rename is skipped. Any other existing file at destination is left alone, and the
                // import fails.
                if (destination.exists() && !source.equals(destination))
                    throw new IOException("导入文件已存在，原文件已保留 / Existing file retained");
                // Control characters, '/' and '\' become spaces, then a trailing extension for the
                // media kind is removed. For example, the image name "Beach/Sunset.JPG" becomes
                // "Beach Sunset.JPG" and then "Beach Sunset".
                String title = displayName.replaceAll("[\\p{Cntrl}/\\\\]", " ")
                        .replaceFirst(
                                video
                                        ? "(?i)\\.(mp4|mov|mkv|webm|m4v|3gp|3g2|ts|m2ts|mts|mpg|mpeg|vob|flv)$"
                                        : "(?i)\\.(jpg|jpeg|png|webp)$",
                                "")
                        .trim();
                if (title.isEmpty())
                    title = video ? "动态壁纸 / Video wallpaper" : "我的壁纸 / My wallpaper";
                // A 60-character title keeps its first 48 characters.
                if (title.length() > 48) title = title.substring(0, 48);
                // The file size is read from source before the rename moves it.
                entry = video
                        ? new ThemeInfo(
                                wallpaperId,
                                title,
                                width,
                                height,
                                source.length(),
                                "video",
                                mime.mime,
                                mime.duration,
                                mime.fps,
                                mime.rotation,
                                mime.pixelRatio)
                        : new ThemeInfo(wallpaperId, title, width, height, source.length());
                // The fingerprint and transfer strings are carried in the entry's deviceName and
                // deviceModel fields.
                entry.deviceName = fingerprint;
                entry.deviceModel = transfer;
                if (!source.equals(destination)) {
                    if (!source.renameTo(destination))
                        throw new IOException("素材保存失败 / Unable to save media");
                    movedHere = true;
                }
                try {
                    if (!availability.isAvailable())
                        throw new IOException("导入已取消 / Import cancelled");
                    // The entry is added to the result of copy() and passed to saveCatalog, rather
                    // than being added to store.catalog directly.
                    WallpaperCatalog updated = store.catalog.copy();
                    updated.customEntries.add(entry);
                    store.saveCatalog(updated);
                    BackupExecutor.scheduleRefresh();
                } catch (IOException error) {
                    // Move the file back so the draft stays usable.
                    if (movedHere
                            && destination.isFile()
                            && !destination.renameTo(source))
                        DiagnosticLog2.logInfo("wallpaper.import.draft_retained", wallpaperId);
                    // The original error is rethrown even when moving the file back fails; that
                    // case is only logged.
                    throw error;
                }
            }
        }
        // This runs after the lock, both for a newly added entry and for one found inside the
        // lock.
        DiagnosticLog2.logInfo(
                "media.evidence.saved",
                "wallpaper="
                        + entry.themeId
                        + " transfer="
                        + (String) transfer
                        + " fingerprint="
                        + (String) fingerprint
                        + " contentStage=source_bytes actualFileContent=not_rehashed");
        return entry;
    }

    public void saveState(Bundle bundle) {
        bundle.putString("draft-fingerprint", (String) fingerprint);
        bundle.putString("draft-transfer", (String) transfer);
        // Only the file name is saved. fromBundle rebuilds the path under the files directory's
        // wallpapers folder, so the draft file must live there.
        bundle.putString("draft-file", ((File) file).getName());
        bundle.putString("draft-id", (String) draftId);
        bundle.putString("draft-name", (String) draftName);
        bundle.putInt("draft-width", width);
        bundle.putInt("draft-height", height);
        ImageInfo mime = (ImageInfo) this.mime;
        // Video fields are written only for a video draft; their absence is what fromBundle reads
        // as an image.
        if (mime != null) {
            bundle.putString("draft-mime", mime.mime);
            bundle.putLong("draft-duration", mime.duration);
            bundle.putFloat("draft-fps", mime.fps);
            bundle.putInt("draft-rotation", mime.rotation);
            bundle.putFloat("draft-pixel-ratio", mime.pixelRatio);
        }
    }

    public MediaDraft(int width, int height) {
        this.width = width;
        this.height = height;
        repository = new SparseArray<>();
        file = new SparseArray<>();
        draftId = new SparseArray<>();
        draftName = new SparseArray<>();
        fingerprint = new SparseArray<>();
    }
}
