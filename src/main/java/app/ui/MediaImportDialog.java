/*
 * Builds and runs a sheet dialog that imports images and videos from one of three sources: a phone
 * upload over the local network through a QR code, local files, or a USB drive. When mode is
 * "wallpaper" it uses a compact layout, and any other mode uses the full layout. State lives in
 * public fields. Background work is queued on a single-thread executor, and results come back to
 * the main thread through handler. Each job carries the generation value that was current when it
 * was queued. rebuildViews recreates all content from the fields and updateButtons then syncs
 * enabled states and texts, so show must run first to set dialog.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import compat.ViewFields;
import compat.IconLoader;
import app.dialog.DispatchTask;
import app.dialog.ActionTask;
import app.ui.TagKeys;
import app.graphics.DrawableTint;

public final class MediaImportDialog {
    public final HostActivity activity;
    /**
     * One worker thread, so import, save, QR-server start and file-listing jobs run one at a time
     * in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so work posted from the executor or from an upload thread reaches
     * the views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held while one upload or file import is running. compareAndSet in receiveUpload and
     * importFrom lets only one caller claim it, and while it is set the source, name, type, save
     * and apply controls are disabled.
     */
    public final AtomicBoolean receiving = new AtomicBoolean();
    /**
     * Ids of items saved from this dialog. The phone layout lists them, and finishImport in
     * wallpaper mode falls back to the last entry when nothing is selected.
     */
    public final ArrayList<String> savedIds = new ArrayList<String>();
    /**
     * One of "phone", "local" or "usb". It selects the source tab and decides which content
     * rebuildViews draws.
     */
    public String sourceType = "phone";
    public String fileName = "";
    /**
     * "wallpaper" switches every layout branch to the compact form, and "screensaver" versus any
     * other value only changes the apply button's label.
     */
    public String mode = "screensaver";
    public ResultCallback3 server;
    /**
     * When set, rebuildViews shows the ended-upload notice or restart screen instead of the normal
     * source content.
     */
    public boolean sessionExpired;
    public boolean fileSelected;
    /**
     * pickerOpened makes each rebuild queue a listing job for pickedFile and can switch the file
     * button to its reselect label.
     */
    public boolean pickerOpened;
    public boolean pickerPending;
    public File pickedFile;
    public File localFile;
    public boolean nameEdited;
    public String noticeText = "";
    public SheetDialog dialog;
    public MediaDraft selectedMedia;
    public UploadServer session;
    public String uploadUrl = "";
    public String uploadCode = "";
    public String localAddress = "";
    /**
     * Incremented by resetSession. Jobs capture it as a token when queued, so a token taken before
     * a reset no longer equals the current value.
     */
    public volatile int generation;
    /**
     * Compared in updateButtons against whether the draft carries video info. Volatile, so a write
     * made on one thread is seen by reads on another.
     */
    public volatile String mediaType = "image";
    /**
     * Empty means no saved item is chosen. A non-empty id locks the name field and type selector,
     * and outside wallpaper mode it also locks the source buttons.
     */
    public volatile String selectedId = "";
    public EditText nameField;
    public OptionSelector typeSelector;
    public TextView sizeView;
    public TextView noticeView;
    public AlphaFadeView saveButton;
    public AlphaFadeView applyButton;
    public AlphaFadeView cancelButton;
    public Bitmap qrBitmap;
    public RoundedImageView qrView;
    public TextView statusView;
    public AlphaFadeView restartButton;
    /**
     * Captured in show before the sheet takes focus.
     */
    public View previousFocus;
    /**
     * Set by submit before the save job is queued. While it is set, new uploads are refused and
     * the controls are disabled.
     */
    public volatile boolean saving;
    public volatile boolean paused;
    /**
     * Source buttons of the current build, in display order. rebuildViews clears and refills this
     * list, wires focus links by index, and updateButtons toggles each entry.
     */
    public final ArrayList<AlphaFadeView> sourceButtons = new ArrayList<>();

    public String lastNotice = "";
    /** Set while the page's saved state holds the draft, so pause leaves it alone. */
    public boolean stateSaved;
    /** Set once the page is torn down. */
    public boolean destroyed;
    /** Tag of the folder entry that takes focus after a restored listing. */
    public String pendingFocus = "";

    public final RefreshTask refreshTask = new RefreshTask(7, this);

    public MediaImportDialog(HostActivity activity) {
        this.activity = activity;
    }

    // Receives one uploaded file, saves it and returns a JSON summary of the saved item.
    public static String receiveUpload(MediaImportDialog owner, InputStream stream, long length, String name,
                                       boolean video, TimedStopCondition listener, int token) throws IOException {
        // Refuses an upload while a save is running, so the draft cannot change mid-save. The
        // caller sees an IOException.
        if (owner.saving) {
            throw new IOException("素材正在保存，请稍后重试");
        }
        // Claims the receiving flag atomically. A second upload arriving during the first one
        // fails at once instead of waiting.
        if (!owner.receiving.compareAndSet(false, true)) {
            throw new IOException("已有素材正在接收");
        }
        // The view update goes through the main-looper handler rather than touching views from
        // this method.
        owner.handler.post(new ActionRunnable2(owner, 5));
        String result;
        try {
            // The two StateMatchCondition objects carry the same listener and token and differ
            // only in the last argument: 0 for the import stage and 1 for the commit stage.
            MediaDraft media = MediaImporter.importStream(owner.activity, stream, length, name, video,
                    new StateMatchCondition(owner, listener, token, 0), "source=desktop_phone");
            try {
                media.commitImport(name, new StateMatchCondition(owner, listener, token, 1));
                // Success is posted with the token before the JSON is built. If toResultJson then
                // throws, the catch below also posts an error task for the same token.
                owner.handler.post(new TaskRunnable(owner, true, token, media));
                result = toResultJson(media);
            } finally {
                // Runs whether the commit succeeded or failed. The JSON was already built from the
                // draft's fields before this call.
                media.discard();
            }
        } catch (IOException | RuntimeException e) {
            // The failure is both posted to the UI and rethrown, so the caller that supplied the
            // stream sees it too.
            owner.handler.post(new ResultTask(owner, token, e, 2));
            throw e;
        } finally {
            // Releases the flag on every path, so the next upload can be claimed. The ActionTask
            // post is queued after any success or error post made above, and the handler runs
            // posts in order.
            owner.receiving.set(false);
            owner.handler.post(new ActionTask(token, 3, owner));
        }
        return result;
    }

    /**
     * Kind, and whether a duration is reported, depend only on whether the draft's mime field is a
     * non-null ImageInfo. For example, a 1920 × 1080 image gives kind "image" and durationMs 0,
     * while a draft with video info reports that info's duration. JSONException is wrapped so
     * callers only need to handle IOException.
     */
    public static String toResultJson(MediaDraft media) throws IOException {
        try {
            JSONObject object = new JSONObject();
            String id = (String) media.draftId;
            ImageInfo video = (ImageInfo) media.mime;
            return object.put("id", id).put("kind", video == null ? "image" : "video").put("width", media.width)
                    .put("height", media.height).put("durationMs", video == null ? 0L : video.duration)
                    .put("saved", true).put("pending", false).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public final void openPicker(boolean usePhotoPicker) {
        // Both flags are set before the permission check, so they already hold if the method
        // returns early for the permission prompt.
        pickerOpened = true;
        pickerPending = true;
        // Returns at once when the media permission prompt opened; otherwise the views are rebuilt with the
        // picker marked open and pending.
        if (usePhotoPicker && StorageFiles.requestStoragePermissions(activity, 7315, true)) {
            return;
        }
        rebuildViews();
    }

    /**
     * Copies typed text into fileName before views are recreated or values are read. When the
     * current layout has no name field, fileName keeps its last value.
     */
    public final void readNameField() {
        EditText nameField = this.nameField;
        if (nameField != null) {
            fileName = nameField.getText().toString();
        }
    }

    public final void selectSource(String sourceType) {
        // Ignored when the source does not change, while saving or receiving, or when a saved item
        // is selected outside wallpaper mode. The same rule sets the source buttons' enabled state
        // in updateButtons.
        if (!this.sourceType.equals(sourceType) && !saving && !receiving.get()
                && (selectedId.isEmpty() || mode.equals("wallpaper"))) {
            // Saves the typed name first, because the wallpaper branch below may clear it.
            readNameField();
            if (mode.equals("wallpaper") && !selectedId.isEmpty()) {
                selectedMedia = null;
                selectedId = "";
                fileName = "";
                // Dropping the field reference stops the readNameField call inside rebuildViews
                // from copying the old text back into the fileName that was just cleared.
                nameField = null;
                nameEdited = false;
            }
            this.sourceType = sourceType;
            sessionExpired = false;
            noticeText = "";
            pickerOpened = false;
            pickedFile = null;
            localFile = null;
            // Runs before rebuildViews, so the new layout is built with qrBitmap already null and
            // with a fresh generation.
            resetSession();
            rebuildViews();
            // Focus is posted after the rebuild so the newly created tab for this source can take
            // it.
            focusTag("import-source-" + this.sourceType);
            if (this.sourceType.equals("phone")) {
                // startQrServer checks the source again, along with the idle and dialog
                // conditions.
                startQrServer();
            }
        }
    }

    public final void importFrom(FileEntry source) {
        // Returns quietly when an upload or another import already holds the flag.
        if (!receiving.compareAndSet(false, true)) {
            return;
        }
        // The token is taken before queuing so the job can be matched against a later
        // resetSession.
        int token = generation;
        noticeText = "";
        // Disables the controls right away, now that receiving is set, before the job starts.
        updateButtons();
        executor.execute(new app.core.TaskRunnable(this, source, token, 15));
    }

    public final void finishImport() {
        // Does nothing while a save is running. It dismisses the sheet even when there is no id to
        // report.
        if (dialog != null && !saving) {
            readNameField();
            String selectedId = this.selectedId;
            // Wallpaper fallback: with no selection and savedIds [a, b], b is reported. The local
            // variable shadows the field, so the field itself stays unchanged.
            if (selectedId.isEmpty() && mode.equals("wallpaper") && !savedIds.isEmpty()) {
                selectedId = savedIds.get(savedIds.size() - 1);
            }
            if (!selectedId.isEmpty()) {
                ResultCallback3 server = this.server;
                if (server != null) {
                    try {
                        // Reports the chosen id under the current mode. An IOException here only
                        // shows a warning toast, and the sheet is still dismissed below.
                        server.onResult(mode, selectedId, false);
                    } catch (IOException e) {
                        String message = errorMessage(e);
                        Toaster.showWarning(activity, message);
                    }
                }
            }
            dialog.dialog.dismiss();
        }
    }

    public final void show() {
        // Read before the sheet is created and shown, while the activity still holds its own
        // focus.
        previousFocus = activity.getCurrentFocus();
        // The sheet must be assigned before rebuildViews, which returns immediately while dialog
        // is null.
        dialog = new SheetDialog(activity, activity.selectByMode(
                mode.equals("wallpaper") ? "上传壁纸" : "导入素材",
                mode.equals("wallpaper") ? "Upload wallpaper" : "Import media"), null);
        cancelButton = dialog.addCloseButton(activity.selectByMode("关闭", "Close"), new ActionRunnable2(this, 7));
        dialog.setActionsVisible(true);
        // Keeps this exact sheet for the dismiss listener, separate from the dialog field, which
        // may later be replaced.
        SheetDialog sheetDialog = dialog;
        if (mode.equals("wallpaper")) {
            // Wallpaper mode narrows the sheet to 480 design units and shrinks the title row and
            // close button to 30 and 48 × 28.
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) dialog.root.getLayoutParams();
            rootParams.width = activity.toPixels(480);
            dialog.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.uiScale * 22f);
            ((android.view.ViewGroup) cancelButton.getParent()).getLayoutParams().height =
                    activity.toPixels(30);
            dialog.titleView.getLayoutParams().height = activity.toPixels(30);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 12f);
            cancelButton.getLayoutParams().width = activity.toPixels(48);
            cancelButton.getLayoutParams().height = activity.toPixels(28);
        }
        dialog.applyWrapLayout(mode.equals("wallpaper") ? 480 : 448, 440);
        // Listeners are attached before rebuildViews builds the content and before show.
        dialog.dialog.setOnKeyListener(new DialogKeyListener(6, this));
        dialog.dialog.setOnCancelListener(new DialogCancelListener(0, this));
        dialog.dialog.setOnDismissListener(new DismissHandler(this, sheetDialog, 7));
        rebuildViews();
        // Initial focus goes to the tab of the current source. rebuildViews tagged it
        // "import-source-" plus the source type.
        dialog.show(dialog.contentLayout.findViewWithTag(
                "import-source-" + sourceType));
    }

    /**
     * Depth-first: each view is set before its children. Used on the type selector so every inner
     * option follows the selector's state.
     */
    public static void setEnabledRecursive(android.view.View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Shared factory for every tagged button in the dialog, not only the source tabs: restart,
     * file, save-list and the tabs all come from here. The tag is what focusTag and
     * findViewWithTag look up.
     */
    public final AlphaFadeView createSourceButton(String text, String tag, Runnable action) {
        AlphaFadeView button = activity.createButton(text, action);
        button.setTag(tag);
        // Reads the helper's static field so that its class is initialized.
        Field helperField = ViewFields.cachedField;
        // A generated id lets rebuildViews point setNextFocus*Id links at this button.
        button.setId(android.view.View.generateViewId());
        // dp(16f) becomes toPixels(12), following the 0.75 design factor in dp.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16f));
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        button.setPadding(dp(12f), dp(8f), dp(12f), dp(8f));
        button.setBackgroundDrawable(new RoundedDrawable(
                activity.uiScale, 12f, 12f, 0x0DFFFFFF, 0x1FFFFFFF, false, false));
        return button;
    }

    public final void rebuildViews() {
        if (dialog == null) return;
        // The focused view's String tag is remembered so focus can move to the matching view after
        // everything is recreated. Without a view or a String tag it becomes "".
        android.view.View focusedView = dialog.dialog.getCurrentFocus();
        String focusedTag = focusedView != null && focusedView.getTag() instanceof String
                ? (String) focusedView.getTag() : "";
        boolean wallpaperMode = mode.equals("wallpaper");
        // Must run before removeAllViews, or text typed into the old field would be lost.
        readNameField();
        dialog.contentLayout.removeAllViews();
        dialog.buttonBar.removeAllViews();
        // Drops every reference to the old build, so updateButtons never touches detached views.
        // Only the views the chosen branch creates are assigned again.
        nameField = null;
        noticeView = null;
        sizeView = null;
        statusView = null;
        qrView = null;
        restartButton = null;
        applyButton = null;
        saveButton = null;
        typeSelector = null;
        sourceButtons.clear();
        // Wallpaper mode shows three equal-weight tabs ordered phone, local, usb. Unlike the full
        // layout, their enabled state ignores selectedId.
        if (wallpaperMode) {
            DividerView tabs = new DividerView(this, activity);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setWillNotDraw(false);
            int padding = activity.toPixels(2);
            tabs.setPadding(padding, padding, padding, padding);
            tabs.setBackgroundDrawable(activity.createGradientBackground(999f,
                    0x1F000000, 0x1F000000, 0x4DFFFFFF));
            for (String type : new String[]{"phone", "local", "usb"}) {
                boolean selected = sourceType.equals(type);
                AlphaFadeView tab = createSourceButton(type.equals("phone")
                                ? activity.selectByMode("扫码上传", "Scan to upload")
                                : type.equals("local")
                                ? activity.selectByMode("本机文件", "Local files")
                                : activity.selectByMode("U盘", "USB drive"),
                        "import-source-" + type, new CallbackTask(this, type, 0));
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 18f);
                tab.setPadding(0, 0, 0, 0);
                tab.setSelected(selected);
                tab.setEnabled(!saving && !receiving.get());
                // A StateListDrawable uses the first state set that matches. An enabled, focused
                // tab in a focused window gets the focus pill. Every other case falls to the empty
                // set, which fills only the selected tab.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_enabled,
                        android.R.attr.state_focused, android.R.attr.state_window_focused},
                        new RoundedDrawable(activity.uiScale, 999f, 0, false));
                background.addState(new int[0], activity.createGradientBackground(999f,
                        selected ? 0xE6FFFFFF : 0, selected ? 0xE6FFFFFF : 0, 0));
                tab.setBackgroundDrawable(background);
                tab.setTextColor(RoundedDrawable.buildStateList(selected ? 0xE6000000 : 0xFFFFFFFF));
                tab.setOnFocusChangeListener(new FocusChangeHandler(this, type, 0));
                sourceButtons.add(tab);
                tabs.addView(tab, new LinearLayout.LayoutParams(0,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            dialog.contentLayout.addView(tabs, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(38.4f)));
            // Left and right links are clamped at the ends. For i = 0, left points to itself and
            // right to index 1. For i = 2, right points to itself, and the constant 2 matches the
            // three tabs. Up goes to the close button, and the close button's down link goes to
            // the selected tab.
            for (int i = 0; i < sourceButtons.size(); i++) {
                AlphaFadeView tab = sourceButtons.get(i);
                tab.setNextFocusLeftId(sourceButtons.get(Math.max(0, i - 1)).getId());
                tab.setNextFocusRightId(sourceButtons.get(Math.min(2, i + 1)).getId());
                tab.setNextFocusUpId(cancelButton.getId());
                if (tab.isSelected()) cancelButton.setNextFocusDownId(tab.getId());
            }
        } else {
            LinearLayout switcher = activity.createRow();
            int outer = activity.toPixels(3);
            switcher.setPadding(outer, outer, outer, outer);
            switcher.setBackgroundDrawable(activity.createGradientBackground(999,
                    0x1F000000, 0x1F000000, 0));
            // The full layout orders the sources local, usb, phone. A selected saved item also
            // disables these buttons. The usb button is 54 units wide and the others 72, with a
            // 3-unit gap before every button except the first.
            for (String type : new String[]{"local", "usb", "phone"}) {
                AlphaFadeView source = createSourceButton(type.equals("local")
                                ? activity.selectByMode("本机文件", "Local files")
                                : type.equals("usb")
                                ? activity.selectByMode("U 盘", "USB drive")
                                : activity.selectByMode("手机上传", "Phone upload"),
                        "import-source-" + type, new CallbackTask(this, type, 1));
                source.setOnFocusChangeListener(new FocusChangeHandler(this, type, 1));
                source.setSelected(sourceType.equals(type));
                source.setEnabled(!saving && !receiving.get() && selectedId.isEmpty());
                sourceButtons.add(source);
                activity.styleToggleButton(source, sourceType.equals(type));
                source.setPadding(activity.toPixels(12), activity.toPixels(6), activity.toPixels(12), activity.toPixels(6));
                if (sourceType.equals(type)) {
                    QuickControlsPanel.applyTypeface(source, 500);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        activity.toPixels(type.equals("usb") ? 54 : 72),
                        activity.toPixels(30));
                if (switcher.getChildCount() > 0) params.leftMargin = activity.toPixels(3);
                switcher.addView(source, params);
            }
            dialog.contentLayout.addView(switcher, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, activity.toPixels(36)));
        }

        // Wallpaper phone layout: the action bar is hidden, and the hint, a 192-unit QR code,
        // status line, notice and restart button are stacked. The early return skips the name,
        // type and size views.
        if (wallpaperMode && sourceType.equals("phone")) {
            dialog.setActionsVisible(false);
            TextView networkHint = activity.createTextView(activity.selectByMode(
                    "手机与电视连接同一网络", "Connect your phone and TV to the same network"), 16);
            networkHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 16.64f);
            networkHint.setTextColor(0xFFFFFFFF);
            networkHint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(26.88f));
            hintParams.topMargin = activity.toPixels(18);
            dialog.contentLayout.addView(networkHint, hintParams);

            qrView = new RoundedImageView(activity, activity.uiScale);
            qrView.setTag("import-qr");
            qrView.setContentDescription(activity.selectByMode("壁纸上传二维码", "Wallpaper upload QR code"));
            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrView.setImageBitmap(qrBitmap);
            qrView.setPadding(activity.toPixels(6), activity.toPixels(6), activity.toPixels(6), activity.toPixels(6));
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                    activity.toPixels(192), activity.toPixels(192));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            qrParams.topMargin = activity.toPixels(18);
            dialog.contentLayout.addView(qrView, qrParams);

            statusView = activity.createTextView("", 16);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 16f);
            statusView.setTextColor(0xB3FFFFFF);
            statusView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(24));
            statusParams.topMargin = activity.toPixels(14);
            dialog.contentLayout.addView(statusView, statusParams);

            // When the session has expired, the notice shows the ended text, and noticeText is set
            // to that same text. Without this, updateButtons would overwrite the view with the old
            // noticeText.
            noticeView = createText(sessionExpired
                    ? activity.selectByMode("上传已结束", "Upload ended") : noticeText, 15.36f, 0xFFFFFFFF);
            noticeView.setGravity(Gravity.CENTER);
            noticeView.setTag("import-notice");
            dialog.contentLayout.addView(noticeView);
            if (sessionExpired) noticeText = activity.selectByMode("上传已结束", "Upload ended");

            restartButton = createSourceButton(activity.selectByMode("重新开启", "Start again"),
                    "import-restart", new ActionRunnable2(this, 1));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, activity.toPixels(32));
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonParams.topMargin = activity.toPixels(8);
            dialog.contentLayout.addView(restartButton, buttonParams);

            // Fills the status text and decides whether the restart button is visible.
            updateButtons();
            focusTag(focusedTag);
            return;
        }

        // In the full layout an expired session shows only the expired text and a restart button.
        // It returns without updateButtons, so the save, apply and size views stay null.
        if (sessionExpired) {
            TextView expired = createText(activity.selectByMode("上传会话已过期", "Upload session expired"), 19.2f, 0xFFFFFFFF);
            expired.setPadding(0, dp(19.2f), 0, 0);
            dialog.contentLayout.addView(expired);
            dialog.contentLayout.addView(createText(activity.selectByMode("文件名和类型已保留，重新开启后继续。",
                    "Name and media type are retained."), 15.36f, 0xB3FFFFFF));
            dialog.contentLayout.addView(createSourceButton(activity.selectByMode("重新开启", "Start again"),
                    "import-restart", new ActionRunnable2(this, 4)));
            return;
        }
        // The only phone branch still reachable here is the full layout, because the wallpaper
        // phone layout returned above.
        if (sourceType.equals("phone")) {
            LinearLayout phoneRow = activity.createRow();
            phoneRow.setGravity(Gravity.CENTER_VERTICAL);
            phoneRow.setPadding(dp(17.92f), dp(17.92f), dp(17.92f), dp(17.92f));
            phoneRow.setBackgroundDrawable(activity.createGradientBackground(9.6f, 0x0DFFFFFF, 0x0DFFFFFF, 0x1FFFFFFF));
            LinearLayout.LayoutParams phoneRowParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            phoneRowParams.topMargin = dp(14.08f);
            dialog.contentLayout.addView(phoneRow, phoneRowParams);
            qrView = new RoundedImageView(activity, activity.uiScale);
            qrView.setContentDescription(activity.selectByMode("素材上传二维码", "Media upload QR code"));
            qrView.setImageBitmap(qrBitmap);
            qrView.setPadding(dp(5.12f), dp(5.12f), dp(5.12f), dp(5.12f));
            phoneRow.addView(qrView, new LinearLayout.LayoutParams(dp(115.2f), dp(115.2f)));

            android.view.ViewGroup qrText = activity.createColumn();
            LinearLayout.LayoutParams qrTextParams = new LinearLayout.LayoutParams(
                    0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            qrTextParams.leftMargin = dp(25.6f);
            phoneRow.addView(qrText, qrTextParams);
            TextView instruction = createText(activity.selectByMode("手机多选并保存素材", "Select and save media on your phone"), 19.2f, 0xFFFFFFFF);
            QuickControlsPanel.applyTextStyle(instruction, 19.2f, 26.667f, activity.uiScale, 0xFFFFFFFF);
            QuickControlsPanel.applyTypeface(instruction, 500);
            qrText.addView(instruction);
            TextView detail = createText(activity.selectByMode("同一网络扫码，支持图片与视频混合多选",
                    "Scan on the same network to select images and videos together"), 14.72f, 0xB3FFFFFF);
            QuickControlsPanel.applyTextStyle(detail, 14.72f, 25.024f, activity.uiScale, 0xB3FFFFFF);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            detailParams.setMargins(0, dp(14.72f), 0, dp(14.72f));
            qrText.addView(detail, detailParams);
            statusView = createText("", 12.16f, 0xB3FFFFFF);
            QuickControlsPanel.applyTextStyle(statusView, 12.16f, 16.97f, activity.uiScale, 0xB3FFFFFF);
            qrText.addView(statusView);
            restartButton = createSourceButton(activity.selectByMode("重新开启", "Start again"),
                    "import-restart", new ActionRunnable2(this, 3));
            qrText.addView(restartButton);
            // Sets status and restart visibility now, before the saved list. The size view and bar
            // buttons are still null at this point.
            updateButtons();
            // Lists saved items in a scroll area whose height is min(179.2, count × 44.8) design
            // units. Two items give 89.6, and five items are capped at 179.2, so four rows show at
            // a time.
            if (!savedIds.isEmpty()) {
                dialog.contentLayout.addView(createText(activity.selectByMode("已保存 ",
                        "Saved ") + savedIds.size()
                        + activity.selectByMode(" 个素材", " items"), 16.64f, 0xFFFFFFFF));
                ScrollView savedScroll = new ScrollView(activity);
                android.view.ViewGroup savedList = activity.createColumn();
                savedScroll.addView(savedList);
                dialog.contentLayout.addView(savedScroll,
                        new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                dp(Math.min(179.2f, savedIds.size() * 44.8f))));
                // Works on a copy of the catalog. Saved ids with no entry in the copy are skipped.
                WallpaperCatalog catalog = WallpaperStore.getInstance(activity).copyCatalog();
                for (final String id : savedIds) {
                    final ThemeInfo theme = catalog.findEntry(id);
                    if (theme == null) continue;
                    AlphaFadeView savedButton = createSourceButton(theme.getDisplayName(
                            activity.isPrimaryPage()) + "  " + (theme.isVideo()
                            ? activity.selectByMode("视频", "Video")
                            : activity.selectByMode("图片", "Image")),
                            TagKeys.concat("import-saved-", id), new app.action.DispatchTask(this, id, theme, 21));
                    // The selected item gets a 12-pixel check icon, tinted with the button's text
                    // colours so it follows the same states.
                    if (id.equals(selectedId)) {
                        Drawable check = IconLoader.wrap(
                                new VectorIcon("check")).mutate();
                        DrawableTint.applyTint(check, savedButton.getTextColors());
                        check.setBounds(0, 0, activity.toPixels(12), activity.toPixels(12));
                        savedButton.setCompoundDrawables(check, null, null, null);
                        savedButton.setCompoundDrawablePadding(dp(6f));
                    }
                    savedButton.setEnabled(!receiving.get() && !saving);
                    savedList.addView(savedButton, new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(44.8f)));
                }
            }
        } else {
            // Local and USB content. Wallpaper mode removes the padding and background and omits
            // the heading.
            LinearLayout localContent = activity.createColumn();
            localContent.setPadding(dp(19.2f), dp(19.2f), dp(19.2f), dp(19.2f));
            if (mode.equals("wallpaper")) {
                localContent.setPadding(0, 0, 0, 0);
            } else {
                localContent.setBackgroundDrawable(activity.createGradientBackground(9.6f,
                        0x0DFFFFFF, 0x0DFFFFFF, 0x1FFFFFFF));
            }
            LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            localParams.topMargin = dp(14.08f);
            dialog.contentLayout.addView(localContent, localParams);
            if (!mode.equals("wallpaper")) {
                localContent.addView(createText(sourceType.equals("usb")
                        ? activity.selectByMode("U 盘文件", "USB files")
                        : activity.selectByMode("本机文件", "Local files"), 19.2f, 0xFFFFFFFF));
            }

            // The reselect label appears only after the picker was opened and only partial media
            // access is granted.
            String fileButtonLabel = pickerOpened
                    && StorageFiles.hasPartialMediaAccess(activity)
                    ? activity.selectByMode("重新选择照片和视频", "Reselect photos and videos")
                    : activity.selectByMode("选择文件", "Choose file");
            localContent.addView(createSourceButton(fileButtonLabel,
                    "import-file", new ActionRunnable2(this, 2)));
            // Every rebuild while the picker is open queues another listing job, carrying the
            // current token and the new container.
            if (pickerOpened) {
                int token = generation;
                File selected = pickedFile;
                executor.execute(new ThreadTask(this, selected, token, localContent, 8));
            }

            // The full layout shows the name field every time. Wallpaper mode shows it only once a
            // draft or saved id exists.
            if (!wallpaperMode || selectedMedia != null || !selectedId.isEmpty()) {
                TextView nameLabel = createText(activity.selectByMode("文件名称", "File name"), 16.64f, 0xB3FFFFFF);
                QuickControlsPanel.applyTextStyle(nameLabel, 16.64f, 23.434f, activity.uiScale, 0xB3FFFFFF);
                LinearLayout.LayoutParams nameLabelParams = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLabelParams.topMargin = dp(19.2f);
                dialog.contentLayout.addView(nameLabel, nameLabelParams);
                nameField = activity.createInputField(fileName,
                        activity.selectByMode("选择或上传素材后填写名称", "Choose or upload a file"));
                nameField.setBackgroundDrawable(new RoundedDrawable(activity.uiScale,
                        12f, 12f, 0x1F000000, 0x1FFFFFFF, false, false));
                nameField.setContentDescription(activity.selectByMode(
                        "素材文件名称", "Media file name"));
                nameField.setTag("import-name");
                // Names are limited to 48 characters, and editing is possible only when nothing is
                // saved and no work is running.
                nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
                nameField.setEnabled(!saving && !receiving.get() && selectedId.isEmpty());
                nameField.addTextChangedListener(new TextChangeWatcher(0, this));
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(57.929f));
                nameParams.topMargin = dp(10.24f);
                dialog.contentLayout.addView(nameField, nameParams);
            }

            // Offers image or video. updateButtons enables saving only when this choice matches
            // what the draft contains.
            OptionSelector selector = new OptionSelector(activity, "import-type", activity.selectByMode("文件类型", "File type"), new String[]{"image", "video"},
                    new String[]{activity.selectByMode("图片", "Image"), activity.selectByMode("视频", "Video")}, new DeviceRules(3, this),
                    true, new SelectorRule(25), new ActionRunnable2(this, 5));
            selector.large = true;
            // rebuild runs only when the selector reports itself laid out.
            if (selector.laidOut) {
                selector.rebuild();
            }
            typeSelector = selector;
            LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            typeParams.topMargin = dp(19.2f);
            dialog.contentLayout.addView(selector, typeParams);
        }

        // Size line shared by the full phone layout and the local/USB layouts of both modes.
        sizeView = createText("", 14.464f, 0xB3FFFFFF);
        QuickControlsPanel.applyTextStyle(sizeView, 14.464f, 23.8656f, activity.uiScale, 0xB3FFFFFF);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        sizeParams.topMargin = dp(10.24f);
        dialog.contentLayout.addView(sizeView, sizeParams);
        if (!wallpaperMode) {
            TextView note = createText(activity.selectByMode(
                    "图片输入不超过 60 MB；素材库不再限定数量与总容量，受可用存储空间限制。视频不预设文件大小或帧率上限，播放取决于电视解码能力。",
                    "Images up to 60 MB. Library size depends on available storage. Videos have no fixed size or frame-rate limit; playback depends on device support."),
                    14.464f, 0xB3FFFFFF);
            QuickControlsPanel.applyTextStyle(note, 14.464f, 23.8656f, activity.uiScale, 0xB3FFFFFF);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            noteParams.topMargin = dp(19.2f);
            dialog.contentLayout.addView(note, noteParams);
        }
        // Wallpaper local/USB layout: the action bar shows only when there is something to save,
        // with a single save button, and the method returns before the full layout's buttons.
        if (wallpaperMode) {
            noticeView = createText(noticeText, 15.36f, 0xFFFFFFFF);
            noticeView.setTag("import-notice");
            dialog.contentLayout.addView(noticeView);
            dialog.setActionsVisible(selectedMedia != null || !selectedId.isEmpty());
            saveButton = dialog.addButtonToBar(activity.selectByMode(
                    "保存壁纸", "Save wallpaper"), new ActionRunnable2(this, 6));
            saveButton.setTag("import-save");
            updateButtons();
            focusTag(focusedTag);
            return;
        }
        noticeView = createText(noticeText, 15.36f, 0xFFFFFFFF);
        noticeView.setTag("import-notice");
        dialog.contentLayout.addView(noticeView);
        // The close or cancel button stays enabled unless a save is running.
        dialog.addButtonToBar(sourceType.equals("phone")
                ? activity.selectByMode("关闭", "Close")
                : activity.selectByMode("取消", "Cancel"), new ActionRunnable2(this, 7)).setEnabled(!saving);
        saveButton = dialog.addButtonToBar(sourceType.equals("phone")
                ? activity.selectByMode("完成", "Done") : activity.selectByMode("仅保存", "Save only"),
                new ActionRunnable2(this, 8));
        saveButton.setTag("import-save");
        applyButton = dialog.addButtonToBar(sourceType.equals("phone")
                ? activity.selectByMode("使用所选素材", "Use selected media")
                : mode.equals("screensaver")
                ? activity.selectByMode("导入并用于屏保", "Import and use for screensaver")
                : activity.selectByMode("导入并用于桌面", "Import and use for desktop"), new ActionRunnable2(this, 0));
        applyButton.setTag("import-apply");
        activity.styleToggleButton(applyButton, true);
        // Resets the typeface on every bar button. The cast expects each child of the bar to be a
        // TextView.
        for (int i = 0; i < dialog.buttonBar.getChildCount(); i++) {
            ((TextView) dialog.buttonBar.getChildAt(i)).setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }
        updateButtons();
    }

    /**
     * Requires dialog to be non-null. The target is the current source tab unless a tag is given
     * that is not a different source's tab. With sourceType "local": "import-source-usb" gives
     * "import-source-local", "import-name" stays "import-name", and "" gives the local tab.
     */
    public final void focusTag(String tag) {
        SheetDialog currentDialog = dialog;
        String target = "import-source-" + sourceType;
        if (!tag.isEmpty() && (!tag.startsWith("import-source-") || tag.equals(target))) {
            target = tag;
        }
        String expectedSource = sourceType;
        // Posting to the content layout runs the focus change after the queued layout of the new
        // views. The task receives the dialog and source so it has them when it runs.
        dialog.contentLayout.post(new DispatchTask(
                this, currentDialog, expectedSource, target, 6));
    }

    public final void submit(boolean apply) {
        // Runs only when idle and something is selected.
        if (!saving && !receiving.get() && (selectedMedia != null || !selectedId.isEmpty())) {
            readNameField();
            // A new draft needs a non-blank name, while an already saved item keeps its name.
            if (selectedId.isEmpty() && fileName.trim().isEmpty()) {
                noticeText = activity.selectByMode("请填写文件名称", "Enter a file name");
                updateButtons();
                return;
            }
            // Set before the rebuild so the recreated controls come out disabled.
            saving = true;
            int token = generation;
            // The draft, name and id are captured now, so edits made during the save cannot reach
            // the job.
            MediaDraft media = selectedMedia;
            String name = fileName;
            String id = selectedId;
            rebuildViews();
            executor.execute(new BackgroundJob(this, id, media, name, token, apply));
        }
    }

    public final void startQrServer() {
        // Requires an open dialog, no work in progress and the phone source.
        if (dialog != null && !saving && !receiving.get() && sourceType.equals("phone")) {
            readNameField();
            // Stops any previous server and bumps generation before the new token is taken below.
            resetSession();
            sessionExpired = false;
            // Clearing the URL makes the status line show the starting text until a new URL is
            // set.
            uploadCode = "";
            uploadUrl = "";
            noticeText = "";
            // With no local address, a notice is shown instead. Because session is null and the
            // notice is non-empty, updateButtons shows the restart button.
            if ((localAddress = DeviceInfo.findLocalIpAddress(activity)) == null) {
                noticeText = activity.selectByMode("请先连接局域网，再重新开启",
                        "Connect to the local network, then start again");
                updateButtons();
                return;
            }
            int token = generation;
            String address = localAddress;
            updateButtons();
            executor.execute(new app.core.TaskRunnable(this, token, address, 14));
        }
    }

    public final void resetSession() {
        // Invalidates every token captured before this call.
        generation++;
        // Drops any pending refresh posts for the old session.
        handler.removeCallbacks(refreshTask);
        UploadServer session = this.session;
        if (session != null) {
            session.stop();
            this.session = null;
        }
        if (qrBitmap != null) {
            ImageView view = qrView;
            if (view != null) {
                // Detaches the bitmap from the view before recycling it, so the view is not left
                // holding a recycled bitmap.
                view.setImageDrawable(null);
            }
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    public final TextView createText(String text, float designSp, int color) {
        // The size passed here is replaced by setTextSize below, which uses dp(designSp).
        TextView view = activity.createTextView(text, 12);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(designSp));
        view.setTextColor(color);
        return view;
    }

    public final void updateButtons() {
        MediaDraft media = selectedMedia;
        // && binds tighter than ||, so the rule reads: a draft whose video-ness matches mediaType,
        // or a saved id, and in both cases no work running. A draft without video info under
        // "image" gives false == false, so it is ready. The same draft under "video" is not ready.
        boolean ready = (media != null && ((ImageInfo) media.mime != null) == mediaType.equals("video")
                || !selectedId.isEmpty()) && !saving && !receiving.get();
        AlphaFadeView saveButton = this.saveButton;
        if (saveButton != null) {
            saveButton.setEnabled(ready);
        }
        AlphaFadeView applyButton = this.applyButton;
        if (applyButton != null) {
            applyButton.setEnabled(ready);
            applyButton.setAlpha(1.0f);
        }
        if (saveButton != null) {
            saveButton.setAlpha(1.0f);
        }
        // The name and type controls follow this rule, and source buttons also stay enabled with a
        // selection in wallpaper mode.
        boolean editable = !saving && !receiving.get() && selectedId.isEmpty();
        for (AlphaFadeView source : sourceButtons) {
            source.setEnabled(!saving && !receiving.get() && (selectedId.isEmpty() || mode.equals("wallpaper")));
            source.setAlpha(1.0f);
        }
        EditText nameField = this.nameField;
        if (nameField != null) {
            nameField.setEnabled(editable);
        }
        OptionSelector typeSelector = this.typeSelector;
        if (typeSelector != null) {
            setEnabledRecursive(typeSelector, editable);
        }
        AlphaFadeView cancelButton = this.cancelButton;
        if (cancelButton != null) {
            cancelButton.setEnabled(!saving);
        }
        AlphaFadeView restartButton = this.restartButton;
        if (restartButton != null) {
            // Restart shows only when no session exists and there is either a notice or an expired
            // session.
            restartButton.setVisibility(session == null && (!noticeText.isEmpty() || sessionExpired)
                    ? View.VISIBLE : View.GONE);
        }
        ThemeInfo theme = WallpaperStore.getInstance(activity).copyCatalog().findEntry(selectedId);
        TextView sizeView = this.sizeView;
        if (sizeView != null) {
            String text;
            StringBuilder builder;
            long bytes;
            // With no draft, the size line comes from the catalog entry of selectedId, or reports
            // that nothing is selected. A draft is shown as kind, width × height, then the
            // formatted size.
            if (selectedMedia == null) {
                if (theme == null) {
                    text = activity.selectByMode("尚未选择素材", "No media selected");
                } else {
                    builder = new StringBuilder();
                    builder.append(theme.isVideo()
                            ? activity.selectByMode("视频", "Video") : activity.selectByMode("图片", "Image"));
                    builder.append("  ");
                    builder.append(theme.width);
                    builder.append(" × ");
                    builder.append(theme.height);
                    builder.append("  ");
                    bytes = theme.timestamp;
                    text = builder.append(StorageFiles.formatSize(bytes)).toString();
                }
            } else {
                builder = new StringBuilder();
                builder.append((ImageInfo) selectedMedia.mime == null
                        ? activity.selectByMode("图片", "Image") : activity.selectByMode("视频", "Video"));
                builder.append("  ");
                builder.append(selectedMedia.width);
                builder.append(" × ");
                builder.append(selectedMedia.height);
                builder.append("  ");
                // A draft without a file reports 0 bytes.
                bytes = selectedMedia.findFile() == null ? 0L : selectedMedia.findFile().length();
                text = builder.append(StorageFiles.formatSize(bytes)).toString();
            }
            sizeView.setText(text);
        }
        TextView noticeView = this.noticeView;
        if (noticeView != null) {
            // While receiving, the receiving text replaces noticeText. An empty result hides the
            // view.
            noticeView.setText(receiving.get()
                    ? activity.selectByMode("正在接收素材…", "Receiving media…") : noticeText);
            noticeView.setVisibility(noticeView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
        // In wallpaper mode the size line is hidden until a draft or catalog entry exists.
        if (this.sizeView != null && mode.equals("wallpaper")) {
            this.sizeView.setVisibility(selectedMedia == null && theme == null ? View.GONE : View.VISIBLE);
        }
        TextView statusView = this.statusView;
        if (statusView != null) {
            // Without a URL, the status shows the starting text, or with a notice it shows blank
            // in wallpaper mode and the notice otherwise. With a URL, wallpaper mode shows it
            // alone and the full layout appends the connection code.
            statusView.setText(uploadUrl.isEmpty()
                    ? noticeText.isEmpty() ? activity.selectByMode("正在开启上传…", "Starting upload…")
                    : mode.equals("wallpaper") ? "" : noticeText
                    : mode.equals("wallpaper") ? uploadUrl
                    : uploadUrl + "  " + activity.selectByMode("连接码", "Code") + "  " + uploadCode);
        }
    }

    public final int dp(float designPx) {
        // Design pixels are scaled by 0.75 before the activity's conversion, so dp(19.2f) becomes
        // toPixels(14.4f).
        return activity.toPixels(designPx * 0.75f);
    }

    public final String errorMessage(Throwable error) {
        // A message-less error falls back to a generic retry text.
        return error.getMessage() == null
                ? activity.selectByMode("操作未完成，请重试", "Operation not completed. Try again.") : error.getMessage();
    }
}
