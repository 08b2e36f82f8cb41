package app.io;

import app.ui.CatalogStore;
import app.ui.QuizSettingsStore;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timed-quiz settings of the learning record, for all apps or for one app: how many minutes of
 * watching come between two questions (10, 15 or 20), the school grade the questions are drawn
 * for, and the subjects they come from. {@link #toJson} writes the stored form, which the
 * learning record and the settings page check field by field.
 */
public final class AnswerSet {
    public final int intervalMinutes;
    public final String grade;
    public final String[] subjects;

    public AnswerSet(int intervalMinutes, String grade, String[] subjects) {
        if (!isValid(intervalMinutes, grade, subjects)) throw new IllegalArgumentException("答题设置无效");
        this.intervalMinutes = intervalMinutes;
        this.grade = grade;
        this.subjects = subjects.clone();
    }

    /** Reads the stored form; a missing subject list counts as math only. */
    public AnswerSet(JSONObject json) throws JSONException {
        intervalMinutes = json.getInt("interval");
        grade = json.getString("grade");
        subjects = QuizSettingsStore.stringArrayOrDefault(json.optJSONArray("subjects"), new String[]{"数学"});
        if (!isValid(intervalMinutes, grade, subjects)) throw new JSONException("答题设置无效");
    }

    /** 10, 15 or 20 minutes, a known grade, and 1 to 7 distinct known subjects. */
    public static boolean isValid(int interval, String grade, String[] subjects) {
        return (interval == 10 || interval == 15 || interval == 20)
                && Arrays.asList(CatalogStore.GRADE_LEVELS).contains(grade)
                && subjects.length >= 1 && subjects.length <= 7
                && new HashSet<>(Arrays.asList(subjects)).size() == subjects.length
                && Arrays.asList(CatalogStore.SUBJECTS).containsAll(Arrays.asList(subjects));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("interval", intervalMinutes)
                .put("grade", grade)
                .put("topic", "全部知识点")
                .put("subjects", new JSONArray(Arrays.asList(subjects)))
                .put("theme", "auto").put("base", 1)
                .put("addOnWrong", false).put("review", false);
    }
}
