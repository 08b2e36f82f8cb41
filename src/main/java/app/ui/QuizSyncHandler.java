/*
 * Serves two roles, and the five Object fields are cast differently in each, so the constructor
 * arguments must match the role used. onValue recolours two texts and two vector icons, plus a
 * slider for kind 0 or a loading indicator for any other kind. readFrom applies one quiz-setting
 * change to a QuizSettingsStore: key names the type and value is the payload. It first requires
 * child-mode verification, then checks the payload's shape and saves it. Malformed input becomes
 * IllegalArgumentException, and other IO failures become ValidationException.
 */
package app.ui;

import app.io.AnswerSet;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuizSyncHandler implements Callback, JsonReadable {
    public final int kind;
    public final Object target;
    public final Object companion;
    public final Object key;
    public final Object value;
    public final Object extra;

    public QuizSyncHandler(Object target, Object companion, Object key, Object value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.companion = companion;
        this.key = key;
        this.value = value;
        this.extra = extra;
    }

    @Override public void onValue(int color) {
        switch (kind) {
        case 0: {
            android.widget.TextView primary = (android.widget.TextView) target;
            android.widget.TextView secondary = (android.widget.TextView) companion;
            android.widget.ImageView leftIcon = (android.widget.ImageView) key;
            android.widget.ImageView rightIcon = (android.widget.ImageView) value;
            SettingSeekBar slider = (SettingSeekBar) extra;
            primary.setTextColor(color);
            secondary.setTextColor(color);
            ((VectorIcon) leftIcon.getDrawable()).setColor(color);
            ((VectorIcon) rightIcon.getDrawable()).setColor(color);
            slider.color = color;
            // invalidate makes the slider redraw with the new colour.
            slider.invalidate();
            break;
        }
        default: {
            android.widget.TextView primary = (android.widget.TextView) target;
            android.widget.TextView secondary = (android.widget.TextView) companion;
            android.widget.ImageView leftIcon = (android.widget.ImageView) key;
            android.widget.ImageView rightIcon = (android.widget.ImageView) value;
            LoadingIndicatorView loading = (LoadingIndicatorView) extra;
            primary.setTextColor(color);
            secondary.setTextColor(color);
            ((VectorIcon) leftIcon.getDrawable()).setColor(color);
            ((VectorIcon) rightIcon.getDrawable()).setColor(color);
            loading.color = color;
            loading.invalidate();
            break;
        }
        }
    }

    @Override public void readFrom(QuizSettingsStore store) throws IOException {
        DesktopBackupManager owner = (DesktopBackupManager) target;
        Condition2 condition = (Condition2) companion;
        String type = (String) key;
        ChildModeStore childSettings = (ChildModeStore) extra;
        ((ChildModeAuthenticator) owner.store).requireVerified(condition);
        // The current settings are read first, so single-field updates such as quizInterval and
        // quizGrade keep the other fields as they were.
        AnswerSet settings = store.getSettings();
        String[] apps = settings.subjects;
        try {
            switch (type) {
            case "quizAppSettings": if (!(value instanceof JSONObject)) throw new IllegalArgumentException();
                JSONObject body = (JSONObject) value;
                String pkg = body.getString("package");
                // The body must hold exactly two keys. {"package": p, "settings": {...}} passes,
                // and an extra key is rejected. A missing key makes getString or getJSONObject
                // throw JSONException, which is reported below as IllegalArgumentException.
                if (body.length() != 2 || !childSettings.isRestrictableApp(pkg)) throw new IllegalArgumentException();
                store.saveAppSettings(pkg, new AnswerSet(body.getJSONObject("settings"))); break;
            case "quizApp": if (!(value instanceof JSONObject)) throw new IllegalArgumentException();
                JSONObject binding = (JSONObject) value;
                // The type checks with opt run before getString and getBoolean, so a value of the
                // wrong type is rejected without a JSONException.
                if (binding.length() != 2 || !(binding.opt("package") instanceof String) ||
                        !(binding.opt("enabled") instanceof Boolean) ||
                        !childSettings.isRestrictableApp(binding.getString("package"))) throw new IllegalArgumentException();
                store.setAppAllowed(binding.getString("package"), binding.getBoolean("enabled")); break;
            case "quizSettings": if (!(value instanceof JSONObject)) throw new IllegalArgumentException();
                store.saveSettings(new AnswerSet((JSONObject) value)); break;
            case "quizInterval": int seconds = SettingsApi.validateIntRange(10, 20, value);
                // After the 10 to 20 range check, only 10, 15 and 20 are accepted, so 12 fails
                // even though it is in range.
                if (seconds != 10 && seconds != 15 && seconds != 20) throw new IllegalArgumentException();
                store.saveSettings(new AnswerSet(seconds, settings.grade, apps)); break;
            case "quizGrade": if (!(value instanceof String)) throw new IllegalArgumentException();
                store.saveSettings(new AnswerSet(settings.intervalMinutes, (String) value, apps)); break;
            case "question": if (!(value instanceof JSONObject)) throw new IllegalArgumentException();
                store.saveCustomQuestion((JSONObject) value); break;
            case "deleteQuestion": if (!(value instanceof JSONObject)) throw new IllegalArgumentException();
                JSONObject delete = (JSONObject) value;
                // A missing id or revision throws JSONException, which becomes
                // IllegalArgumentException below.
                store.deleteCustomQuestion(delete.getString("id"), delete.getLong("revision")); break;
            case "selectedCustomIds": if (!(value instanceof JSONArray)) throw new IllegalArgumentException();
                store.setSelectedCustomIds((JSONArray) value); break;
            default: throw new IllegalArgumentException();
            }
        } catch (ConnectionClosedException | ValidationException passThrough) {
            // These are caught before the general IOException branch, so they leave as they are
            // instead of being rewrapped as a new ValidationException.
            throw passThrough;
        } catch (IOException failure) {
            // 其余 IO 失败统一转换为同步失败
            throw new ValidationException(failure.getMessage(), 0);
        } catch (JSONException invalid) {
            // JSON errors are reported as bad input, with the JSONException kept as the cause.
            throw new IllegalArgumentException(invalid);
        }
    }
}
