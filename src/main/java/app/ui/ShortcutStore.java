/*
 * Keeps the ordered list of shortcut keys in a shortcuts.json file inside a given directory,
 * checks and repairs that list, and answers layout questions for an editor. Keys fall into three
 * groups: normal shortcuts (at most 8 counted), adjustment keys, and the required desktopSettings
 * entry. File reads and writes run under one static lock, and the last state loaded or saved sits
 * in a static volatile cache tagged with its file. update treats the stored revision as an
 * optimistic check: the caller passes the revision it last saw, and a change is saved with that
 * revision plus one.
 */
package app.ui;

import java.util.Collections;

import app.io.AtomicFile2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShortcutStore {
    /**
     * Every key the store accepts, in the same order as the label arrays; desktopSettings is last
     * and has no entry in those arrays.
     */
    public static final List allKeys = Collections.unmodifiableList(Arrays.asList("keySounds", "brightness", "network",
            "source", "mute", "original", "transfer", "memoShortcut", "wallpaper", "screensaver", "boot",
            "bluetooth", "volume", "child", "apps", "clock", "weather", "systemSettings", "homeBlur", "dockScale",
            "dockMagnification", "desktopSettings"));
    /**
     * Returned with revision 0 when no stored file exists; it already contains desktopSettings, so
     * it needs no repair.
     */
    public static final List defaultKeys = Collections.unmodifiableList(Arrays.asList("network", "bluetooth",
            "keySounds", "source", "wallpaper", "screensaver", "mute", "transfer", "desktopSettings", "brightness",
            "volume"));
    /**
     * Adjustment keys are never counted against the 8-item cap and may be added regardless of how
     * many normal items exist.
     */
    public static final List adjustmentKeys = Collections.unmodifiableList(Arrays.asList("brightness", "volume",
            "homeBlur", "dockScale", "dockMagnification"));
    /**
     * Static, so every instance shares it, even instances pointing at different directories.
     */
    public static final Object lock = new Object();
    /**
     * Holds the file in primary and its TimedList in secondary; readers compare the file before
     * trusting the list.
     */
    public static volatile QuizSettingsStore cache;
    public final File directory;
    public final File shortcutsFile;

    public ShortcutStore(File directory) {
        this.directory = directory;
        shortcutsFile = new File(directory, "shortcuts.json");
    }

    /**
     * Repairs first, so the result always contains desktopSettings. For example,
     * ["brightness","network"] becomes ["brightness","network","desktopSettings"] and then
     * ["network","desktopSettings"].
     */
    public static ArrayList withoutAdjustments(List keys) {
        ArrayList normal = new ArrayList();
        for (String key : (List<String>) ensureDesktopSettings(keys)) {
            if (!adjustmentKeys.contains(key)) {
                normal.add(key);
            }
        }
        return normal;
    }

    /**
     * desktopSettings is excluded from the count, so it never uses up one of the 8 normal slots.
     */
    public static int countNormalItems(List keys) {
        int count = 0;
        for (String key : (List<String>) keys) {
            if (!adjustmentKeys.contains(key) && !"desktopSettings".equals(key)) {
                count++;
            }
        }
        return count;
    }

    public static ArrayList filterAdjustments(List keys) {
        ArrayList result = new ArrayList();
        for (String key : (List<String>) keys) {
            if (adjustmentKeys.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * removingKey names an item being swapped out for key. Its slot is freed only when it is a
     * non-empty, non-adjustment key.
     */
    public static boolean canAddItem(String key, String removingKey,
                              List items) {
        // desktopSettings can be neither added nor swapped out, and duplicates are refused.
        if ("desktopSettings".equals(key)
                || "desktopSettings".equals(removingKey)
                || items.contains(key)) {
            return false;
        }
        if (adjustmentKeys.contains(key)) {
            return true;
        }
        int normalCount = countNormalItems(items);
        // For example, with 8 normal items and a normal removingKey the count drops to 7, and 7 <
        // 8 allows the swap.
        if (removingKey != null && !removingKey.isEmpty() && !adjustmentKeys.contains(removingKey)) {
            normalCount--;
        }
        return normalCount < 8;
    }

    /**
     * Keeps list order. desktopSettings is always kept, and only the first 8 other non-adjustment
     * keys are kept after it.
     */
    public static ArrayList selectVisible(
            List keys) {
        ArrayList visible = new ArrayList();
        int count = 0;
        for (String key : (List<String>) withoutAdjustments(keys)) {
            if ("desktopSettings".equals(key)) {
                visible.add(key);
            } else if (count < 8) {
                visible.add(key);
                count++;
            }
        }
        return visible;
    }

    /**
     * homeBlur, volume and any unknown key fall through to 0.
     */
    public static int defaultAdjustment(String key) {
        if ("brightness".equals(key)) {
            return 20;
        }
        if ("dockScale".equals(key)) {
            return 70;
        }
        if ("dockMagnification".equals(key)) {
            return 100;
        }
        return 0;
    }

    /**
     * Only the four adjustments in the cases below are handled; every other key throws.
     */
    public static int readAdjustment(QuizSettingsStore settings, String key) {
        switch (key) {
            case "brightness":
                return settings.getHomeWallpaperBrightness();
            case "homeBlur":
                return settings.getHomeWallpaperBlur();
            case "dockScale":
                return settings.getDockInt("dock-scale");
            case "dockMagnification":
                return settings.getDockInt("dock-magnification");
            default:
                throw new IllegalArgumentException("Unknown desktop adjustment");
        }
    }

    // Inserts "desktopSettings" before the trailing run of adjustment keys when it is missing.
    public static ArrayList ensureDesktopSettings(List items) {
        ArrayList repaired = new ArrayList(items);
        if (!repaired.contains("desktopSettings")) {
            int index = repaired.size();
            // For example, ["network","brightness","volume"] walks the index from 3 down to 1 and
            // becomes ["network","desktopSettings","brightness","volume"].
            while (index > 0 && adjustmentKeys.contains(repaired.get(index - 1))) {
                index--;
            }
            repaired.add(index, "desktopSettings");
        }
        return repaired;
    }

    public static String labelFor(String key, boolean chinese) {
        // Checked before the index lookup because the label arrays have no entry for
        // desktopSettings, the last of allKeys.
        if ("desktopSettings".equals(key)) {
            return chinese ? "\u684c\u9762\u8bbe\u7f6e" : "Desktop settings";
        }
        int index = allKeys.indexOf(key);
        // An unknown key yields an empty label rather than an exception.
        if (index < 0) {
            return "";
        }
        return (chinese ? chineseLabels : englishLabels)[index];
    }

    /**
     * Does not take the lock and does no I/O. It returns null when nothing is cached or the cache
     * belongs to another file.
     */
    public final TimedList peekCached() {
        // Copied to a local so that the file check and the returned list come from the same cache
        // snapshot.
        QuizSettingsStore cached = cache;
        if (cached != null && shortcutsFile.equals(cached.primary)) {
            return (TimedList) cached.secondary;
        }
        return null;
    }

    public final TimedList reload() throws IOException {
        synchronized (lock) {
            try {
                TimedList loaded = readFromFile();
                cache = new QuizSettingsStore(shortcutsFile, loaded);
                return loaded;
            } catch (IOException exception) {
                // A failed read clears the cache only if the cached entry is this file's, so stale
                // data is not served afterwards.
                QuizSettingsStore cached = cache;
                if (cached != null && shortcutsFile.equals(cached.primary)) {
                    cache = null;
                }
                throw exception;
            }
        }
    }

    /**
     * Returns the stored state unchanged when it already equals the repaired keys, even if
     * expectedTimestamp is out of date.
     */
    public final TimedList update(long expectedTimestamp, ArrayList keys) throws IOException {
        synchronized (lock) {
            validateItems(keys);
            List normalized = ensureDesktopSettings(keys);
            TimedList current = readFromFile();
            // The cache is refreshed from disk before the conflict check, so a rejected caller can
            // peek the newer state.
            cache = new QuizSettingsStore(shortcutsFile, current);
            if (!current.items.equals(normalized)) {
                // A mismatch means another writer saved first; the caller must reload before
                // editing.
                if (current.timestamp != expectedTimestamp) {
                    throw new ConflictException("\u5feb\u6377\u529f\u80fd\u5df2\u5728\u5176\u4ed6\u4f4d\u7f6e\u4fee\u6539\uff0c"
                            + "\u8bf7\u91cd\u65b0\u8bfb\u53d6\u540e\u518d\u7f16\u8f91");
                }
                long nextTimestamp = current.timestamp;
                // Guards the increment below against wrapping to a negative revision, which
                // readFromFile would reject.
                if (nextTimestamp == Long.MAX_VALUE) {
                    throw new IOException("\u5feb\u6377\u529f\u80fd\u7248\u672c\u65e0\u6cd5\u7ee7\u7eed\u4fdd\u5b58");
                }
                TimedList next = new TimedList(normalized, nextTimestamp + 1L);
                writeState(next);
                cache = new QuizSettingsStore(shortcutsFile, next);
                return next;
            }
            return current;
        }
    }

    /**
     * Missing data is not an error, but a path that exists and is not a directory is.
     */
    public final TimedList readFromFile() throws IOException {
        AtomicFile2 file = new AtomicFile2(shortcutsFile);
        // The .bak file is checked too so that a state that survives only as a backup is still
        // read rather than replaced by defaults.
        if (!shortcutsFile.exists() && !new File(shortcutsFile.getPath() + ".bak").exists()) {
            if (directory.exists() && !directory.isDirectory()) {
                throw new IOException("\u5feb\u6377\u529f\u80fd\u5b58\u50a8\u4e0d\u53ef\u7528");
            }
            return new TimedList(defaultKeys, 0L);
        }
        try {
            JSONObject object = new JSONObject(new String(file.readBytes(), Charsets.charset));
            // Only format version 1 is accepted, and negative revisions are refused so the
            // revision can only increase.
            if (object.getInt("version") != 1) {
                throw new IOException("\u4e0d\u652f\u6301\u7684\u5feb\u6377\u529f\u80fd\u683c\u5f0f");
            }
            long timestamp = object.getLong("revision");
            if (timestamp < 0L) {
                throw new IOException("\u5feb\u6377\u529f\u80fd\u7248\u672c\u65e0\u6548");
            }
            JSONArray array = object.getJSONArray("items");
            ArrayList items = new ArrayList();
            for (int index = 0; index < array.length(); index++) {
                items.add(array.getString(index));
            }
            // Items are validated before repair, so unknown or duplicate keys fail the load
            // instead of being dropped.
            validateItems(items);
            return new TimedList(ensureDesktopSettings(items), timestamp);
        } catch (JSONException exception) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5feb\u6377\u529f\u80fd\uff0c\u539f\u6587\u4ef6\u5df2\u4fdd\u7559",
                    exception);
        }
    }

    /**
     * Stricter than validateItems: it also requires desktopSettings and enforces the 8 normal-item
     * cap.
     */
    public static void validateLayout(List keys) throws IOException {
        validateItems(keys);
        if (!keys.contains("desktopSettings")) {
            throw new IOException("\u684c\u9762\u8bbe\u7f6e\u5fc5\u987b\u4fdd\u7559\uff0c\u53ef\u8c03\u6574\u4f4d\u7f6e");
        }
        if (countNormalItems(keys) > 8) {
            throw new IOException("\u666e\u901a\u5feb\u6377\u6309\u94ae\u6700\u591a 8 \u4e2a\uff0c"
                    + "\u8bf7\u5148\u9009\u5b9a\u4fdd\u7559\u5185\u5bb9\uff1b"
                    + "\u5feb\u6377\u8c03\u8282\u5404\u53ef\u6dfb\u52a0\u4e00\u6b21");
        }
    }

    /**
     * Rejects null, unknown keys and duplicates; the size check also bounds the list to one copy
     * of each key.
     */
    public static void validateItems(List keys) throws IOException {
        if (keys == null || keys.size() > allKeys.size()
                || new HashSet(keys).size() != keys.size()
                || !allKeys.containsAll(keys)) {
            throw new IOException("\u5feb\u6377\u529f\u80fd\u914d\u7f6e\u65e0\u6548");
        }
    }

    public final void writeState(TimedList state) throws IOException {
        // Creates the directory on first save when it is missing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("\u5feb\u6377\u529f\u80fd\u5b58\u50a8\u4e0d\u53ef\u7528");
        }
        byte[] encoded;
        try {
            JSONObject object = new JSONObject()
                    .put("version", 1)
                    .put("revision", state.timestamp)
                    .put("items", new JSONArray(state.items));
            encoded = object.toString().getBytes(Charsets.charset);
        } catch (JSONException exception) {
            throw new IOException("\u65e0\u6cd5\u7f16\u7801\u5feb\u6377\u529f\u80fd", exception);
        }
        AtomicFile2 file = new AtomicFile2(shortcutsFile);
        boolean success = false;
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded);
            // Flushes the bytes to the device before finishWrite commits them.
            output.getFD().sync();
            file.finishWrite(output);
            success = true;
            // Read the committed file back to make sure the write actually landed.
            byte[] stored = file.readBytes();
            // A mismatch throws after success is set, so failWrite is not called for a write that
            // was already committed.
            if (!Arrays.equals(encoded, stored)) {
                throw new IOException("\u5feb\u6377\u529f\u80fd\u4fdd\u5b58\u672a\u5b8c\u6210");
            }
        } finally {
            // Only a write that failed before finishing is rolled back.
            if (!success && output != null) {
                file.failWrite(output);
            }
        }
        // Reached only after a verified write; any exception above skips it.
        BackupExecutor.scheduleRefresh();
    }

    /**
     * Indexed in parallel with allKeys, so the order of both label arrays must match allKeys entry
     * by entry.
     */
    public static final String[] chineseLabels = {"\u6309\u952e\u97f3", "\u80cc\u666f\u660e\u6697",
            "\u7f51\u7edc\u8bbe\u7f6e", "\u4fe1\u53f7\u6e90",
            "\u58c1\u7eb8\u58f0\u97f3", "\u539f\u684c\u9762", "\u6587\u4ef6\u4f20\u8f93",
            "\u5907\u5fd8\u5f55", "\u66f4\u6362\u58c1\u7eb8", "\u7acb\u5373\u5c4f\u4fdd",
            "\u5f00\u673a\u76f4\u8fbe", "\u84dd\u7259", "\u97f3\u91cf", "\u513f\u7ae5\u6a21\u5f0f",
            "\u5e94\u7528\u7ba1\u7406", "\u65f6\u949f", "\u5929\u6c14", "\u7cfb\u7edf\u8bbe\u7f6e",
            "\u9996\u9875\u80cc\u666f\u6a21\u7cca\u5ea6", "Dock \u680f\u5927\u5c0f",
            "Dock \u805a\u7126\u653e\u5927\u5e45\u5ea6"};
    public static final String[] englishLabels = {"Key sounds", "Background brightness",
            "Network", "Inputs", "Wallpaper sound", "Original launcher", "File transfer",
            "My notes", "Change background", "Screensaver", "Startup destination", "Bluetooth",
            "Volume", "Child mode", "Manage apps", "Clock", "Weather", "System settings",
            "Home background blur", "Dock size", "Dock magnification"};
}
