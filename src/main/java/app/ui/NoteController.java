/*
 * Runs a modal sheet for a list of short notes, switching between a loading placeholder, a list
 * screen with a toggle and an edit button per note, and an editor screen with a 60-character
 * field. The screen state lives in fields (editing, existing, confirming, memoId, draft, original,
 * focusTarget, scrollY), which saveState writes to a Bundle and restoreState reads back before
 * rebuilding the dialog. Background work goes to one single-thread executor as numbered NoteAction
 * and DispatchTask objects, while view building happens in the calling methods. Every screen
 * rebuild goes through resetViews, which empties the views list that saveMemo disables during a
 * save. createDialog must run first, because the screen methods dereference dialog, statusView and
 * closeButton.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.DeferredTask;
import app.dialog.DispatchTask;
import app.graphics.DrawableTint;
import compat.IconLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NoteController {
    public final HostActivity host;
    public final Runnable onClose;
    public final Runnable onDone;
    public final NoteStore store;
    /**
     * With only one thread, queued tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the interactive controls of the current screen, added by createButton and showEditor.
     * It is cleared on every rebuild so that saveMemo disables only the views now on screen.
     */
    public final ArrayList<View> views = new ArrayList<>();
    /**
     * The same instance is registered in the constructor and removed in destroy, so it has to stay
     * one shared object.
     */
    public final NoteAction changeListener = new NoteAction(this, 7);

    public SheetDialog dialog;
    public TextView statusView;
    public EditText editText;
    public TextView counterView;
    public AlphaFadeView closeButton;
    public AlphaFadeView saveButton;
    /**
     * Starts as an immutable empty list, and countUnfinished ignores it until loaded is true.
     */
    public List<Request> memos = Collections.emptyList();
    public boolean loaded;
    /**
     * editing marks the editor screen, existing marks editing a stored note rather than a new one,
     * and confirming switches the editor buttons to their delete-confirmation labels.
     */
    public boolean editing;
    public boolean existing;
    public boolean confirming;
    /**
     * Set by saveMemo to block a second save and to make requestClose a no-op while the save runs.
     */
    public boolean saving;
    public boolean closed;
    public String memoId;
    /**
     * draft is compared with original in requestClose to detect unsaved edits. Both start empty,
     * so a fresh editor counts as unchanged.
     */
    public String draft = "";
    public String original = "";
    /**
     * Tag of the control to focus when the list is shown again. openEditor resets it to the add
     * button when it starts a new note.
     */
    public String focusTarget = "memo-add";
    /**
     * List scroll offset taken before the editor opens, which saveState stores instead of the
     * editor's own scroll while editing.
     */
    public int scrollY;
    public long lastChange = -1L;

    public NoteController(HostActivity host, Runnable onClose, Runnable onDone) {
        this.host = host;
        this.onClose = onClose;
        this.onDone = onDone;

        // Notes are kept under a "memos" directory inside the app's private files directory.
        store = new NoteStore(new File(host.getFilesDir(), "memos"));
        PairingManager.getInstance(host).addObserver(changeListener);
    }

    /**
     * Acts only when "memos-open" is true, which saveState writes only while a dialog exists. The
     * string defaults keep draft, original and focusTarget non-null even if their keys are
     * missing. memoId may still be null.
     */
    public final void restoreState(Bundle state) {
        if (state == null || !state.getBoolean("memos-open")) {
            return;
        }
        editing = state.getBoolean("memos-editing");
        existing = state.getBoolean("memos-existing");
        confirming = state.getBoolean("memos-confirm");
        memoId = state.getString("memos-id");
        draft = state.getString("memos-draft", "");
        original = state.getString("memos-original", "");
        focusTarget = state.getString("memos-focus", "memo-add");
        scrollY = state.getInt("memos-scroll");
        // createDialog starts from the loading screen, and the restored fields stay in place for
        // whatever runs after loading.
        createDialog();
    }

    public final void saveState(Bundle state) {
        if (dialog == null) {
            return;
        }
        // Copies the field's current text into draft first, so text typed since the last sync is
        // saved too.
        syncDraft();
        state.putBoolean("memos-open", true);
        state.putBoolean("memos-editing", editing);
        state.putBoolean("memos-existing", existing);
        state.putBoolean("memos-confirm", confirming);
        state.putString("memos-id", memoId);
        state.putString("memos-draft", draft);
        state.putString("memos-original", original);
        state.putString("memos-focus", focusTarget);
        // While editing, keep the list's scroll position from before the editor opened.
        state.putInt("memos-scroll", editing ? scrollY : dialog.scrollView.getScrollY());
    }

    /**
     * Returns -1 before the first load so callers can tell "not loaded" from "zero open". For
     * example, three loaded notes with one done give 2.
     */
    public final int countUnfinished() {
        if (!loaded) {
            return -1;
        }
        int count = 0;
        for (Request memo : memos) {
            if (!memo.done) {
                count++;
            }
        }
        return count;
    }

    public final void destroy() {
        // closed is set before anything else, so code that checks it sees the controller as
        // finished even while the dismiss listener is running.
        closed = true;
        PairingManager.getInstance(host).removeObserver(changeListener);
        if (dialog != null) {
            // Dismissing triggers the dismiss listener installed in createDialog.
            dialog.dialog.dismiss();
        }
        // shutdown lets tasks already queued finish but refuses any new ones.
        executor.shutdown();
    }

    /**
     * Only queues work when no dialog exists. Repeated calls before the dialog appears can queue
     * several tasks, but createDialog's own guard stops a second sheet.
     */
    public final void openDialog() {
        if (dialog != null) {
            return;
        }
        executor.execute(new NoteAction(this, 8));
    }

    /**
     * Builds the sheet once, with a close button, a hidden status line and key and dismiss
     * listeners, then shows it and moves straight to the loading screen.
     */
    public final void createDialog() {
        if (dialog != null) {
            return;
        }
        dialog = new SheetDialog(host, host.selectByMode("备忘录", "My notes"), null);
        closeButton = dialog.addCloseButton(host.selectByMode("关闭", "Close"), new NoteAction(this, 0));
        dialog.applyWrapLayout(320.0f, 360.0f);
        // The action bar starts hidden, and only the editor screen fills it and shows it, through
        // resetViews(true).
        dialog.buttonBar.setVisibility(View.GONE);
        statusView = host.createDimmedText("", 12);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.52f * host.uiScale);
        statusView.setPadding(host.toPixels(13.44f), host.toPixels(9.6f),
            host.toPixels(13.44f), host.toPixels(9.6f));
        statusView.setMinimumHeight(host.toPixels(40.608f));
        statusView.setBackgroundDrawable(host.createGradientBackground(6.72f,
            0x1AFFFFFF, 0x1AFFFFFF, 0x4DFFFFFF));
        statusView.setVisibility(View.GONE);
        statusView.setMaxLines(2);
        // A polite live region makes accessibility services read out status changes without
        // cutting off current speech.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = host.toPixels(11.52f);
        statusParams.bottomMargin = host.toPixels(11.52f);
        // Inserting at the button bar's index places the status line directly above the action
        // buttons.
        dialog.root.addView(statusView, dialog.root.indexOfChild(dialog.buttonBar), statusParams);
        // The keyboard stays closed when the sheet opens, and the window resizes when it does
        // appear so the editor stays visible.
        dialog.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.dialog.setOnKeyListener(new DialogKeyListener(13, this));
        dialog.dialog.setOnDismissListener(new DismissHandler3(13, this));
        dialog.show(closeButton);
        showLoading();
    }

    /**
     * Clears both content and buttons before queuing the load, so controls from the previous
     * screen cannot be used while it runs.
     */
    public final void showLoading() {
        dialog.contentLayout.removeAllViews();
        dialog.buttonBar.removeAllViews();
        dialog.setActionsVisible(false);
        views.clear();
        dialog.contentLayout.addView(host.createDimmedText(
            host.selectByMode("正在读取记事…", "Loading notes…"), 13));
        setViewEnabled(closeButton, true);
        executor.execute(new NoteAction(this, 9));
    }

    /**
     * Clears the editing and confirming flags, then rebuilds the list screen with the action bar
     * hidden. The focus tag passed in picks which control gets focus afterwards.
     */
    public final void showList(String focus) {
        editing = false;
        confirming = false;
        resetViews(false);
        dialog.titleView.setText(host.selectByMode("备忘录", "My notes"));

        LinearLayout toolbar = host.createRow();
        TextView summary = host.createDimmedText(
            host.selectByMode("大字记事，完成后直接勾选。", "Large notes. Check them when done."), 11);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.848f * host.uiScale);
        toolbar.addView(summary, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        AlphaFadeView addButton = createButton(host.selectByMode("添加记事", "Add note"),
            "memo-add", new NoteAction(this, 2), true);
        toolbar.addView(addButton, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, host.toPixels(34.56f)));
        dialog.contentLayout.addView(toolbar, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, host.toPixels(34.56f)));
        host.addSpacer(dialog.contentLayout, 9.0f);

        // The placeholder is added only for an empty list. The loop below adds nothing in that
        // case.
        if (memos.isEmpty()) {
            TextView empty = host.createCenteredText(host.selectByMode(
                "暂无记事，添加一条需要记住的事。", "No notes yet. Add something to remember."), 12);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.52f * host.uiScale);
            empty.setTextColor(0x73FFFFFF);
            empty.setPadding(host.toPixels(19.2f), host.toPixels(19.2f),
                host.toPixels(19.2f), host.toPixels(19.2f));
            empty.setMinimumHeight(host.toPixels(59.82f));
            RoundRectDrawable background = new RoundRectDrawable(host.uiScale);
            background.setColor(0);
            background.setCornerRadius(host.toPixels(9.6f));
            background.setStroke(host.toPixels(0.75f), 0x20FFFFFF,
                host.toPixels(3.0f), host.toPixels(3.0f));
            empty.setBackgroundDrawable(background);
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            emptyParams.topMargin = host.toPixels(11.52f);
            emptyParams.bottomMargin = host.toPixels(11.52f);
            dialog.contentLayout.addView(empty, emptyParams);
        }

        ArrayList<Button> toggles = new ArrayList<>();
        ArrayList<Button> edits = new ArrayList<>();
        for (Request memo : memos) {
            // toggles is empty only on the first pass, so spacers go between rows and never above
            // the first one.
            if (!toggles.isEmpty()) {
                host.addSpacer(dialog.contentLayout, 9.6f);
            }
            LinearLayout row = host.createRow();
            row.setPadding(host.toPixels(12.435f), host.toPixels(12.435f),
                host.toPixels(12.435f), host.toPixels(12.435f));
            row.setMinimumHeight(host.toPixels(59.42f));
            row.setBackgroundDrawable(host.createGradientBackground(12.48f,
                0x0DFFFFFF, 0x0DFFFFFF, 0x1FFFFFFF));
            row.setClipChildren(false);
            row.setClipToPadding(false);
            AlphaFadeView toggle = createButton(memo.text, "memo-toggle-" + memo.id,
                new MemoTask(this, memo, 0), false);
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.32f * host.uiScale);
            toggle.setSingleLine(false);
            toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            toggle.setPadding(host.toPixels(5.4f), 0, host.toPixels(5.4f), 0);
            toggle.setBackgroundDrawable(new RoundedDrawable(host.uiScale,
                12.0f, 0, false));
            toggle.setTextColor(RoundedDrawable.buildStateList(
                memo.done ? 0x73FFFFFF : 0xFFFFFFFF));
            if (memo.done) {
                // Finished notes get struck-through text on top of the dimmer color.
                toggle.setPaintFlags(toggle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            toggle.setContentDescription((memo.done
                ? host.selectByMode("标为未完成", "Mark unfinished ")
                : host.selectByMode("完成", "Complete ")) + memo.text);
            Paint.FontMetrics metrics = toggle.getPaint().getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            // Adds the gap between the font's natural height and a fixed line height of 26.112
            // scaled pixels. At scale 1 with ascent -12 and descent 4, 10.112 px is added. A
            // larger font gives a negative value that tightens the lines.
            toggle.setLineSpacing(26.112f * host.uiScale - textHeight, 1.0f);
            Drawable check = IconLoader.wrap(new IconSource(
                memo.done ? "square-check" : "square")).mutate();
            // Tinting with the toggle's own color list makes the check box dim along with the text
            // for finished notes.
            DrawableTint.applyTint(check, toggle.getTextColors());
            check.setBounds(0, 0, host.toPixels(12.0f), host.toPixels(12.0f));
            toggle.setCompoundDrawables(check, null, null, null);
            toggle.setCompoundDrawablePadding(host.toPixels(9.6f));
            row.addView(toggle, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            AlphaFadeView edit = createButton(host.selectByMode("编辑", "Edit"),
                "memo-edit-" + memo.id, new MemoTask(this, memo, 1), false);
            edit.setContentDescription(host.selectByMode("编辑", "Edit ") + memo.text);
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, host.toPixels(34.56f));
            editParams.leftMargin = host.toPixels(9.6f);
            row.addView(edit, editParams);
            dialog.contentLayout.addView(row, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            toggles.add(toggle);
            edits.add(edit);
        }

        // Sets up directional focus for D-pad navigation. Up leads back through the add button to
        // the close button, and left and right stay inside each row.
        closeButton.setNextFocusDownId(addButton.getId());
        addButton.setNextFocusUpId(closeButton.getId());
        addButton.setNextFocusDownId(toggles.isEmpty()
            ? addButton.getId() : toggles.get(0).getId());
        for (int index = 0; index < toggles.size(); index++) {
            Button checkButton = toggles.get(index);
            Button editButton = edits.get(index);
            checkButton.setNextFocusRightId(editButton.getId());
            editButton.setNextFocusLeftId(checkButton.getId());
            // Left from a toggle and right from an edit button point to the control itself, so
            // focus cannot leave the row sideways.
            checkButton.setNextFocusLeftId(checkButton.getId());
            editButton.setNextFocusRightId(editButton.getId());
            checkButton.setNextFocusUpId(index == 0 ? addButton.getId() : toggles.get(index - 1).getId());
            editButton.setNextFocusUpId(index == 0 ? addButton.getId() : edits.get(index - 1).getId());
            // Math.min pins down-navigation on the last row. With three rows, index 2 gives min(3,
            // 2) = 2, which points to itself.
            checkButton.setNextFocusDownId(toggles.get(Math.min(index + 1, toggles.size() - 1)).getId());
            editButton.setNextFocusDownId(edits.get(Math.min(index + 1, edits.size() - 1)).getId());
        }
        // Posting to the root runs the task after the current UI message, once the new views are
        // attached, with the requested focus tag and "memo-add".
        dialog.root.post(new DeferredTask(3, this, focus, "memo-add", true));
    }

    /**
     * A null note means a new one. Only then are the list scroll and add-button focus recorded,
     * and a random UUID becomes its id. Setting original equal to draft makes the editor start
     * with no unsaved change.
     */
    public final void openEditor(Request memo) {
        if (memo == null) {
            focusTarget = "memo-add";
            scrollY = dialog.scrollView.getScrollY();
        }
        editing = true;
        existing = memo != null;
        memoId = memo == null ? UUID.randomUUID().toString() : memo.id;
        draft = memo == null ? "" : memo.text;
        original = draft;
        confirming = false;
        showEditor("memo-text");
    }

    /**
     * Rebuilds the editor with the action bar visible. Titles and button labels depend on existing
     * and confirming, so calling it again after toggling confirming redraws the same draft in
     * confirmation mode.
     */
    public final void showEditor(String focus) {
        resetViews(true);
        dialog.titleView.setText(host.selectByMode(
            existing ? "编辑记事" : "添加记事", existing ? "Edit note" : "Add note"));

        LinearLayout editor = host.createColumn();
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editorParams.topMargin = host.toPixels(10.56f);
        editorParams.bottomMargin = host.toPixels(14.4f);
        dialog.contentLayout.addView(editor, editorParams);

        TextView label = host.createTextView(host.selectByMode("记事内容", "Note"), 13);
        label.setTextColor(0xB3FFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.48f * host.uiScale);
        editor.addView(label, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, host.toPixels(17.45f)));
        host.addSpacer(editor, 7.68f);

        editText = host.createInputField(draft,
            host.selectByMode("写一件需要记住的事", "Write something to remember"));
        editText.setTag("memo-text");
        editText.setId(View.generateViewId());
        views.add(editText);
        editText.setContentDescription(host.selectByMode("记事内容", "Note"));
        editText.setSingleLine(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.TOP | Gravity.START);
        // The length filter caps both typed and pasted text at 60 characters, the same limit the
        // counter shows.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        editText.setBackgroundDrawable(new RoundedDrawable(host.uiScale, 12.0f, 12.0f,
            0x1F000000, 0x1FFFFFFF, false, false));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editor.addView(editText, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, host.toPixels(86.4f)));

        // The counter shows the prefilled length, for example "12 / 60" for a 12-character note.
        counterView = host.createTextView(editText.length() + " / 60", 10);
        counterView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9.6f * host.uiScale);
        counterView.setTextColor(0xB3FFFFFF);
        dialog.contentLayout.addView(counterView, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, host.toPixels(13.32f)));

        // Delete is offered only for stored notes. Buttons are added left to right as delete,
        // cancel, save, and addButton puts a margin only before the second and later buttons.
        View deleteButton = existing ? addButton(host.selectByMode(
            confirming ? "保留记事" : "删除", confirming ? "Keep note" : "Delete"),
            "memo-delete", new NoteAction(this, 3), false) : null;
        View cancelButton = addButton(host.selectByMode("取消", "Cancel"),
            "memo-cancel", new NoteAction(this, 4), false);
        saveButton = addButton(host.selectByMode(confirming ? "确认删除" : "保存记事",
            confirming ? "Confirm delete" : "Save note"), "memo-save", new NoteAction(this, 5), true);
        // In confirmation mode save is always enabled. Otherwise it needs non-blank text, so a
        // draft of "   " leaves it disabled.
        setViewEnabled(saveButton, confirming || !draft.trim().isEmpty());
        // firstAction is the leftmost button in the bar, which is where focus goes down from the
        // field and left from cancel.
        View firstAction = deleteButton == null ? cancelButton : deleteButton;

        closeButton.setNextFocusDownId(editText.getId());
        editText.setNextFocusUpId(closeButton.getId());
        editText.setNextFocusDownId(firstAction.getId());
        if (deleteButton != null) {
            deleteButton.setNextFocusLeftId(deleteButton.getId());
            deleteButton.setNextFocusRightId(cancelButton.getId());
            deleteButton.setNextFocusUpId(editText.getId());
            deleteButton.setNextFocusDownId(deleteButton.getId());
        }
        cancelButton.setNextFocusLeftId(firstAction.getId());
        cancelButton.setNextFocusRightId(saveButton.getId());
        cancelButton.setNextFocusUpId(editText.getId());
        cancelButton.setNextFocusDownId(cancelButton.getId());
        saveButton.setNextFocusLeftId(cancelButton.getId());
        saveButton.setNextFocusRightId(saveButton.getId());
        saveButton.setNextFocusUpId(editText.getId());
        saveButton.setNextFocusDownId(saveButton.getId());
        // Listeners are attached after the field has been filled with draft, so the initial text
        // does not reach the watcher.
        editText.addTextChangedListener(new TextChangeWatcher(2, this));
        editText.setOnKeyListener(new KeyHandler2(this, firstAction, 0));
        editText.setOnEditorActionListener(new EditorActionListener(2, this));
        dialog.root.post(new DeferredTask(3, this, focus, "memo-text", false));
    }

    /**
     * Does nothing while a save runs. Editing a loaded list with changed text asks for
     * confirmation first. Editing without changes goes back through the loading screen. Any other
     * state dismisses the whole sheet.
     */
    public final void requestClose() {
        if (saving) {
            return;
        }
        if (editing && loaded) {
            // Syncs first so the comparison uses what is in the field now, not the last saved
            // draft.
            syncDraft();
            if (!draft.equals(original)) {
                SheetDialog prompt = new SheetDialog(host,
                    host.selectByMode("放弃未保存的修改？", "Discard unsaved changes?"), null);
                prompt.addMessage(host.selectByMode("本次输入尚未保存。",
                    "Your edits have not been saved."));
                AlphaFadeView cancel = prompt.addButtonToBar(
                    host.selectByMode("继续编辑", "Keep editing"), new DialogAction(prompt.dialog, 0));
                prompt.addButtonToBar(host.selectByMode("放弃修改", "Discard"),
                    new PromptAction(this, prompt, 2));
                // The prompt opens with "Keep editing" as the button passed to show, and this
                // method returns without changing any state.
                prompt.show(cancel);
                return;
            }
            hideKeyboard();
            editing = false;
            // Returning to the list reloads it through showLoading instead of redrawing the
            // current memos.
            showLoading();
        } else if (dialog != null) {
            dialog.dialog.dismiss();
        }
    }

    /**
     * Disables the root, cancel, close and every current control, then queues a DispatchTask with
     * the text and both callbacks. The saving flag is not cleared here.
     */
    public final void saveMemo(String text, ListLoader success, Runnable failure) {
        if (saving) {
            return;
        }
        saving = true;
        statusView.setVisibility(View.GONE);
        dialog.root.setEnabled(false);
        dialog.dialog.setCancelable(false);
        setViewEnabled(closeButton, false);
        for (View view : views) {
            setViewEnabled(view, false);
        }
        // Empty text shows no "Saving…" toast, but the task is still queued.
        if (!text.isEmpty()) {
            Toaster.forActivity(host).enqueue(
                host.selectByMode("正在保存…", "Saving…"), 3);
        }
        executor.execute(new DispatchTask(this, success, failure, text, 14));
    }

    /**
     * Linear scan returning the first note whose id matches, or null when none does. Each note's
     * id must be non-null because equals is called on it.
     */
    public final Request findMemo(String id) {
        for (Request memo : memos) {
            if (memo.id.equals(id)) {
                return memo;
            }
        }
        return null;
    }

    public final AlphaFadeView addButton(String label, String tag, Runnable listener, boolean primary) {
        AlphaFadeView button = createButton(label, tag, listener, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Only buttons after the first get the 6-unit left gap, so the row stays flush with its
        // start edge.
        if (dialog.buttonBar.getChildCount() > 0) {
            params.leftMargin = host.toPixels(6.0f);
        }
        dialog.buttonBar.addView(button, params);
        return button;
    }

    /**
     * The tag names the control for focus targeting, and the generated id lets the setNextFocus
     * links refer to it.
     */
    public final AlphaFadeView createButton(String label, String tag, Runnable listener, boolean primary) {
        AlphaFadeView button = host.createButton(label, listener);
        button.setTag(tag);
        button.setId(View.generateViewId());
        views.add(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.712f * host.uiScale);
        button.setPadding(host.toPixels(13.71f), 0, host.toPixels(13.71f), 0);
        // A 999 corner radius exceeds half of any button height here, so the ends are fully round.
        // Primary buttons get stronger fill and stroke.
        button.setBackgroundDrawable(new RoundedDrawable(host.uiScale, 999f, 999f,
            primary ? 0x29FFFFFF : 0x0DFFFFFF, primary ? 0x4DFFFFFF : 0x1FFFFFFF, false, false));
        // The first matching state wins: disabled gives dim text before focus is checked, focus in
        // a focused window gives dark text on the highlight, and everything else is white.
        button.setTextColor(new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused},
            new int[0]
        }, new int[]{0x73FFFFFF, 0xE6000000, 0xFFFFFFFF}));
        return button;
    }

    public final void resetViews(boolean actions) {
        views.clear();
        // Clearing editText and saveButton makes syncDraft and hideKeyboard do nothing on the list
        // screen, so draft keeps its last value there.
        editText = null;
        saveButton = null;
        dialog.contentLayout.removeAllViews();
        dialog.buttonBar.removeAllViews();
        dialog.setActionsVisible(actions);
        statusView.setVisibility(View.GONE);
        // Undoes the lockout from saveMemo: root enabled, sheet cancelable, close button enabled.
        dialog.root.setEnabled(true);
        dialog.dialog.setCancelable(true);
        setViewEnabled(closeButton, true);
    }

    public final void syncDraft() {
        // Without an editor on screen, draft is left as it is.
        if (editText != null) {
            draft = editText.getText().toString();
        }
    }

    public final void hideKeyboard() {
        if (editText != null) {
            InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the field, so this only affects the window holding the
            // editor.
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Used by saveMemo to disable each view in the views list and by showLoading and resetViews to
     * re-enable the close button.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Buttons stay fully opaque; their text colors show the disabled state.
        if (view instanceof Button) {
            view.setAlpha(1);
        }
    }
}
