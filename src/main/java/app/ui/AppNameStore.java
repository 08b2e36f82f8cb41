/*
 * Checks user-entered app names and backup maps of names, and reads saved names from the "dock"
 * shared preferences, where "app-names" holds one JSON object mapping package names to display
 * names. validateAppName trims the input, limits its length in code points, and rejects control
 * characters and broken surrogate pairs. validateBackup applies the same check to every entry of a
 * backup. The getters parse the stored JSON again on each call.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppNameStore {
    public final SharedPreferences prefs;

    public AppNameStore(Context context) {
        this.prefs = context.getSharedPreferences("dock", 0);
    }

    public AppNameStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Accepts only a String and returns it trimmed, with 1 to 20 code points. For example, "
     * Movies\n" trims to "Movies", but the control-character scan below runs over the raw text, so
     * the trailing newline still causes a rejection.
     */
    public static String validateAppName(Object value) throws ValidationException {
        if (!(value instanceof String)) {
            throw new ValidationException("请输入 1–20 个字符的应用名称", 0);
        }
        String raw = (String) value;
        // Trim whitespace, space separators and byte order marks from both ends
        int end = raw.length();
        int start;
        for (start = 0; start < end; start++) {
            char c = raw.charAt(start);
            if (c != '\ufeff' && !Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                break;
            }
        }
        for (; end > start; end--) {
            char c = raw.charAt(end - 1);
            if (c != '\ufeff' && !Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                break;
            }
        }
        String name = raw.substring(start, end);
        // Code points are counted rather than chars, so 20 emoji written as surrogate pairs (40
        // chars) still pass.
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 20) {
            throw new ValidationException("请输入 1–20 个字符的应用名称", 0);
        }
        // The untrimmed input is checked, not only the trimmed name
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isISOControl(c)
                    || c == 0x2028 || c == 0x2029) {
                throw new ValidationException("应用名称不能包含换行或控制字符", 0);
            }
            // A high surrogate must be followed by a low one. The index is advanced past that low
            // surrogate so it is not seen again as a lone one, and any other low surrogate is
            // rejected.
            if (Character.isHighSurrogate(c)) {
                if (++i >= raw.length()
                        || !Character.isLowSurrogate(raw.charAt(i))) {
                    throw new ValidationException("应用名称包含无效字符", 0);
                }
            } else if (Character.isLowSurrogate(c)) {
                throw new ValidationException("应用名称包含无效字符", 0);
            }
        }
        return name;
    }

    /**
     * True only when the package id passes CoverStore's check, the app is installed and not
     * hidden, and ComponentChecker does not exclude it.
     */
    public static boolean isDockable(Context context, AppEntry2 app) {
        return CoverStore.isValidAppId(app.packageName)
                && app.installed && !app.hidden
                && !ComponentChecker.isExcluded(context, app.packageName);
    }

    /**
     * The settings must be a JSON object whose keys are valid app ids and whose values already
     * equal their validated form, so " Movies" is rejected rather than trimmed. Malformed JSON
     * surfaces as IOException.
     */
    public static void validateBackup(String settings) throws IOException {
        try {
            JSONObject data = new JSONObject(settings);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = data.get(key);
                if (!CoverStore.isValidAppId(key)
                        || !validateAppName(value).equals(value)) {
                    throw new IOException("备份应用名称无效");
                }
            }
        } catch (JSONException e) {
            throw new IOException("应用名称设置无效", e);
        }
    }

    /**
     * A missing package yields "". Stored text that is not valid JSON throws IllegalStateException
     * rather than being treated as empty.
     */
    public String getAppName(String packageName) {
        try {
            return new JSONObject(prefs.getString("app-names", "{}"))
                    .optString(packageName, "");
        } catch (JSONException e) {
            throw new IllegalStateException("应用名称设置无法读取", e);
        }
    }

    /**
     * An empty stored name counts as unset and gives the fallback.
     */
    public String getAppNameOr(String packageName, String fallback) {
        String name = getAppName(packageName);
        return name.isEmpty() ? fallback : name;
    }
}
