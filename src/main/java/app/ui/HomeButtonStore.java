/*
 * Stores the ordered list of up to three home-screen buttons in the desktop-settings preferences,
 * with a revision number for optimistic concurrency. getButtons and saveButtons hold one static
 * lock shared by every instance. loadButtons parses the stored JSON list, or builds one from older
 * per-button boolean flags, then validates it and strips settings and control. saveButtons rejects
 * a stale revision, increments the revision on a real change and puts the old values back if the
 * commit fails.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.HomeButtonsSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class HomeButtonStore {

    /**
     * allButtons without settings and control.
     */
    public static final List<String> pinnableButtons;
    /**
     * The three fixed keys come first, then each shortcut key not already present, so the order is
     * stable and has no duplicates.
     */
    public static final List<String> allButtons;
    public static final List<String> emptyButtons = Collections.unmodifiableList(Collections.emptyList());
    public static final Object storeLock;

    static {
        ArrayList<String> keys = new ArrayList<>(
                Arrays.asList("settings", "control", "systemSettings")
        );
        for (String key : (List<String>) ShortcutStore.allKeys) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        allButtons = Collections.unmodifiableList(keys);
        ArrayList<String> customKeys = new ArrayList<>(allButtons);
        customKeys.remove("settings");
        customKeys.remove("control");
        pinnableButtons = Collections.unmodifiableList(customKeys);
        storeLock = new Object();
    }

    public final SharedPreferences prefs;

    public HomeButtonStore(Context context) {
        prefs = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
    }

    /**
     * loadButtons takes no lock itself; this wrapper reads it under the shared lock.
     */
    public HomeButtonsSnapshot getButtons() throws IOException {
        synchronized (storeLock) {
            return loadButtons();
        }
    }

    public HomeButtonsSnapshot saveButtons(long expectedRevision, ArrayList<String> keys) throws IOException {
        synchronized (storeLock) {
            validateButtons(keys);
            if (keys.contains("settings") || keys.contains("control")) {
                throw new IOException("快捷控制固定保留，桌面设置位于面板第九格");
            }
            HomeButtonsSnapshot current = loadButtons();
            // An unchanged list returns the current snapshot and writes nothing, even when
            // expectedRevision is stale.
            if (current.buttons.equals(keys)) {
                return current;
            }
            if (current.revision != expectedRevision) {
                throw new IOException("首页按钮已在其他位置修改，请重新读取");
            }
            // Stops the increment below from overflowing.
            if (current.revision == Long.MAX_VALUE) {
                throw new IOException("首页按钮版本无法继续保存");
            }
            // Takes a snapshot before writing so that a failed commit can put back the old values.
            Map<String, ?> rollback = prefs.getAll();
            long revision = current.revision + 1L;
            // commit reports failure synchronously, which lets the rollback run before the
            // exception is thrown.
            if (!prefs.edit().putString("home-buttons", new JSONArray(keys).toString())
                    .putLong("home-buttons-revision", revision)
                    .commit()) {
                // Each key gets back its old value, or is removed if it was absent, so a failed
                // save leaves the stored buttons as they were.
                SharedPreferences.Editor rollbackEditor = prefs.edit();
                if (rollback.containsKey("home-buttons")) {
                    rollbackEditor.putString("home-buttons", (String) rollback.get("home-buttons"));
                } else {
                    rollbackEditor.remove("home-buttons");
                }
                if (rollback.containsKey("home-buttons-revision")) {
                    rollbackEditor.putLong("home-buttons-revision", (Long) rollback.get("home-buttons-revision"));
                } else {
                    rollbackEditor.remove("home-buttons-revision");
                }
                rollbackEditor.commit();
                throw new IOException("保存失败，首页按钮未改变，请重试");
            }
            return new HomeButtonsSnapshot(revision, keys);
        }
    }

    public HomeButtonsSnapshot loadButtons() throws IOException {
        Map<String, ?> values = prefs.getAll();
        ArrayList<String> keys = new ArrayList<>();
        Object revisionValue = values.get("home-buttons-revision");
        // The revision must be a Long; if it is absent, it counts as 0.
        if (revisionValue != null && !(revisionValue instanceof Long)) {
            throw new IOException("首页按钮版本无效");
        }
        long revision = revisionValue == null ? 0L : (Long) revisionValue;
        if (revision < 0L) {
            throw new IOException("首页按钮版本无效");
        }
        if (values.containsKey("home-buttons")) {
            Object value = values.get("home-buttons");
            if (!(value instanceof String)) {
                throw new IOException("无法读取首页按钮，原配置已保留");
            }
            try {
                JSONArray array = new JSONArray((String) value);
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.get(i);
                    if (!(item instanceof String)) {
                        throw new JSONException("Invalid button");
                    }
                    keys.add((String) item);
                }
            } catch (JSONException exception) {
                throw new IOException("无法读取首页按钮，原配置已保留", exception);
            }
        } else {
            // Older versions stored one visibility flag per button.
            String[] legacyOptions = {
                    "show-buttons", "show-input",
                    "show-network", "show-settings"
            };
            // Any single legacy key is enough to take the legacy path; with none, the list stays
            // empty.
            boolean hasLegacy = false;
            for (String option : legacyOptions) {
                hasLegacy |= values.containsKey(option);
            }
            if (!hasLegacy) {
                keys.addAll(emptyButtons);
            } else {
                // show-buttons is the default for the three specific flags; for example,
                // show-buttons false with show-network true yields only network.
                boolean showButtons = readBooleanOption(values, "show-buttons", true);
                if (readBooleanOption(values, "show-input", showButtons)) {
                    keys.add("source");
                }
                if (readBooleanOption(values, "show-network", showButtons)) {
                    keys.add("network");
                }
                if (readBooleanOption(values, "show-settings", showButtons)) {
                    keys.add("systemSettings");
                }
            }
        }
        // Validation runs before settings and control are removed, so a stored list may contain
        // them but the snapshot never does.
        validateButtons(keys);
        keys.remove("settings");
        keys.remove("control");
        return new HomeButtonsSnapshot(revision, keys);
    }

    public static boolean readBooleanOption(
            Map values,
            String key,
            boolean fallback
    ) throws IOException {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof Boolean)) {
            throw new IOException("首页按钮配置无效，原配置已保留");
        }
        return (Boolean) value;
    }

    /**
     * Rejects more than three entries, duplicates (the set size differs from the list size) or
     * unknown keys; an empty list passes.
     */
    public static void validateButtons(ArrayList<String> buttons) throws IOException {
        if (buttons.size() > 3
                || new HashSet<>(buttons).size() != buttons.size()
                || !allButtons.containsAll(buttons)) {
            throw new IOException("首页按钮最多三个且不能重复");
        }
    }

    /**
     * Three keys have fixed labels; every other key takes its label from ShortcutStore.
     */
    public static String buttonLabel(String key, boolean chinese) {
        if ("settings".equals(key)) {
            return chinese ? "桌面设置" : "Desktop settings";
        }
        if ("control".equals(key)) {
            return chinese ? "快捷控制" : "Quick controls";
        }
        if ("systemSettings".equals(key)) {
            return chinese ? "系统设置" : "System settings";
        }
        return ShortcutStore.labelFor(key, chinese);
    }
}
