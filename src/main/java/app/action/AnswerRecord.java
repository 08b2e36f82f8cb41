package app.action;

import android.view.View;

import app.dialog.DispatchTask;
import app.io.AnswerSet;
import app.io.CancelCheck;
import app.ui.CatalogStore;
import app.ui.DesktopBackupManager;
import app.ui.DialogKeyListener;
import app.ui.DismissHandler3;
import app.ui.FallbackAction;
import app.ui.FocusDispatcher;
import app.ui.HostActivity;
import app.ui.QuizQuestionEditor;
import app.ui.QuizSettingsStore;
import app.ui.QuizSettingsTask;
import app.ui.SheetDialog;
import app.ui.TaggedRef;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * The child-mode page's "quiz settings" sheet for one app: the minutes of watching between two
 * questions, the grade and the subjects. Choices change only the draft; "save" writes the draft
 * into the learning record, provided the stored settings still equal the snapshot taken when the
 * sheet opened. It also owns the custom-question editor the sheet leads to.
 */
public final class AnswerRecord {
    public static final String[] INTERVALS = {"10 分钟", "15 分钟", "20 分钟"};

    public final HostActivity host;
    /** Runs when the sheet closes (the panel refreshes). */
    public final FallbackAction callback;
    /** Runs the save on the panel's worker. */
    public final CancelCheck cancelCheck;
    public final QuizQuestionEditor editor;
    public String packageName = "";
    public DesktopBackupManager backupManager;
    public AnswerSet draft;
    /** The stored settings as JSON text when the sheet opened; a save checks them against it. */
    public String settingsJson = "";
    /** Tag of the focused choice, kept across rebuilds and restores. */
    public String focus = "";
    /** A question round was pending when the sheet opened. */
    public boolean pending;
    public SheetDialog dialog;
    public String errorMessage = "";
    /** Tag of the choice clicked last, focused again after the rebuild it causes. */
    public String lastValue = "";
    /**
     * The media-source role MediaEventForwarder reads under this name: the handler
     * wrapper its events are posted on (B.E_2), the analytics collector (G.i_2) and the
     * MetricsReporter they go to. Unused by the quiz role.
     */
    public Object dispatcher;
    public Object reporter;
    public Object target;

    public AnswerRecord(HostActivity host, FallbackAction callback, CancelCheck cancelCheck) {
        this.host = host;
        this.callback = callback;
        this.cancelCheck = cancelCheck;
        this.editor = new QuizQuestionEditor(host, cancelCheck, new app.ui.TaskDispatcher(this, callback, 2));
    }

    /** Opens the sheet on the draft. */
    public final void show() {
        dialog = new SheetDialog(host, "答题设置", null);
        dialog.addCloseButton("关闭", new QuizSettingsTask(this, 2));
        dialog.applyWrapLayout(448.0F, 440.0F);
        dialog.dialog.setOnDismissListener(new DismissHandler3(6, this));
        dialog.dialog.setOnKeyListener(new DialogKeyListener(4, this));
        refreshAnswers();
        dialog.show(findView(focus));
    }

    /** Sets the draft to new values and rebuilds the sheet. */
    public final void update(int intervalMinutes, String grade, String[] subjects) {
        try {
            draft = new AnswerSet(intervalMinutes, grade, subjects);
            errorMessage = "";
        } catch (IllegalArgumentException invalid) {
            errorMessage = invalid.getMessage();
        }
        refreshAnswers();
    }

    /** Rebuilds the sheet's body from the draft; focus returns to the last choice. */
    public final void refreshAnswers() {
        if (dialog == null || draft == null) return;
        dialog.contentLayout.removeAllViews();
        dialog.buttonBar.removeAllViews();
        if (pending) dialog.addMessage("有待完成的题目，新的设置从下一轮开始");
        addSection("观看间隔", INTERVALS, 0,
                new boolean[]{draft.intervalMinutes == 10, draft.intervalMinutes == 15, draft.intervalMinutes == 20});
        String[] grades = CatalogStore.GRADE_LEVELS;
        boolean[] gradeSelected = new boolean[grades.length];
        for (int i = 0; i < grades.length; i++) gradeSelected[i] = grades[i].equals(draft.grade);
        addSection("年级", grades, 2, gradeSelected);
        String[] subjects = CatalogStore.SUBJECTS;
        boolean[] subjectSelected = new boolean[subjects.length];
        for (int i = 0; i < subjects.length; i++) subjectSelected[i] = Arrays.asList(draft.subjects).contains(subjects[i]);
        addSection("科目（可多选）", subjects, 1, subjectSelected);
        if (!errorMessage.isEmpty()) dialog.addMessage(errorMessage);
        dialog.addButtonToBar("自定义题目", new QuizSettingsTask(this, 0));
        dialog.addButtonToBar("保存", new QuizSettingsTask(this, 3));
        View target = findView(lastValue.isEmpty() ? focus : lastValue);
        if (target != null) target.requestFocus();
    }

    private void addSection(String title, String[] choices, int slot, boolean[] selected) {
        dialog.addMessage(title);
        for (int i = 0; i < choices.length; i++) {
            String tag = "quiz-" + slot + "-" + i;
            View button = dialog.addContentButton((selected[i] ? "● " : "○ ") + choices[i],
                    new DispatchTask(this, tag, new TaggedRef(this, slot), choices[i], 3));
            button.setTag(tag);
            button.setOnFocusChangeListener(new FocusDispatcher(this, tag, 4));
        }
    }

    /** The sheet's view with this tag, or null. */
    public final View findView(String tag) {
        if (dialog == null || tag == null || tag.isEmpty()) return null;
        return dialog.root.findViewWithTag(tag);
    }

    /** Shows the sheet again after its draft was restored from saved state. */
    public final void applyDraft() {
        show();
    }

    /** A save failed: the sheet stays open and shows the message. */
    public final void reportFailure() {
        host.runOnUiThread(this::refreshAnswers);
    }

    /** Shows the sheet again when the page comes back. */
    public final void resume() {
        if (dialog != null) dialog.dialog.show();
    }

    /** Reads the stored settings again, keeping the sheet open on them. */
    public final void reload() {
        if (dialog == null || packageName.isEmpty()) return;
        try {
            backupManager = DesktopBackupManager.getInstance(host);
            QuizSettingsStore store = backupManager.loadLearningRecord();
            draft = store.getAppSettings(packageName);
            settingsJson = draft.toJson().toString();
            pending = store.getSession() != null;
            errorMessage = "";
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage() == null ? "答题设置无法读取" : e.getMessage();
        }
        refreshAnswers();
    }
}
