/*
 * Runs a sheet dialog for picking and editing custom quiz questions, in one of two modes set by
 * editing. The first is a checklist of stored questions read from the learning record; the second
 * is a four-option editor for one question. loadSelection opens it from stored data and restore
 * opens it from a Bundle; both call show, which creates the dialog and calls refresh. refresh
 * throws away every view and rebuilds the mode from the plain fields. Text typed into the editor
 * fields must therefore be copied back by savePromptInputs before a rebuild, or it is lost.
 */
package app.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.io.CancelCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuizQuestionEditor {
    /**
     * Index of the correct option, 0 to 3 in the editor. The radio whose index equals it starts
     * checked.
     */
    public int answer;
    public EditText[] optionFields;
    public final CancelCheck callbacks;
    /**
     * Option texts, four empty entries by default. buildEditor reads indices 0 to 3.
     */
    public String[] choices;
    public DesktopBackupManager quizStore;
    public EditText promptField;
    public final HostActivity activity;
    /**
     * JSON text of the selected ids as loaded, or [] when restored from a Bundle without one.
     */
    public String baseline;
    /**
     * Ids of ticked questions. The linked set drops duplicates and keeps ids in the order they
     * were added.
     */
    public final LinkedHashSet selectedIds;
    public String errorMessage;
    public boolean editing;
    /**
     * Id of the question being edited, empty for a new question. In that case revision is 0.
     */
    public String editingId;
    public String prompt;
    /**
     * Id of the question whose delete confirmation the list shows under its row.
     */
    public String selectedId;
    public long revision;

    public QuizQuestionEditor(final HostActivity activity, final CancelCheck callbacks, final TaskDispatcher onFailure) {
        this.selectedIds = new LinkedHashSet();
        this.baseline = "";
        this.editingId = "";
        this.prompt = "";
        this.choices = new String[]{"", "", "", ""};
        this.errorMessage = "";
        this.selectedId = "";
        this.activity = activity;
        this.callbacks = callbacks;
        this.onFailure = onFailure;
    }

    /**
     * Does nothing outside edit mode or before buildEditor has created the fields. Otherwise it
     * overwrites prompt and all four choices with the current field text.
     */
    public final void savePromptInputs() {
        if (editing && promptField != null) {
            prompt = promptField.getText().toString();
            for (int index = 0; index < 4; index++) {
                choices[index] = optionFields[index].getText().toString();
            }
        }
    }

    /**
     * customQuestions is read from the store on every rebuild, while the ticks come from
     * selectedIds, so they survive rebuilds. Each row's checkbox listener and its edit and delete
     * actions are bound to that question or its id. IOException or JSONException are passed up to
     * refresh.
     */
    public final void buildCustomList() throws IOException, JSONException {
        dialog.addContentButton("\u65b0\u589e\u9898\u76ee", new QuizActionTask(this, 5));
        final JSONArray questions = ((JSONObject) quizStore.loadLearningRecord().primary).getJSONArray("customQuestions");
        if (questions.length() == 0) {
            dialog.addMessage("\u5c1a\u672a\u6dfb\u52a0\u81ea\u5b9a\u4e49\u9898\u76ee");
        }
        int i = 0;
        while (i < questions.length()) {
            final JSONObject question = questions.getJSONObject(i);
            final String id = question.getString("id");
            final CheckBox checkbox = new CheckBox(activity);
            checkbox.setText(question.getString("prompt"));
            checkbox.setTextColor(-1);
            // Unit 0 gives the size in pixels, which is why uiScale is applied here by hand.
            checkbox.setTextSize(0, 15.36F * activity.uiScale);
            checkbox.setChecked(selectedIds.contains(id));
            checkbox.setPadding(dp(6), dp(8), dp(6), dp(8));
            checkbox.setOnCheckedChangeListener(new CheckedSetListener(this, id));
            dialog.contentLayout.addView(checkbox, new LinearLayout.LayoutParams(-1, -2));
            final ViewGroup row = activity.createRow();
            final AlphaFadeView edit = activity.createButton("\u7f16\u8f91", new DeferredActionRunnable(this, question, 2));
            final AlphaFadeView delete = activity.createButton("\u5220\u9664", new TaskDispatcher(this, id, 0));
            row.addView(edit, new LinearLayout.LayoutParams(0, dp(42), 1.0F));
            row.addView(delete, new LinearLayout.LayoutParams(0, dp(42), 1.0F));
            dialog.contentLayout.addView(row);
            // Pending deletion of this question: ask for confirmation below it.
            if (id.equals(selectedId)) {
                // The confirm action receives the whole question object, while the keep action
                // receives no question.
                dialog.addMessage("\u5220\u9664\u8fd9\u9053\u9898\u76ee\uff1f");
                dialog.addContentButton("\u5220\u9664\u9898\u76ee", new DeferredActionRunnable(this, question, 0));
                dialog.addContentButton("\u4fdd\u7559\u9898\u76ee", new QuizActionTask(this, 1));
            }
            ++i;
        }
    }

    /**
     * Creates new prompt and option fields, filled from prompt and choices, that replace any
     * earlier ones. The prompt allows 2 to 4 lines and 160 characters; each option allows 64.
     */
    public final void buildEditor() {
        dialog.addMessage("\u9898\u76ee");
        promptField = activity.createInputField(prompt, "\u586b\u5199\u9898\u76ee");
        promptField.setSingleLine(false);
        promptField.setMinLines(2);
        promptField.setMaxLines(4);
        promptField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        dialog.contentLayout.addView(promptField, new LinearLayout.LayoutParams(-1, -2));
        dialog.addMessage("\u5355\u9009\u9879  \u9009\u4e2d\u4e00\u9879\u4f5c\u4e3a\u6b63\u786e\u7b54\u6848");
        optionFields = new EditText[4];
        // The radios sit in separate rows rather than one RadioGroup, so each click listener gets
        // the shared array along with its own index.
        final RadioButton[] radios = new RadioButton[4];
        for (int index = 0; index < 4; index++) {
            final ViewGroup row = activity.createRow();
            final RadioButton radio = new RadioButton(activity);
            // Options are labelled by position, A for index 0 through D for index 3.
            radio.setText(new StringBuilder().append("ABCD".charAt(index)));
            radio.setTextColor(-1);
            radio.setChecked(answer == index);
            radio.setOnClickListener(new SelectionClickListener2(this, index, radios, 0));
            radios[index] = radio;
            row.addView(radio, new LinearLayout.LayoutParams(dp(80), dp(48)));
            final EditText field = activity.createInputField(choices[index], new StringBuilder().append("\u9009\u9879 ").append("ABCD".charAt(index)).toString());
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            field.setContentDescription(new StringBuilder().append("\u9009\u9879 ").append("ABCD".charAt(index)).toString());
            optionFields[index] = field;
            row.addView(field, new LinearLayout.LayoutParams(0, dp(48), 1.0F));
            final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
            parameters.topMargin = dp(9);
            dialog.contentLayout.addView(row, parameters);
        }
    }

    /**
     * Passing null starts a blank new question. Otherwise id, revision, prompt, choices and answer
     * are read from the JSON. Either way edit mode is entered and the dialog rebuilt.
     */
    public final void load(final JSONObject question) {
        try {
            editingId = question == null ? "" : question.getString("id");
            revision = question == null ? 0L : question.getLong("revision");
            prompt = question == null ? "" : question.getString("prompt");
            choices = question == null ? new String[]{"", "", "", ""} : QuizSettingsStore.stringArrayOrDefault(question.getJSONArray("choices"), new String[0]);
            answer = question == null ? 0 : question.getInt("answer");
            editing = true;
            errorMessage = "";
            refresh();
        } catch (final JSONException ignored) {
            errorMessage = "\u9898\u76ee\u65e0\u6cd5\u8bfb\u53d6";
            refresh();
        }
    }

    /**
     * Scales by 0.75 before calling toPixels, so dp(48) asks for 36.0.
     */
    public final int dp(final int value) {
        return activity.toPixels(value * 0.75F);
    }

    /**
     * Does nothing until show has created the dialog.
     */
    public final void refresh() {
        if (dialog == null) {
            return;
        }
        // Both containers are cleared so that rebuilding never duplicates rows or buttons.
        dialog.contentLayout.removeAllViews();
        dialog.buttonBar.removeAllViews();
        dialog.titleView.setText(editing ? "\u7f16\u8f91\u9898\u76ee" : "\u81ea\u5b9a\u4e49\u9898\u76ee");
        try {
            if (editing) {
                buildEditor();
            } else {
                buildCustomList();
            }
        } catch (final IOException | JSONException e) {
            // The exception's message replaces errorMessage. It is shown below whatever content
            // was built before the failure.
            errorMessage = e.getMessage();
        }
        // Only a successful load clears errorMessage, so it stays on screen across rebuilds until
        // then.
        if (!errorMessage.isEmpty()) {
            dialog.addMessage(errorMessage);
        }
        // Both bar buttons use QuizActionTask, with codes 2 and 3, and their labels follow the
        // mode.
        dialog.addButtonToBar(editing ? "\u8fd4\u56de" : "\u53d6\u6d88", new QuizActionTask(this, 2));
        dialog.addButtonToBar(editing ? "\u4fdd\u5b58\u9898\u76ee" : "\u4f7f\u7528\u6240\u9009\u9898\u76ee", new QuizActionTask(this, 3));
    }

    /**
     * Returns false and changes nothing when the Bundle has no quiz-questions entry. Otherwise
     * every field is taken from it, the store is fetched again, and the dialog opens in the saved
     * mode.
     */
    public final boolean restore(final Bundle state) throws IOException {
        final Bundle saved = state.getBundle("quiz-questions");
        if (saved == null) {
            return false;
        }
        quizStore = DesktopBackupManager.getInstance(activity);
        baseline = saved.getString("baseline", "[]");
        selectedIds.clear();
        selectedIds.addAll(saved.getStringArrayList("selected"));
        editingId = saved.getString("editing", "");
        revision = saved.getLong("revision");
        prompt = saved.getString("prompt", "");
        choices = saved.getStringArray("choices");
        answer = saved.getInt("answer");
        editing = saved.getBoolean("editor");
        show();
        return true;
    }

    /**
     * Builds a new SheetDialog on each call and installs close, dismiss and key handlers before
     * refresh fills it and it is shown.
     */
    public final void show() {
        final HostActivity host = activity;
        final String title = editing ? "\u7f16\u8f91\u9898\u76ee" : "\u81ea\u5b9a\u4e49\u9898\u76ee";
        dialog = new SheetDialog(host, title, null);
        dialog.addCloseButton("\u5173\u95ed", new QuizActionTask(this, 0));
        dialog.applyWrapLayout(448.0F, 440.0F);
        dialog.dialog.setOnDismissListener(new DismissHandler3(5, this));
        dialog.dialog.setOnKeyListener(new DialogKeyListener(3, this));
        refresh();
        dialog.show(null);
    }

    public final TaskDispatcher onFailure;
    public SheetDialog dialog;

    /**
     * Reads selectedCustomIds, keeps its JSON text as baseline and its ids in selectedIds, then
     * opens list mode.
     */
    public final void loadSelection() {
        final LinkedHashSet selected = selectedIds;
        final HostActivity host = activity;
        try {
            quizStore = DesktopBackupManager.getInstance(host);
            final JSONArray ids = ((JSONObject) quizStore.loadLearningRecord().primary).getJSONArray("selectedCustomIds");
            baseline = ids.toString();
            selected.clear();
            selected.addAll(Arrays.asList(QuizSettingsStore.stringArrayOrDefault(ids, new String[0])));
            editing = false;
            show();
        } catch (final IOException | JSONException exception) {
            // On failure a warning with the message is shown, onFailure runs and no dialog opens.
            final String message = exception.getMessage();
            Toaster.showWarning(host, message);
            onFailure.run();
        }
    }
}
