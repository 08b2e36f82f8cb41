package app.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One quiz question read from its JSON form (a question of the bundled bank or a parent's custom
 * question): id, subject, grade and knowledge point, the prompt, four answer choices, the index of
 * the right one and an optional explanation. Building one checks the question; a question that
 * does not hold together throws, so a broken bank or a bad custom question is never shown.
 * {@link #choiceValues} are the values an answer submits for the choices in display order.
 */
public final class QuestionParser {
    public final JSONObject raw;
    public final String id;
    public final String subject;
    public final String grade;
    public final String topic;
    public final String prompt;
    public final String[] choiceTexts;
    public final int[] choiceValues;
    public final int answer;
    public final String explanation;

    public QuestionParser(JSONObject raw) throws IOException, JSONException {
        this.raw = raw;
        id = raw.getString("id");
        subject = raw.getString("subject");
        grade = raw.optString("grade");
        topic = raw.optString("topic");
        prompt = raw.getString("prompt").trim();
        explanation = raw.optString("explanation");
        JSONArray choices = raw.getJSONArray("choices");
        answer = raw.getInt("answer");
        if (id.isEmpty() || id.length() > 80) throw new IOException("题目标识无效");
        if (!Arrays.asList(CatalogStore.SUBJECTS).contains(subject)) throw new IOException("题目科目无效");
        if (!grade.isEmpty() && !Arrays.asList(CatalogStore.GRADE_LEVELS).contains(grade)) {
            throw new IOException("题目年级无效");
        }
        CatalogStore.validateTextLength(120, prompt, "题目");
        if (choices.length() != 4) throw new IOException("每道题需要 4 个选项");
        choiceTexts = new String[4];
        choiceValues = new int[4];
        HashSet<String> distinct = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            String text = choices.getString(i).trim();
            CatalogStore.validateTextLength(40, text, "选项");
            if (!distinct.add(text)) throw new IOException("选项不能重复");
            choiceTexts[i] = text;
            choiceValues[i] = i;
        }
        if (answer < 0 || answer > 3) throw new IOException("正确答案无效");
    }
}
