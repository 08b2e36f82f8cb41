package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The greeting editor of the desktop settings page: a sheet that edits the home screen's greeting
 * text and avatar. The text is typed on the TV or sent from a phone through a QR session
 * (QrRequest); the avatar is uploaded from a phone (UploadController with its AvatarUploadPanel)
 * and staged in AvatarStore until Save writes both through QuizSettingsStore (AvatarSaveTask).
 */
public final class GreetingDialog {
    public final AppManagementActivity activity;
    public final QuizSettingsStore settings;
    /** Greeting shown while none is saved. */
    public final String defaultText;
    /** Run after a successful save, so the page shows the new values. */
    public final Runnable homeTask;
    public final AvatarStore avatarStore;
    public final UploadController avatarLoader;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PollingTask sessionTimeout = new PollingTask(12, this);

    public SheetDialog dialog;
    public LinearLayout content;
    public EditText inputField;
    public TextView statusText;
    public AlphaFadeView greetingToggle;
    public AlphaFadeView avatarToggle;
    public AlphaFadeView avatarButton;
    public AlphaFadeView removeAvatarButton;
    public AlphaFadeView phoneButton;
    public AlphaFadeView confirmButton;
    public LinearLayout avatarArea;

    // The phone input panel, present while a phone session is shown.
    public LinearLayout previewPanel;
    public RoundedImageView avatarImage;
    public TextView statusMessage;
    public TextView networkLabel;
    public TextView hintText;
    public AlphaFadeView reconnectButton;
    public AlphaFadeView backButton;
    public QrRequest pendingTask;
    public String networkName;
    /** Raised whenever a phone session is cancelled; results carrying an older value are dropped. */
    public volatile int requestId;

    /** The saved greeting text when the dialog opened; the save fails if it changed elsewhere. */
    public String baseText;
    public boolean greetingEnabled;
    public boolean avatarEnabled;
    /** The avatar the dialog shows: the saved one or one staged from the phone. */
    public File avatarFile;
    public String pendingFocus;
    public boolean busy;
    /** Set when the dialog closed during a save, so that save's result is not shown. */
    public boolean dirty;
    public boolean closing;
    public boolean destroyed;
    public boolean backHeld;

    public GreetingDialog(AppManagementActivity activity, QuizSettingsStore settings, String defaultText,
            Runnable homeTask) {
        this.activity = activity;
        this.settings = settings;
        this.defaultText = defaultText;
        this.homeTask = homeTask;
        this.avatarStore = new AvatarStore(activity);
        this.avatarLoader = new UploadController(activity, avatarStore, new AvatarReceiver(this));
    }

    public String localize(String chinese, String english) {
        return activity.useChineseText ? chinese : english;
    }

    /** Opens the sheet with the saved greeting; does nothing while it is open or the page is gone. */
    public void show() {
        if (destroyed || dialog != null) return;
        closing = false;
        if (!busy) dirty = false;
        pendingFocus = null;
        baseText = settings.getGreetingText("");
        greetingEnabled = settings.isGreetingEnabled();
        avatarEnabled = ((SharedPreferences) settings.primary).getBoolean("greeting-avatar-enabled", false);
        String avatarName = settings.getGreetingAvatarFile();
        File saved = AvatarStore.isValidFileName(avatarName) ? new File(avatarStore.directory, avatarName) : null;
        avatarFile = saved != null && saved.isFile() ? saved : null;

        SheetDialog sheet = new SheetDialog(activity, localize("问候语与头像", "Greeting and avatar"), null);
        dialog = sheet;
        content = sheet.contentLayout;
        greetingToggle = createButton("", "greeting-toggle", null, greetingEnabled);
        greetingToggle.setOnClickListener(new ToggleClickListener(this, 0));
        content.addView(greetingToggle, new LinearLayout.LayoutParams(-1, activity.toPixels(38.4F)));
        inputField = activity.createInputField(settings.getGreetingText(defaultText),
                localize("最多8个字", "Up to 8 characters"));
        inputField.setTag("greeting-text");
        inputField.setOnKeyListener(new KeyHandler(5, this));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = activity.toPixels(9.6F);
        content.addView(inputField, inputParams);
        phoneButton = createButton(localize("手机输入", "Type on phone"), "greeting-phone", new GreetingTask(this, 5), false);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-2, activity.toPixels(34.56F));
        phoneParams.topMargin = activity.toPixels(9.6F);
        content.addView(phoneButton, phoneParams);

        LinearLayout avatarRow = activity.createRow();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, activity.toPixels(34.56F));
        rowParams.topMargin = activity.toPixels(14.4F);
        content.addView(avatarRow, rowParams);
        avatarToggle = createButton("", "greeting-avatar-toggle", null, avatarEnabled);
        avatarToggle.setOnClickListener(new ToggleClickListener(this, 1));
        avatarRow.addView(avatarToggle, new LinearLayout.LayoutParams(-2, -1));
        avatarButton = createButton("", "greeting-avatar-upload", new GreetingTask(this, 6), false);
        avatarRow.addView(avatarButton, new LinearLayout.LayoutParams(-2, -1));
        removeAvatarButton = createButton(localize("移除头像", "Remove avatar"), "greeting-avatar-remove",
                new GreetingTask(this, 7), false);
        avatarRow.addView(removeAvatarButton, new LinearLayout.LayoutParams(-2, -1));
        avatarArea = activity.createColumn();
        content.addView(avatarArea, new LinearLayout.LayoutParams(-1, -2));
        statusText = activity.createDimmedText("", 11);
        statusText.setVisibility(View.GONE);
        content.addView(statusText);

        AlphaFadeView cancel = sheet.addButtonToBar(localize("取消", "Cancel"), new GreetingTask(this, 4));
        cancel.setId(View.generateViewId());
        cancel.setTag("greeting-cancel");
        confirmButton = sheet.addButtonToBar(localize("保存", "Save"), new GreetingTask(this, 0));
        confirmButton.setId(View.generateViewId());
        confirmButton.setTag("greeting-save");
        sheet.dialog.setOnKeyListener(new DialogKeyListener(8, this));
        sheet.dialog.setOnDismissListener(new DismissHandler3(7, this));
        refreshState();
        sheet.show(greetingToggle);
    }

    /** Dismisses the sheet; {@code deferred} lets a phone request still in flight finish first. */
    public void closeDialog(boolean deferred) {
        if (dialog == null) return;
        closing = true;
        // A save still running belongs to this opening of the dialog only.
        dirty = busy;
        resetPreview(deferred);
        dialog.dialog.dismiss();
    }

    /**
     * A button with its own view id (for focus links) and a string tag; {@code selected} gives it
     * the filled look of a switched-on toggle.
     */
    public AlphaFadeView createButton(String text, String tag, Runnable action, boolean selected) {
        AlphaFadeView button = activity.createButton(text, action);
        button.setId(View.generateViewId());
        button.setTag(tag);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 11.712F);
        button.setPadding(activity.toPixels(13.71F), 0, activity.toPixels(13.71F), 0);
        activity.styleToggleButton(button, selected);
        return button;
    }

    /** Brings the views in line with the draft: toggles, avatar buttons and what may be pressed. */
    public void refreshState() {
        if (dialog == null) return;
        boolean editable = !busy;
        greetingToggle.setText(greetingEnabled ? localize("显示问候语：开", "Show greeting: On")
                : localize("显示问候语：关", "Show greeting: Off"));
        activity.styleToggleButton(greetingToggle, greetingEnabled);
        avatarToggle.setText(avatarEnabled ? localize("显示头像：开", "Show avatar: On")
                : localize("显示头像：关", "Show avatar: Off"));
        activity.styleToggleButton(avatarToggle, avatarEnabled);
        avatarButton.setText(avatarFile == null ? localize("上传头像", "Upload avatar")
                : localize("更换头像", "Replace avatar"));
        removeAvatarButton.setVisibility(avatarFile == null ? View.GONE : View.VISIBLE);
        for (View view : new View[] {greetingToggle, inputField, phoneButton, avatarToggle, avatarButton,
                removeAvatarButton, confirmButton}) {
            view.setEnabled(editable);
        }
    }

    /** Starts a new phone session: a QrRequest server on the local address, shown as a QR code. */
    public void connectPhone() {
        cancelPending(false);
        if (dialog == null || previewPanel == null) return;
        int generation = requestId;
        reconnectButton.setVisibility(View.GONE);
        avatarImage.setImageDrawable(null);
        networkLabel.setText("");
        statusMessage.setText(localize("正在连接…", "Connecting…"));
        hintText.setText(localize("同一局域网连接  接收后仍需保存", "Same local network  Save after receiving"));
        String address = DeviceInfo.findLocalIpAddress(activity);
        networkName = address;
        if (address == null) {
            statusMessage.setText(R.string.error_no_network);
            reconnectButton.setVisibility(View.VISIBLE);
            return;
        }
        executor.execute(new ThreadTask(this, generation, address, inputField.getText().toString(), 23));
    }

    /**
     * Ends the phone session, if any. {@code deferred} keeps the server up until its open
     * requests finish (used while answering the phone's own request).
     */
    public void cancelPending(boolean deferred) {
        requestId++;
        mainHandler.removeCallbacks(sessionTimeout);
        QrRequest server = pendingTask;
        pendingTask = null;
        if (server == null) return;
        if (deferred) {
            server.closeWhenIdle();
        } else {
            server.stop();
        }
    }

    /** Closes the phone input panel and its session. */
    public void resetPreview(boolean deferred) {
        cancelPending(deferred);
        LinearLayout panel = previewPanel;
        if (panel == null) return;
        previewPanel = null;
        avatarImage.setImageDrawable(null);
        if (content != null) content.removeView(panel);
        avatarImage = null;
        statusMessage = null;
        networkLabel = null;
        hintText = null;
        reconnectButton = null;
        backButton = null;
        refreshState();
    }

    public void hideKeyboard() {
        if (inputField == null) return;
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /** Drops the staged avatar; a file other than the saved avatar is deleted. */
    public void discardAvatarFile() {
        File file = avatarFile;
        avatarFile = null;
        if (file != null && !file.getName().equals(settings.getGreetingAvatarFile())) {
            AvatarStore.deleteQuietly(file);
        }
    }
}
