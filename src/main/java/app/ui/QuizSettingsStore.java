/*
 * Stores a TV desktop's settings and a child's quiz progress, using two untyped fields whose
 * meaning depends on the constructor that filled them. The possible pairs are: desktop and dock
 * preferences; an atomic state file with this record's key; an incident directory with its
 * metadata; a learning record with its question catalog; or a batch icon dialog with its progress
 * label. Each group of methods casts the fields to the types its constructor stored. Preference
 * writes lock writeLock, and state-file read-modify-writes lock sessionLock. The learning-record
 * methods only change the JSONObject in memory, and none of them writes it out.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.KeyCodeNames;
import app.io.AnswerSet;
import app.core.StatusCodes;
import app.io.AtomicFile2;

public final class QuizSettingsStore implements StepControl {
    /**
     * Serializes preference writes from setAppearance, setSetting, the boolean setters,
     * saveGreetingSettings and setWallpaperEffect, so a commit and its rollback are not
     * interleaved with another write.
     */
    public static final Object writeLock = new Object();
    /**
     * Guards getRecord, recordBaseline and putRecordField, so each read of the whole state file
     * and its rewrite happen as one step.
     */
    public static final Object sessionLock = new Object();
    /**
     * The only values setAppearance accepts for clock-style.
     */
    public static final String[] clockStyles = {"digital", "analog-light", "analog-dark"};
    /**
     * The only values setAppearance accepts for quick-control-visibility;
     * getQuickControlVisibility reads any other stored value as "always".
     */
    public static final String[] quickControlModes = {"always", "focus"};
    // 两个字段的含义取决于构造方式：偏好、状态文件、诊断目录、学习记录或进度界面。
    public Object primary;
    public Object secondary;

    /**
     * Stores the pair as given. The batch icon StepControl methods need primary to be a
     * BatchIconDialog and secondary a TextView, and only this constructor can supply that pair.
     */
    public QuizSettingsStore(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Mode 1 builds the state-file store: primary is the AtomicFile2 for setup-state.json in the
     * files directory, and secondary is the key of this instance's record inside that file. Any
     * other mode builds the desktop store.
     */
    public QuizSettingsStore(Context c, int mode) {
        switch (mode) {
            case 1:
                primary = new AtomicFile2(new File(c.getFilesDir(), "setup-state.json"));
                // 状态按用户分区与系统版本分别保存。
                secondary = android.os.Process.myUid() / 100000 + ":" + Build.FINGERPRINT;
                return;
            default:
                // The desktop-settings preferences hold every desktop setting. The dock
                // preferences are only read by getDockInt, which counts the saved packages list to
                // pick a default dock limit.
                SharedPreferences s = c.getSharedPreferences("desktop-settings", 0);
                primary = s;
                secondary = c.getSharedPreferences("dock", 0);
                // 旧版无独立日期开关时保持显示习惯，之后日期与时间互不联动。
                if (!s.contains("show-date")) {
                    // Example: a user whose show-time is false gets show-date false on the first
                    // run, so the date does not suddenly appear. Once the key exists, this branch
                    // never runs again.
                    s.edit().putBoolean("show-date", s.getBoolean("show-time", true)).apply();
                }
        }
    }

    public QuizSettingsStore(HttpsURLConnection connection) {
        // The flag starts false and the connection is stored unopened.
        secondary = new AtomicBoolean();
        primary = connection;
    }

    /**
     * Loads the incident metadata into secondary and closes a recording that the previous process
     * left open. It throws IOException when the directory cannot be created, when the file is
     * larger than 16384 bytes, or when the file is not a JSON object.
     */
    public QuizSettingsStore(File directory) throws IOException {
        secondary = new JSONObject();
        primary = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Incident storage unavailable");
        File file = new File(directory, "incident.json");
        File newFile = new File(file.getPath() + ".new");
        File backup = new File(file.getPath() + ".bak");
        // Without incident.json or its backup the metadata stays an empty object.
        if (!file.isFile() && !backup.isFile()) return;
        try {
            // 读取前按原子文件的方式先用备份恢复，并清掉过期的新文件。
            if (backup.exists()) AtomicFile2.rename(backup, file);
            // A leftover .new file is deleted only when the main file exists, so an incomplete
            // write is dropped and never read. If the delete fails, it is only logged and loading
            // goes on.
            if (newFile.exists() && file.exists() && !newFile.delete()) {
                Log.e("AtomicFile", "Failed to delete outdated new file " + newFile);
            }
            try (InputStream input = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; int n;
                while ((n = input.read(buffer)) != -1) {
                    // The size is checked before each write, so reading stops as soon as the total
                    // would pass the limit. Example: 16000 bytes read plus a 1024-byte chunk gives
                    // 17024, which throws.
                    if (bytes.size() + n > 16384) throw new IOException("Incident metadata exceeds limit");
                    bytes.write(buffer, 0, n);
                }
                // Content that is not a JSON object raises JSONException, which the outer catch
                // turns into IOException.
                JSONObject incident = new JSONObject(bytes.toString("UTF-8"));
                secondary = incident;
                // 上次进程在录制中退出时，标记为中断而不再续录。
                if (incident.optBoolean("recording")) {
                    ((JSONObject) secondary).put("recording", false).put("endReason", "process_interrupted")
                            .put("processGap", true);
                    // Persists the interrupted state at once, so a second crash does not bring
                    // back recording=true.
                    saveIncident();
                }
            }
        } catch (JSONException e) {
            throw new IOException("Incident metadata unreadable", e);
        }
    }

    /**
     * Builds a new version-2 learning record for the given day with default settings: a 15-minute
     * interval, grade 二年级, subject 数学, and empty apps, reviews, attempts, rounds and custom lists.
     * The defaults must pass the same grade and subject rules that the loading constructor
     * applies, or an IOException is thrown.
     */
    public QuizSettingsStore(CatalogStore bank, String day) throws IOException {
        secondary = bank;
        try {
            JSONObject record = new JSONObject().put("version", 2).put("bankVersion", (String) bank.host);
            // A malformed day is rejected before any record is stored in primary.
            checkDate(day);
            JSONObject withDay = record.put("day", day);
            String[] subjects = {"数学"};
            if (Arrays.asList(CatalogStore.GRADE_LEVELS).contains("二年级")) {
                String[] available = CatalogStore.SUBJECTS;
                // Repeats the load-time subject rules for the default list: no duplicates, and
                // every subject present in CatalogStore.SUBJECTS.
                if (new HashSet<>(Arrays.asList(subjects)).size() == 1
                        && Arrays.asList(available).containsAll(Arrays.asList(subjects))) {
                    String[] copy = subjects.clone();
                    primary = withDay.put("settings",
                            new JSONObject().put("interval", 15).put("grade", "二年级")
                            .put("topic", "全部知识点")
                            .put("subjects", new JSONArray(Arrays.asList(copy))).put("theme", "auto").put("base", 1)
                            .put("addOnWrong", false).put("review", false)).put("apps", new JSONObject())
                            .put("elapsed", 0).put("sequence", 0).put("reviews", new JSONObject())
                            .put("attempts", new JSONArray()).put("rounds", new JSONArray())
                            .put("customQuestions", new JSONArray()).put("selectedCustomIds", new JSONArray());
                    return;
                }
            }
            // Reached when the default grade or subject is missing from the catalog, so no record
            // is created.
            throw new IOException("答题设置无效");
        } catch (JSONException e) {
            throw new IOException("学习记录初始化失败", e);
        }
    }

    /**
     * Validates a stored learning record in place and upgrades version 1 to version 2. Any missing
     * field or field of the wrong type throws JSONException, which becomes an IOException saying
     * the original record was kept. The checks here define which records the other quiz methods
     * can assume are well formed.
     */
    public QuizSettingsStore(CatalogStore bank, JSONObject record) throws IOException {
        secondary = bank;
        primary = record;
        try {
            int version = record.getInt("version");
            if (version != 1 && version != 2) throw new IOException("学习记录格式不支持，原记录已保留");
            if (version == 1) {
                record.put("version", 2).put("customQuestions", new JSONArray())
                        .put("selectedCustomIds", new JSONArray());
                // Version-1 settings are written back through AnswerSet's toJson, after the custom
                // lists the upgraded format needs have been added.
                record.put("settings", getSettings().toJson());
            }
            JSONObject apps = record.optJSONObject("appSettings");
            JSONObject elapsed = record.optJSONObject("appElapsed");
            // && binds tighter than ||, so this rejects either field when it is present but not a
            // JSON object. A missing field is allowed.
            if (record.has("appSettings") && apps == null || record.has("appElapsed") && elapsed == null) {
                throw new IOException("应用答题设置无效");
            }
            String[] available = CatalogStore.SUBJECTS;
            String[] grades = CatalogStore.GRADE_LEVELS;
            if (apps != null) {
                for (Iterator<String> it = apps.keys(); it.hasNext();) {
                    JSONObject settings = apps.getJSONObject(it.next());
                    // getInt and getString throw when interval or grade is missing, and that also
                    // ends as IOException.
                    int interval = settings.getInt("interval");
                    String grade = settings.getString("grade");
                    String[] subjects = stringArrayOrDefault(settings.optJSONArray("subjects"), new String[]{"数学"});
                    // Interval must be 10, 15 or 20. Subjects must number 1 to 7, have no
                    // duplicates, and all appear in CatalogStore.SUBJECTS; a missing list counts
                    // as ["数学"]. The session check below repeats these rules and must be kept the
                    // same.
                    if (interval != 10 && interval != 15 && interval != 20 || !Arrays.asList(grades).contains(grade)
                            || subjects.length < 1 || subjects.length > 7
                            || new HashSet<>(Arrays.asList(subjects)).size() != subjects.length
                            || !Arrays.asList(available).containsAll(Arrays.asList(subjects))) {
                        throw new IOException("答题设置无效");
                    }
                }
            }
            if (elapsed != null) {
                for (Iterator<String> it = elapsed.keys(); it.hasNext();)
                    if (elapsed.getLong(it.next()) < 0L) throw new IOException("应用答题计时无效");
            }
            // The result is discarded; the call only makes sure the global settings parse, and it
            // throws IOException if they do not.
            getSettings();
            checkDate(record.getString("day"));
            if (record.getLong("elapsed") < 0L || record.getLong("sequence") < 0L) {
                throw new IOException("学习进度无效");
            }
            JSONObject allowed = record.getJSONObject("apps");
            // The loop only checks that each value in apps reads as a boolean, as isAppAllowed
            // expects.
            for (Iterator<String> it = allowed.keys(); it.hasNext();) allowed.getBoolean(it.next());
            // These getters only require reviews, attempts and rounds to exist with the right JSON
            // type.
            record.getJSONObject("reviews");
            record.getJSONArray("attempts");
            record.getJSONArray("rounds");
            JSONArray custom = record.getJSONArray("customQuestions");
            // Uses the same cap of 100 that saveCustomQuestion enforces when creating a question.
            if (custom.length() > 100) throw new IOException("自定义题目数量超出范围");
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < custom.length(); i++) {
                // Building a QuestionParser checks the question content. Beyond that, each entry
                // needs subject 自定义出题, an id starting with custom-, an id not seen before, and a
                // revision of at least 1.
                QuestionParser parsed = new QuestionParser(custom.getJSONObject(i));
                String id = parsed.id;
                if (!"自定义出题".equals(parsed.subject) || !id.startsWith("custom-") || !ids.add(id)
                        || custom.getJSONObject(i).getLong("revision") < 1L) {
                    throw new IOException("自定义题目记录无效");
                }
            }
            HashSet<String> selectedIds = new HashSet<>();
            JSONArray selected = record.getJSONArray("selectedCustomIds");
            for (int i = 0; i < selected.length(); i++) {
                // Every selected id must name a stored custom question and may appear only once;
                // ids collects the known ids from the loop above.
                if (!ids.contains(selected.getString(i)) || !selectedIds.add(selected.getString(i))) {
                    throw new IOException("自定义选题记录无效");
                }
            }
            JSONObject session = getSession();
            if (session != null) {
                String status = session.getString("status");
                // startSession stores the incremented sequence as the session id, so a valid id
                // lies between 1 and the record's sequence. The time spent must lie within 0 to
                // 300000.
                if (!Arrays.asList("question", "feedback", "complete", "limit").contains(status)
                        || session.getLong("spent") < 0L || session.getLong("spent") > 300000L
                        || session.getLong("id") < 1L
                        || session.getLong("id") > record.getLong("sequence")
                        || session.getInt("correct") < 0 || session.getInt("errors") < 0) {
                    throw new IOException("待答记录无效");
                }
                JSONObject settings = session.getJSONObject("settings");
                int interval = settings.getInt("interval");
                String grade = settings.getString("grade");
                String[] subjects = stringArrayOrDefault(settings.optJSONArray("subjects"), new String[]{"数学"});
                if (interval != 10 && interval != 15 && interval != 20 || !Arrays.asList(grades).contains(grade)
                        || subjects.length < 1 || subjects.length > 7
                        || new HashSet<>(Arrays.asList(subjects)).size() != subjects.length
                        || !Arrays.asList(available).containsAll(Arrays.asList(subjects))) {
                    throw new IOException("答题设置无效");
                }
                // 旧记录没有题目快照时，从题库按首道已见题目补齐。
                if (!session.has("question")) {
                    JSONArray seen = session.getJSONArray("seen");
                    if (seen.length() == 0) throw new IOException("待答记录不完整");
                    String firstId = seen.getString(0);
                    // Looks up the first seen question by id in the catalog's backing map. A
                    // question the catalog no longer has stops the load instead of inventing a
                    // snapshot.
                    QuestionParser old = (QuestionParser) ((LinkedHashMap) bank.backing).get(firstId);
                    if (old == null) throw new IOException("学习记录中的题目暂不可用，原记录已保留");
                    session.put("question", old.raw);
                    // A restored question counts as passed only if some answer was correct.
                    // Otherwise the session goes back to the question state with no time spent and
                    // no feedback, so the child answers the restored question from the start.
                    session.put("passed", session.optInt("correct") > 0);
                    if (!session.optBoolean("passed")) session.put("status", "question")
                            .put("spent", 0).remove("feedback");
                }
                QuestionParser question = new QuestionParser(session.getJSONObject("question"));
                // Feedback that names another question than the snapshot would show a result for
                // the wrong question, so the record is rejected.
                if (session.has("feedback")
                        && !question.id.equals(session.getJSONObject("feedback").getString("questionId"))) {
                    throw new IOException("待答题目标识不一致");
                }
                // A session marked passed must have at least one correct answer; completeQuestion
                // relies on passed when a question is not skipped.
                if (session.optBoolean("passed") && session.getInt("correct") < 1) {
                    throw new IOException("答题通过记录无效");
                }
            }
        } catch (JSONException e) {
            throw new IOException("学习记录无法读取，原记录已保留", e);
        }
    }

    /**
     * Leaves both fields null, so only the static members are usable on such an instance.
     */
    public QuizSettingsStore() {}

    /*
     * Progress of a batch icon apply: primary is the BatchIconDialog, secondary the TextView that
     * shows the count. prepare and release are the batch's cancellation points; release is the
     * last one, after which the batch finishes even if the dialog closes.
     */
    @Override
    public void prepare() throws java.io.InterruptedIOException {
        BatchIconDialog dialog = (BatchIconDialog) primary;
        dialog.taskQueue.throwIfCanceled();
        // cancelled marks a started batch (it blocks a second start); stopping is the close request.
        if (dialog.stopping) {
            throw new java.io.InterruptedIOException("批量替换已取消");
        }
    }

    @Override
    public void seek(int done, int total) {
        BatchIconDialog dialog = (BatchIconDialog) primary;
        android.widget.TextView view = (android.widget.TextView) secondary;
        String text = dialog.localize("正在替换 " + done + " / " + total, "Replacing " + done + " / " + total);
        // Views must be updated on the main thread; posting to mainHandler lets seek be called
        // from the batch worker.
        dialog.mainHandler.post(() -> view.setText(text));
    }

    @Override
    public DownloadHandle getReader() {
        return ((BatchIconDialog) primary).taskQueue;
    }

    @Override
    public void release() throws java.io.InterruptedIOException {
        BatchIconDialog dialog = (BatchIconDialog) primary;
        // The cancellation check and setting finished both run under the dialog's monitor. Other
        // code that also locks the dialog therefore sees either a cancellation before finished is
        // set, or finished already true.
        synchronized (dialog) {
            prepare();
            dialog.finished = true;
        }
    }

    /**
     * Validates one appearance value for its key and then commits it synchronously. Unknown keys
     * and values of the wrong type are rejected with IOException. Example: dock-scale 85 passes,
     * since it lies within 70 to 130 and 85 % 5 is 0, while 87 fails.
     */
    public void setAppearance(Object value, String setting) throws IOException {
        // dock-glass is an alias, so a value sent for it is stored under global-glass and both
        // names control one setting.
        String k = "dock-glass".equals(setting) ? "global-glass" : setting;
        synchronized (writeLock) {
            boolean valid = "quick-control-visibility".equals(k) ? Arrays.asList(quickControlModes).contains(value)
                    : "icon-size".equals(k) ? Arrays.asList("small", "medium", "large").contains(value)
                    : "clock-style".equals(k) ? Arrays.asList(clockStyles).contains(value)
                    : "app-title-position".equals(k) ? Arrays.asList("hidden", "below", "top-left").contains(value)
                    : "icon-shape".equals(k) ? Arrays.asList("rectangle", "square", "circle").contains(value)
                    : "dock-magnify".equals(k) || "global-glass".equals(k) ? value instanceof Boolean
                    : !(value instanceof Integer) ? false
                    : switch (k) {
                        case "dock-scale" -> (int) value >= 70 && (int) value <= 130 && (int) value % 5 == 0;
                        case "dock-magnification" -> (int) value >= 100 && (int) value <= 160 && (int) value % 5 == 0;
                        // contains compares the boxed Integer by value, so only 5, 7, 10 and 12
                        // pass.
                        case "dock-limit" -> Arrays.asList(5, 7, 10, 12).contains(value);
                        default -> false;
                    };
            if (!valid) throw new IOException("外观参数无效");
            commitSetting(value, k);
        }
    }

    /**
     * Validates a general setting without holding the lock, then commits it under writeLock. A
     * greeting text may have at most 8 UTF-16 chars. A key sound theme must equal the material key
     * of one of the entries from KeyCodeNames.values(3), the same lookup getKeySoundTheme
     * reverses.
     */
    public void setSetting(Object value, String setting) throws IOException {
        boolean valid = Arrays.asList("key-sounds", "show-time", "show-date", "show-seconds",
                "show-lunar-date", "show-movie-info", "show-app-title", "show-home-apps",
                "hide-home-apps-on-second-screen", "show-all-apps-names", "show-dock-background",
                "greeting-enabled", "greeting-avatar-enabled").contains(setting)
                && value instanceof Boolean
                || "home-wallpaper-brightness".equals(setting) && value instanceof Integer i
                    && i >= 20 && i <= 100
                || "greeting-text".equals(setting) && value instanceof String text
                    && text.length() <= 8
                || "home-layout".equals(setting)
                    && Arrays.asList("classic", "gallery").contains(value)
                || "key-sound-theme".equals(setting) && Arrays.stream(
                        KeyCodeNames.values(3))
                        .anyMatch(t -> StatusCodes.getMaterialKey(t).equals(value));
        if (!valid) throw new IOException("设置内容无效");
        synchronized (writeLock) { commitSetting(value, setting); }
        // Stops any sound that is playing when the theme changes or key sounds are switched off,
        // so the old sound does not keep going.
        if ("key-sound-theme".equals(setting)
                || "key-sounds".equals(setting) && Boolean.FALSE.equals(value)) {
            SoundEffects.stopSound();
        }
    }

    /**
     * Writes one value with commit, which returns whether the write reached disk. On failure it
     * puts back the previous value, or removes a key that did not exist before, and throws
     * IOException. Callers validate the value and hold writeLock.
     */
    public void commitSetting(Object value, String setting) throws IOException {
        SharedPreferences s = (SharedPreferences) primary;
        // The old value is read before editing, because the rollback needs what was stored before
        // this write.
        Object old = s.getAll().get(setting);
        SharedPreferences.Editor edit = s.edit();
        putValue(edit, setting, value);
        if (edit.commit()) {
            DiagnosticLog2.logInfo("desktop.configuration.result",
                    "result=SAVED field=" + setting + " visualVerified=false");
            return;
        }
        SharedPreferences.Editor rollback = s.edit();
        if (old == null) rollback.remove(setting);
        else putValue(rollback, setting, old);
        rollback.commit();
        DiagnosticLog2.logInfo("desktop.configuration.result",
                "result=FAILED reason=commit_failed");
        throw new IOException("保存失败，已保留当前外观");
    }

    /**
     * The boolean setters below use apply, which writes in the background and reports no failure,
     * unlike commitSetting.
     */
    public boolean isKeySounds() { return ((SharedPreferences) primary).getBoolean("key-sounds", false); }
    public void setKeySounds(boolean value) {
        synchronized (writeLock) { ((SharedPreferences) primary).edit().putBoolean("key-sounds", value).apply(); }
        if (!value) SoundEffects.stopSound();
    }

    /**
     * Maps the saved key back to the first entry of KeyCodeNames.values(3) whose material key
     * matches it. The saved key defaults to "wood", and the result falls back to 1 when no entry
     * matches.
     */
    public int getKeySoundTheme() {
        String saved = ((SharedPreferences) primary).getString("key-sound-theme", "wood");
        return Arrays.stream(KeyCodeNames.values(3))
                .filter(t -> StatusCodes.getMaterialKey(t).equals(saved))
                .findFirst().orElse(1);
    }

    public boolean isShowTime() { return ((SharedPreferences) primary).getBoolean("show-time", true); }
    public void setShowTime(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("show-time", value).apply();
            DiagnosticLog2.logInfo("desktop.setting", "show-time=" + value);
        }
    }

    /**
     * Defaults to true only if the constructor has not yet copied show-time into show-date.
     */
    public boolean isShowDate() { return ((SharedPreferences) primary).getBoolean("show-date", true); }
    public void setShowDate(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("show-date", value).apply();
            DiagnosticLog2.logInfo("desktop.setting", "show-date=" + value);
        }
    }

    public boolean isShowLunarDate() { return ((SharedPreferences) primary).getBoolean("show-lunar-date", false); }

    public boolean isShowSeconds() { return ((SharedPreferences) primary).getBoolean("show-seconds", false); }

    public boolean isShowAllAppsNames() { return ((SharedPreferences) primary).getBoolean("show-all-apps-names", true); }

    public void setShowAllAppsNames(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("show-all-apps-names", value).apply();
            DiagnosticLog2.logInfo("desktop.setting", "show-all-apps-names=" + value);
        }
    }

    public void setShowDockBackground(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("show-dock-background", value).apply();
            DiagnosticLog2.logInfo("desktop.setting", "show-dock-background=" + value);
        }
    }

    public boolean isShowHomeApps() { return ((SharedPreferences) primary).getBoolean("show-home-apps", true); }

    public void setShowHomeApps(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("show-home-apps", value).apply();
            DiagnosticLog2.logInfo("desktop.setting", "show-home-apps=" + value);
        }
    }

    public boolean isGreetingEnabled() { return ((SharedPreferences) primary).getBoolean("greeting-enabled", true); }

    public void setGreetingEnabled(boolean value) {
        synchronized (writeLock) {
            ((SharedPreferences) primary).edit().putBoolean("greeting-enabled", value).apply();
            DiagnosticLog2.logInfo("desktop.greeting.visibility", String.valueOf(value));
        }
    }

    /**
     * fallback is returned only while no greeting text has ever been saved.
     */
    public String getGreetingText(String fallback) { return ((SharedPreferences) primary).getString("greeting-text", fallback); }
    public String getGreetingAvatarFile() { return ((SharedPreferences) primary).getString("greeting-avatar-file", ""); }

    /**
     * Saves with the avatar allowed and no check for a concurrent text change.
     */
    public void saveGreeting(String text, String avatarFile, boolean enabled) throws IOException {
        saveGreetingSettings(enabled, text, true, avatarFile, null);
    }

    /**
     * Saves all four greeting keys in one commit. If expectedText is not null, the stored text
     * must still equal it, so an edit made elsewhere is not silently overwritten. A failed commit
     * restores every key to its earlier value or removes it.
     */
    public void saveGreetingSettings(boolean enabled, String text, boolean avatarEnabled, String avatarFile,
            String expectedText) throws IOException {
        synchronized (writeLock) {
            // getGreetingText("") makes a text that was never saved compare as the empty string.
            if (expectedText != null && !getGreetingText("").equals(expectedText))
                throw new IOException("问候语已在其他位置修改，请返回后重新编辑");
            if (!avatarFile.isEmpty() && !AvatarStore.isValidFileName(avatarFile))
                throw new IOException("无效的头像 / Invalid avatar");
            SharedPreferences s = (SharedPreferences) primary;
            Map<String, ?> all = s.getAll();
            SharedPreferences.Editor edit = s.edit().putBoolean("greeting-enabled", enabled)
                    .putString("greeting-text", text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim());
            // The avatar counts as enabled only when a file is given; the file name is stored
            // either way.
            boolean avatar = avatarEnabled && !avatarFile.isEmpty();
            if (!edit.putBoolean("greeting-avatar-enabled", avatar).putString("greeting-avatar-file", avatarFile)
                    .commit()) {
                // 四项一起回滚到保存前的值，避免只写入一半。
                SharedPreferences.Editor rollback = s.edit();
                for (String name : new String[]{"greeting-enabled", "greeting-text", "greeting-avatar-enabled",
                        "greeting-avatar-file"}) {
                    Object old = all.get(name);
                    // The rollback keeps each old value's type; keys that were absent before are
                    // removed again.
                    if (old instanceof Boolean) rollback.putBoolean(name, (Boolean) old);
                    else if (old instanceof String) rollback.putString(name, (String) old);
                    else rollback.remove(name);
                }
                rollback.commit();
                throw new IOException("保存失败，请检查电视存储空间后重试 / Unable to save settings");
            }
            DiagnosticLog2.logInfo("desktop.greeting.saved", "enabled=" + enabled + " avatar=" + avatar);
        }
    }

    /**
     * Hours below 11 give the morning greeting, 11 to 17 the afternoon one, and all later hours
     * the evening one. Example: 10 gives 早上好, 11 gives 下午好 and 18 gives 晚上好.
     */
    public static String greetingForHour(int hour, boolean chinese) {
        return hour < 11 ? chinese ? "早上好" : "Good morning"
                : hour < 18 ? chinese ? "下午好" : "Good afternoon"
                : chinese ? "晚上好" : "Good evening";
    }

    public static String[] stringArrayOrDefault(JSONArray array, String[] fallback)
            throws JSONException {
        // A null array yields a copy of the fallback, so a caller that changes the result cannot
        // change the caller's default.
        if (array == null) return fallback.clone();
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        return values;
    }

    public String getAppTitlePosition() {
        SharedPreferences s = (SharedPreferences) primary;
        // Until app-title-position is saved, the older show-app-title boolean decides: true means
        // "below" and false means "hidden".
        return s.getString("app-title-position",
                s.getBoolean("show-app-title", true) ? "below" : "hidden");
    }

    public boolean isDockMagnify() { return ((SharedPreferences) primary).getBoolean("dock-magnify", true); }

    public String getDockStateKey() {
        // Joins the three values that change the dock's contents into one string, such as
        // "false:7:true". Any change to one of them gives a different key.
        return ((SharedPreferences) primary).getBoolean("show-watch-tv", false) + ":" + getDockInt("dock-limit")
                + ":" + isHideHomeAppsOnSecondScreen();
    }

    /**
     * The fallbacks are 100 for dock-scale, 5 for dock-limit, 120 for dock-magnification and 16
     * for any other key. A saved value is returned as stored.
     */
    public int getDockInt(String key) {
        SharedPreferences s = (SharedPreferences) primary;
        int fallback = "dock-scale".equals(key) ? 100
                : "dock-limit".equals(key) ? 5
                : "dock-magnification".equals(key) ? 120 : 16;
        if ("dock-limit".equals(key) && !s.contains(key)) {
            // 未保存过上限时按已收藏数量给出新默认值，但不把新默认写入旧应用。
            try {
                int count = new JSONArray(((SharedPreferences) secondary).getString("packages", "[]")).length();
                // Rounds the number of saved dock packages up to the next allowed limit. Example:
                // 6 packages give 7, 8 give 10 and 11 give 12. A malformed list keeps the fallback
                // of 5.
                fallback = count <= 5 ? 5 : count <= 7 ? 7 : count <= 10 ? 10 : 12;
            } catch (JSONException ignored) { }
        }
        return s.getInt(key, fallback);
    }

    public String getQuickControlVisibility() {
        // Any stored value other than "focus" reads as "always", so a bad value cannot reach the
        // layout.
        return "focus".equals(((SharedPreferences) primary).getString("quick-control-visibility", "always"))
                ? "focus" : "always";
    }

    public String getHomeLayout() {
        return "gallery".equals(((SharedPreferences) primary).getString("home-layout", "classic"))
                ? "gallery" : "classic";
    }

    public String getIconSize() {
        String v = ((SharedPreferences) primary).getString("icon-size", "medium");
        // Unknown stored sizes read as "medium"; the shape, blur mode and layout getters normalize
        // in the same way.
        return "small".equals(v) || "large".equals(v) ? v : "medium";
    }

    public String getIconShape() {
        String v = ((SharedPreferences) primary).getString("icon-shape", "rectangle");
        return "square".equals(v) || "circle".equals(v) ? v : "rectangle";
    }

    public String getHomeBlurMode() {
        return "progressive".equals(((SharedPreferences) primary).getString("home-blur-mode", "uniform"))
                ? "progressive" : "uniform";
    }

    public int getHomeWallpaperBlur() {
        return Math.max(0, Math.min(100, ((SharedPreferences) primary).getInt("home-wallpaper-blur", 0)));
    }

    public int getHomeWallpaperFade() {
        // Clamps the value to 0 to 1200 and then rounds down to a multiple of 100. Example: 650
        // gives 600, 1500 gives 1200 and -50 gives 0.
        return Math.max(0, Math.min(1200, ((SharedPreferences) primary).getInt("home-wallpaper-fade", 600))) / 100 * 100;
    }

    public int getHomeWallpaperBrightness() {
        // Brightness never drops below 20, the same minimum that setSetting and setWallpaperEffect
        // enforce.
        return Math.max(20, Math.min(100, ((SharedPreferences) primary).getInt("home-wallpaper-brightness", 100)));
    }

    public void setHomeBlurMode(String value) throws IOException {
        if (!"uniform".equals(value) && !"progressive".equals(value))
            throw new IOException("模糊方式无效");
        synchronized (writeLock) { commitSetting(value, "home-blur-mode"); }
    }

    /**
     * Saves one wallpaper effect for the home or second screen under a key such as
     * home-wallpaper-blur. Values out of range or unknown effects throw IllegalArgumentException.
     * A changed stored value or a failed save throws IOException. If expected is not null, it must
     * equal the current value, with the getter's default counting when the key is absent.
     */
    public void setWallpaperEffect(boolean secondScreen, String effect,
            int value, Integer expected) throws IOException {
        synchronized (writeLock) {
            if (!("blur".equals(effect) || "brightness".equals(effect) ||
                    "fade".equals(effect))) throw new IllegalArgumentException("Unknown wallpaper effect");
            int minimum = "brightness".equals(effect) ? 20 : 0;
            int maximum = "fade".equals(effect) ? 1200 : 100;
            if (value < minimum || value > maximum ||
                    "fade".equals(effect) && value % 100 != 0) {
                throw new IllegalArgumentException("Wallpaper effect outside range");
            }
            SharedPreferences s = (SharedPreferences) primary;
            String field = (secondScreen ? "second" : "home") + "-wallpaper-" + effect;
            boolean existed = s.contains(field);
            // These defaults match the ones the getters use, so expected is compared with the
            // value the screen actually showed.
            int defaultValue = "brightness".equals(effect) ? 100 : "fade".equals(effect) ? 600 : 0;
            int previous = s.getInt(field, defaultValue);
            if (expected != null && expected != previous) throw new IOException("背景参数已变化，请返回后重新调整");
            if (s.edit().putInt(field, value).commit()) return;
            SharedPreferences.Editor rollback = s.edit();
            // existed decides whether the rollback writes the old value back or removes the key
            // again.
            if (existed) rollback.putInt(field, previous); else rollback.remove(field);
            rollback.commit();
            throw new IOException("保存失败，请检查电视存储空间后重试 / Unable to save settings");
        }
    }

    public boolean isHideHomeAppsOnSecondScreen() {
        return ((SharedPreferences) primary).getBoolean("hide-home-apps-on-second-screen", false);
    }

    public int getSecondWallpaperBrightness() {
        return Math.max(20, Math.min(100, ((SharedPreferences) primary).getInt("second-wallpaper-brightness", 100)));
    }

    public int getSecondWallpaperBlur() {
        return Math.max(0, Math.min(100, ((SharedPreferences) primary).getInt("second-wallpaper-blur", 0)));
    }

    public int getSecondWallpaperFade() {
        return Math.max(0, Math.min(1200, ((SharedPreferences) primary).getInt("second-wallpaper-fade", 600)))
                / 100 * 100;
    }

    public boolean isAppAllowed(String pkg) {
        return ((JSONObject) primary).optJSONObject("apps").optBoolean(pkg, false);
    }

    /**
     * An app with its own entry in appSettings keeps its own timer in appElapsed; every other app
     * shares the global elapsed. setElapsed follows the same rule.
     */
    public long getElapsed(String pkg) {
        JSONObject j = (JSONObject) primary;
        JSONObject values = j.optJSONObject("appElapsed");
        JSONObject apps = j.optJSONObject("appSettings");
        if (apps == null || !apps.has(pkg)) return j.optLong("elapsed");
        return values == null ? 0 : values.optLong(pkg);
    }

    public void setElapsed(String pkg, long value) throws JSONException {
        JSONObject j = (JSONObject) primary;
        JSONObject apps = j.optJSONObject("appSettings");
        if (apps == null || !apps.has(pkg)) { j.put("elapsed", value); return; }
        JSONObject values = j.optJSONObject("appElapsed");
        // The appElapsed object is created on the first write for a package that has its own
        // settings.
        if (values == null) { values = new JSONObject(); j.put("appElapsed", values); }
        values.put(pkg, value);
    }

    /**
     * Remaining milliseconds are the interval in minutes times 60000 minus the elapsed time, never
     * below 0. Example: a 15-minute interval with 840000 ms elapsed leaves 60000.
     */
    public long remainingTime(String pkg) throws IOException {
        return Math.max(0L,
                getAppSettings(pkg).intervalMinutes * 60_000L - getElapsed(pkg));
    }

    public boolean isSessionForPackage(String pkg) {
        JSONObject s = getSession();
        // A session with an empty package was not started for a particular app, so it matches
        // every package.
        return s != null && (s.optString("package").isEmpty()
                || s.optString("package").equals(pkg));
    }

    /**
     * Adds watched time for an app and, when asked, starts a question once the interval is used
     * up. Negative time is rejected. Time is ignored for apps that are not allowed and while a
     * question is pending, so the timer does not run while the child answers.
     */
    public void recordWatch(String pkg, long millis, String day, boolean checkStartTime)
            throws IOException, JSONException {
        if (millis < 0) throw new IOException("观看计时无效");
        recordDay(day);
        if (!isAppAllowed(pkg) || getSession() != null) return;
        setElapsed(pkg, getElapsed(pkg) + millis);
        // A timer-triggered session has an empty request id, unlike the ones requestQuestion
        // starts.
        if (checkStartTime && remainingTime(pkg) == 0) startSession(pkg, "");
    }

    /**
     * A part file belongs to the current incident only if its first line is "incident=<id>
     * phase=before" or "phase=after", with the phase taken from the file name's prefix. Any read
     * error, including a missing file, counts as no match.
     */
    public boolean matchesIncidentPart(String name) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File((File) primary, name)), Charsets.UTF_8))) {
            String line = reader.readLine();
            return line != null && line.equals("incident="
                    + ((JSONObject) secondary).optString("id") + " phase="
                    + (name.startsWith("before") ? "before" : "after"));
        } catch (IOException e) { return false; }
    }

    /**
     * Appends the last marked incident to a report: a header holding the metadata JSON, then each
     * part file copied byte for byte. A part from another incident gets only a status line. A part
     * larger than 512 KiB throws. Without an id, nothing is written.
     */
    public void writeIncidentReport(FileOutputStream output) throws IOException {
        JSONObject incident = (JSONObject) secondary;
        if (!incident.has("id")) return;
        output.write(("\n[用户标记的故障窗口]\n" + incident
                + "\n范围：仅最近一次标记，之前最多512KiB，之后30秒最多512KiB；进程中断不续录。标记时刻不是自动识别的故障起点。\n").getBytes(Charsets.UTF_8));
        for (String name : new String[]{"before.txt", "after.txt"}) {
            if (!matchesIncidentPart(name)) {
                output.write((name + " status=identity_unavailable\n")
                        .getBytes(Charsets.UTF_8));
                continue;
            }
            File part = new File((File) primary, name);
            if (!part.isFile()) continue;
            if (part.length() > 512 * 1024) throw new IOException("Incident part exceeds limit");
            output.write(("\n[" + name + "]\n").getBytes(Charsets.UTF_8));
            try (InputStream input = new FileInputStream(part)) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
            }
        }
    }

    /**
     * Writes the whole metadata object through AtomicFile2. failWrite is called on any IOException
     * or RuntimeException before it is rethrown.
     */
    public void saveIncident() throws IOException {
        AtomicFile2 f = new AtomicFile2(new File((File) primary, "incident.json"));
        FileOutputStream out = f.startWrite();
        try { out.write(((JSONObject) secondary).toString().getBytes(Charsets.UTF_8)); f.finishWrite(out); }
        catch (IOException | RuntimeException e) { f.failWrite(out); throw e; }
    }

    public void checkRecordingDeadline(long now) throws IOException, JSONException {
        JSONObject incident = (JSONObject) secondary;
        // A missing deadlineElapsed reads as 0, so a recording without one stops on the first
        // check with a non-negative now.
        if (incident.optBoolean("recording") && now >= incident.optLong("deadlineElapsed")) {
            incident.put("recording", false).put("endReason", "time_limit");
            saveIncident();
        }
    }

    public AnswerSet getSettings() throws IOException {
        try { return new AnswerSet(((JSONObject) primary).getJSONObject("settings")); } catch (JSONException e) { throw new IOException("答题设置无法读取", e); }
    }

    /**
     * Starts from the catalog's questions for the grade and subjects. When 自定义出题 is among the
     * subjects, it adds the selected custom questions in their stored order. The global settings
     * and each app's settings use this same pool.
     */
    public ArrayList buildQuestionPool(AnswerSet s) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        CatalogStore bank = (CatalogStore) secondary;
        String grade = (String) s.grade;
        String[] subjects = (String[]) s.subjects;
        ArrayList q = bank.filterQuestions(grade, subjects);
        if (Arrays.asList(subjects).contains("自定义出题")) {
            HashSet<String> selected = new HashSet<>(Arrays.asList(stringArrayOrDefault(
                    j.getJSONArray("selectedCustomIds"), new String[0])));
            JSONArray custom = j.getJSONArray("customQuestions");
            for (int i = 0; i < custom.length(); i++) {
                JSONObject item = custom.getJSONObject(i);
                if (selected.contains(item.getString("id")))
                    q.add(new QuestionParser(item));
            }
        }
        return q;
    }

    /**
     * Requires a non-empty pool for the global settings and for every app that has its own
     * settings, so that startSession always has a question to ask.
     */
    public void ensureQuestionsAvailable() throws IOException, JSONException {
        if (buildQuestionPool(getSettings()).isEmpty()) throw new IOException("请至少保留一道可用题目，或先选择其他科目");
        JSONObject apps = ((JSONObject) primary).optJSONObject("appSettings");
        if (apps != null) for (Iterator<String> i = apps.keys(); i.hasNext();)
            if (buildQuestionPool(getAppSettings(i.next())).isEmpty())
                throw new IOException("仍有应用使用这些题目，请先修改该应用的答题设置");
    }

    /**
     * An empty id creates a question with a random custom- id and revision 1. Otherwise the stored
     * question must exist and have the same revision, which is then raised by one. Example:
     * editing revision 3 stores revision 4, and a second editor still sending 3 is refused. The
     * list is rebuilt, so an invalid question never reaches the record.
     */
    public void saveCustomQuestion(JSONObject input) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        String id = input.optString("id");
        boolean create = id.isEmpty();
        if (create) id = "custom-" + UUID.randomUUID();
        else if (!id.startsWith("custom-")) throw new IOException("题目标识无效");
        long current = create ? 0 : findCustomQuestion(id).getLong("revision");
        if (!create && input.getLong("revision") != current)
            throw new IOException("题目已被修改，请刷新后重试");
        JSONObject item = new JSONObject().put("id", id)
                .put("subject", "自定义出题").put("prompt", input.getString("prompt").trim())
                .put("choices", input.getJSONArray("choices")).put("answer", input.getInt("answer"))
                .put("revision", current + 1);
        // 构造一次用于校验题目内容。
        new QuestionParser(item);
        JSONArray previous = j.getJSONArray("customQuestions"), replacement = new JSONArray();
        if (create && previous.length() >= 100) throw new IOException("最多保存 100 道自定义题目");
        for (int i = 0; i < previous.length(); i++)
            replacement.put(!previous.getJSONObject(i).getString("id").equals(id)
                    ? previous.getJSONObject(i) : item);
        if (create) replacement.put(item);
        j.put("customQuestions", replacement);
    }

    public void deleteCustomQuestion(String id, long revision) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        if (findCustomQuestion(id).getLong("revision") != revision)
            throw new IOException("题目已被修改，请刷新后重试");
        // Neither list is changed in place; new arrays are built. custom and selected therefore
        // still hold the state before the delete, for the rollback below.
        JSONArray custom = j.getJSONArray("customQuestions"), selected = j.getJSONArray("selectedCustomIds");
        JSONArray nextCustom = new JSONArray(), nextSelected = new JSONArray();
        for (int i = 0; i < custom.length(); i++) if (!custom.getJSONObject(i).getString("id").equals(id))
            nextCustom.put(custom.getJSONObject(i));
        for (int i = 0; i < selected.length(); i++) if (!selected.getString(i).equals(id))
            nextSelected.put(selected.getString(i));
        j.put("customQuestions", nextCustom).put("selectedCustomIds", nextSelected);
        try {
            ensureQuestionsAvailable();
        } catch (IOException e) {
            // Puts back both original lists when deleting would leave some settings with no
            // question.
            j.put("customQuestions", custom).put("selectedCustomIds", selected);
            throw e;
        }
    }

    /**
     * Replaces the selection after checking that every id exists and appears once. If any settings
     * would be left with no question, the previous selection is restored and the error is
     * rethrown.
     */
    public void setSelectedCustomIds(JSONArray requested) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        HashSet<String> unique = new HashSet<>();
        for (int i = 0; i < requested.length(); i++) {
            String id = requested.getString(i);
            findCustomQuestion(id);
            if (!unique.add(id)) throw new IOException("选题重复");
        }
        JSONArray previous = j.getJSONArray("selectedCustomIds");
        j.put("selectedCustomIds", requested);
        try {
            ensureQuestionsAvailable();
        } catch (IOException e) {
            j.put("selectedCustomIds", previous);
            throw e;
        }
    }

    public JSONObject findCustomQuestion(String id) throws IOException, JSONException {
        JSONArray questions = ((JSONObject) primary).getJSONArray("customQuestions");
        for (int i = 0; i < questions.length(); i++)
            if (questions.getJSONObject(i).getString("id").equals(id)) return questions.getJSONObject(i);
        throw new IOException("题目已不存在，请刷新列表");
    }
    /**
     * Only settings that yield at least one question are stored.
     */
    public void saveSettings(AnswerSet s) throws IOException, JSONException {
        if (buildQuestionPool(s).isEmpty())
            throw new IOException("请先选择至少一道可用题目");
        JSONObject j = (JSONObject) primary;
        j.put("settings", s.toJson());
    }

    public AnswerSet getAppSettings(String pkg) throws IOException {
        JSONObject j = (JSONObject) primary, apps = j.optJSONObject("appSettings");
        try {
            // Packages without their own settings use the global settings.
            return apps == null || !apps.has(pkg) ? getSettings() : new AnswerSet(apps.getJSONObject(pkg));
        } catch (JSONException e) { throw new IOException("应用答题设置无法读取", e); }
    }

    public void saveAppSettings(String pkg, AnswerSet s) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        // An empty package name means the global settings.
        if (pkg.isEmpty()) { saveSettings(s); return; }
        if (buildQuestionPool(s).isEmpty())
            throw new IOException("请先选择至少一道可用题目");
        // Read before the package gets its own settings, because getElapsed changes source once it
        // has them. The global time the app had used carries over. Example: a global elapsed of
        // 300000 becomes appElapsed[pkg] = 300000.
        long elapsed = getElapsed(pkg);
        JSONObject apps = j.optJSONObject("appSettings");
        if (apps == null) { apps = new JSONObject(); j.put("appSettings", apps); }
        apps.put(pkg, s.toJson());
        setElapsed(pkg, elapsed);
    }

    public void setAppAllowed(String pkg, boolean allowed) throws IOException, JSONException {
        // Only enabling needs questions; an app can always be disabled.
        if (allowed && buildQuestionPool(getAppSettings(pkg)).isEmpty())
            throw new IOException("请先选择至少一道可用题目");
        ((JSONObject) primary).getJSONObject("apps").put(pkg, allowed);
    }

    /**
     * Prefers a non-empty takeover.original, then the original home in the baseline, then "". JSON
     * errors are rethrown unchecked.
     */
    public String getOriginalHome() {
        try {
            JSONObject record = getRecord(), takeover = record.optJSONObject("takeover");
            if (takeover != null && !takeover.optString("original").isEmpty())
                return takeover.getString("original");
            JSONObject baseline = record.optJSONObject("baseline");
            return baseline == null ? "" : baseline.optString("originalHome");
        } catch (JSONException e) { throw sneakyThrow(e); }
    }

    /** The original home in the baseline record, or "" when no baseline was written. */
    public String getBaselineHome() {
        JSONObject baseline = getRecord().optJSONObject("baseline");
        return baseline == null ? "" : baseline.optString("originalHome");
    }

    /**
     * The first call writes the whole baseline. Later calls only fill in originalHome while it is
     * still empty and the new value is not; previousHome and time are never changed.
     */
    public void recordBaseline(String previous, String original) {
        try {
            synchronized (sessionLock) {
                JSONObject record = getRecord();
                if (!record.has("baseline")) {
                    putRecordField(new JSONObject().put("previousHome", previous).put("originalHome", original)
                            .put("time", System.currentTimeMillis()), "baseline");
                } else if (record.getJSONObject("baseline").optString("originalHome").isEmpty() && !original.isEmpty()) {
                    putRecordField(record.getJSONObject("baseline").put("originalHome", original), "baseline");
                }
            }
        } catch (JSONException e) { throw sneakyThrow(e); }
    }

    public JSONObject getRecord() {
        synchronized (sessionLock) {
            // Only this instance's record, under the key in secondary, is returned. An empty
            // object returned for a missing record is not stored.
            JSONObject record = readState().optJSONObject((String) secondary);
            return record == null ? new JSONObject() : record;
        }
    }

    public JSONObject readState() {
        try {
            AtomicFile2 file = (AtomicFile2) primary;
            // A missing state file reads as an empty object. Read or parse errors are rethrown
            // unchecked through sneakyThrow.
            if (!((File) file.baseFile).exists()) return new JSONObject();
            try (InputStream input = file.openRead(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int n;
                while ((n = input.read(buffer)) != -1) bytes.write(buffer, 0, n);
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } catch (IOException | JSONException e) { throw sneakyThrow(e); }
    }

    /**
     * Appends log lines to after.txt while a recording is running. index and snapshot are parallel
     * lists, and a line is kept only if its time lies within [markedElapsed, deadlineElapsed]. The
     * 512 KiB cap counts from the saved postBytes, and lines over it add to postOmitted. Example:
     * 524000 bytes plus a 400-byte line gives 524400, which is over 524288, so the line is
     * skipped.
     */
    public void appendPostLog(ArrayList index, ArrayList snapshot)
            throws IOException, JSONException {
        JSONObject incident = (JSONObject) secondary;
        if (!incident.optBoolean("recording")) return;
        if (!matchesIncidentPart("after.txt"))
            throw new IOException("Incident part identity mismatch");
        int bytes = incident.optInt("postBytes"), omitted = incident.optInt("postOmitted");
        try (OutputStream output = new BufferedOutputStream(
                new FileOutputStream(new File((File) primary, "after.txt"), true))) {
            for (int i = 0; i < index.size(); i++) {
                long stamp = ((LogEntry) index.get(i)).elapsedMs;
                if (stamp < incident.optLong("markedElapsed") ||
                        stamp > incident.optLong("deadlineElapsed")) continue;
                byte[] line = (byte[]) snapshot.get(i);
                if (bytes + line.length > 512 * 1024) { omitted++; continue; }
                output.write(line); bytes += line.length;
            }
        }
        incident.put("postBytes", bytes).put("postOmitted", omitted); saveIncident();
    }

    public void recordDay(String day) throws IOException, JSONException {
        checkDate(day);
        JSONObject j = (JSONObject) primary;
        // Fixed-width yyyy-MM-dd strings sort the same way as the dates they name, so the stored
        // day only ever moves forward.
        if (day.compareTo(j.optString("day")) > 0) j.put("day", day);
    }

    /**
     * Starts a question on demand, at most once per requestId: an id already logged in rounds is
     * ignored. A pending session for the same package is left as it is, and one for another
     * package throws.
     */
    public void requestQuestion(String pkg, String requestId) throws IOException, JSONException {
        if (pkg.isEmpty() || requestId.isEmpty()) throw new IOException("立即答题目标无效");
        JSONArray rows = ((JSONObject) primary).getJSONArray("rounds");
        for (int i = 0; i < rows.length(); i++) if (requestId.equals(rows.getJSONObject(i).optString("requestId")))
            return;
        if (getSession() == null) startSession(pkg, requestId);
        else if (!isSessionForPackage(pkg)) throw new IOException("已有另一应用的待答题目");
    }

    /**
     * Picks the question by the record's sequence number. The subject is number % subjects that
     * have questions, and within it the question is (number / subjects) % pool size. Example: with
     * two subjects and sequence 5, subject 1 is chosen and then question 2 % pool size. The
     * incremented sequence becomes the session id.
     */
    public void startSession(String pkg, String requestId) throws IOException, JSONException {
        AnswerSet s = getAppSettings(pkg);
        ArrayList<QuestionParser> all = buildQuestionPool(s);
        JSONObject j = (JSONObject) primary;
        long number = j.getLong("sequence");
        if (all.isEmpty()) throw new IOException("当前出题范围没有可用题目");
        // 按序号轮换科目，再在科目内轮换题目。
        ArrayList<String> subjects = new ArrayList<>();
        for (String subject : (String[]) s.subjects) {
            boolean found = false;
            for (QuestionParser parsed : all) if (subject.equals(parsed.subject)) { found = true; break; }
            if (found) subjects.add(subject);
        }
        String chosenSubject = subjects.get((int) (number % subjects.size()));
        ArrayList<QuestionParser> subjectPool = new ArrayList<>();
        for (QuestionParser parsed : all) if (chosenSubject.equals(parsed.subject)) subjectPool.add(parsed);
        QuestionParser q = subjectPool.get((int) ((number / subjects.size()) % subjectPool.size()));
        number++;
        j.put("sequence", number).put("session", new JSONObject().put("id", number)
                .put("status", "question").put("package", pkg).put("requestId", requestId)
                .put("question", new JSONObject(q.raw.toString())).put("passed", false).put("visible", false)
                .put("bankVersion", (String) ((CatalogStore) secondary).host).put("settings", s.toJson())
                .put("queue", new JSONArray().put(new JSONObject()
                        .put("id", q.id).put("review", false))).put("seen", new JSONArray().put(q.id))
                .put("failed", new JSONArray()).put("correct", 0).put("errors", 0).put("spent", 0));
    }

    public JSONObject getSession() { return ((JSONObject) primary).optJSONObject("session"); }

    public QuestionParser getSessionQuestion() throws IOException {
        try {
            JSONObject session = getSession();
            if (session == null) return null;
            return new QuestionParser(session.getJSONObject("question"));
        } catch (JSONException e) { throw new IOException("本轮题目无法读取", e); }
    }

    /**
     * Ends the pending question if id matches and it was passed or skipped. It logs a round,
     * keeping the last 60, removes the session, and sets to 0 the timer that getElapsed uses for
     * the session's package.
     */
    public void completeQuestion(long id, String day, boolean skipped) throws IOException, JSONException {
        JSONObject j = (JSONObject) primary;
        recordDay(day);
        JSONObject s = getSession();
        if (s == null || s.getLong("id") != id
                || (!skipped && !s.optBoolean("passed")))
            throw new IOException("答对后才能继续观看");
        appendRecord(60, "rounds", new JSONObject().put("id", id)
                .put("requestId", s.optString("requestId"))
                .put("day", j.optString("day")).put("count", s.getJSONArray("seen").length())
                .put("errors", s.getInt("errors")).put("skipped", skipped)
                .put("passed", !skipped));
        String pkg = s.optString("package");
        j.remove("session");
        setElapsed(pkg, 0);
    }

    public void appendRecord(int limit, String field, JSONObject value) throws JSONException {
        JSONObject j = (JSONObject) primary;
        JSONArray old = j.getJSONArray(field), next = new JSONArray();
        // Keeps the last limit-1 entries and then appends one. Example: 60 old rounds with limit
        // 60 copies entries 1 to 59 and adds the new one, giving 60.
        for (int i = Math.max(0, old.length() - limit + 1); i < old.length(); i++) next.put(old.get(i));
        next.put(value); j.put(field, next);
    }

    public void putRecordField(Object value, String field) {
        try {
            synchronized (sessionLock) {
                // Reads the whole file again under the lock, so records stored under other keys
                // are written back unchanged.
                JSONObject root = readState(); JSONObject j = root.optJSONObject((String) secondary);
                if (j == null) j = new JSONObject();
                j.put(field, value); root.put((String) secondary, j);
                AtomicFile2 f = (AtomicFile2) primary;
                FileOutputStream o = f.startWrite();
                // failWrite runs before any error is rethrown, and the error then leaves unchecked
                // through sneakyThrow.
                try { o.write(root.toString().getBytes(Charsets.UTF_8)); f.finishWrite(o); }catch(Exception e){f.failWrite(o);throw e;}
            }
        } catch (IOException | JSONException e) { throw sneakyThrow(e); }
    }

    public static void putValue(SharedPreferences.Editor edit, String name, Object value) {
        if (value instanceof String s) edit.putString(name, s);
        else if (value instanceof Boolean b) edit.putBoolean(name, b);
        else edit.putInt(name, (Integer) value);
    }

    public static void checkDate(String day) throws IOException {
        try {
            // matches tests the whole string, and the parser is not lenient, so impossible dates
            // such as month 13 fail as well.
            if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) throw new ParseException("date", 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setLenient(false); format.parse(day);
        } catch (ParseException e) { throw new IOException("学习日期无效", e); }
    }

    // 让未声明的受检异常原样抛出。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception leaves unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
