package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DispatchRunnable;
import app.dispatch.SwitchDispatcher;

import home.quiet.tv.FileTransferPreviewActivity;
import home.quiet.tv.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several roles under one name, picked by the constructor:
 * <ul>
 * <li>the device-adaptation rules of this TV ({@link #of}, {@link #get}, {@link #loadPresets},
 * {@code new DeviceRules(json)}): {@code profile} is the device entry that matches the build
 * (fingerprint, brand, model), with its "home" block and per-package "apps" entries;</li>
 * <li>kind 2: the dialog style of a host page (sizes in the page's dp, keys, titles, fields);</li>
 * <li>{@code new DeviceRules()}: a diagnostic text report of "name：value" lines, the
 * separator of {@link DeviceReport#appendLine};</li>
 * <li>kind 3: the import-type choice (image or video) of a media import dialog;</li>
 * <li>kind 5: the video callback of a received file's preview ({@code host}, a
 * FileTransferPreviewActivity);</li>
 * <li>kind 7: the parser of an app-icon upload session ({@code host}, an AvatarUploadSession);</li>
 * <li>other kinds: a holder of the object ({@code host}) a callback belongs to.</li>
 * </ul>
 */
public class DeviceRules implements TextChannel, ControlListener, fi.iki.elonen.NanoHTTPD.AsyncRunner, StreamParser, PanelController {
    /** The last drawing report of the home screen in this process (null until collected). */
    public static volatile String rulesSource;

    public final int kind;
    public Object profile;
    public Object host;
    public Object activity;
    public Object task;
    public Object output;
    public Object text;

    /** Rules from a rules JSON ({"schema":1,"devices":[...]}); no match gives a null profile. */
    public DeviceRules(String json) {
        this.kind = 0;
        this.profile = matchDevice(json);
    }

    public DeviceRules(int kind, Object host) {
        this.kind = kind;
        this.host = host;
        if (kind == 2) activity = host;
    }

    /** A diagnostic report. */
    public DeviceRules() {
        this.kind = 4;
        StringBuilder builder = new StringBuilder();
        output = builder;
        text = builder;
    }

    // ------------------------------------------- kind 10: a VideoSession's local player
    // The local player reports here what the wallpaper service would send as messages 12, 19, 13,
    // 18 and 14; each goes where VideoSession.handleMessage sends the matching message.

    // ------------------------------------------- kind 5: a received video's preview
    // The first frame hides the poster and allows applying; a lost frame shows the poster again;
    // an error stops the video and says why, with the poster left in place.

    @Override public void postAction(Runnable action) {
        action.run();
    }

    @Override public void refresh() {
        if (kind != 5) return;
        FileTransferPreviewActivity preview = (FileTransferPreviewActivity) host;
        if (!preview.destroyed) preview.previewImage.setVisibility(android.view.View.VISIBLE);
    }

    @Override public void hide() {
        if (kind == 5) {
            FileTransferPreviewActivity preview = (FileTransferPreviewActivity) host;
            if (preview.destroyed) return;
            preview.previewImage.setVisibility(android.view.View.GONE);
            preview.applyButton.setEnabled(true);
            return;
        }
        VideoSession session = (VideoSession) host;
        if (!session.released) session.callbacks.hide();
    }

    @Override public void onHide() {
    }

    @Override public void onProgress(float pixelRatio, int width, int height) {
        VideoSession session = (VideoSession) host;
        if (!session.released) session.callbacks.onProgress(pixelRatio, width, height);
    }

    @Override public void onShow() {
        VideoSession session = (VideoSession) host;
        if (!session.released && !session.tryHardwareFallback("video_decode_error")) session.callbacks.setVisibility(2);
    }

    @Override public void onVisibilityChanged(boolean hardwareDecode) {
        ((VideoSession) host).hardwareDecode = hardwareDecode;
    }

    @Override public void setVisibility(int visibility) {
        if (kind == 5) {
            FileTransferPreviewActivity preview = (FileTransferPreviewActivity) host;
            if (preview.destroyed) return;
            preview.previewController.disable();
            preview.previewImage.setVisibility(android.view.View.VISIBLE);
            preview.statusText.setText(app.core.StatusCodes.buildErrorMessage(visibility, true));
            return;
        }
        VideoSession session = (VideoSession) host;
        if (!session.released) session.callbacks.setVisibility(visibility);
    }

    // ----------------------------------------------------------------------------- rules role

    public static JSONObject matchDevice(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONArray devices = new JSONObject(json).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (!device.optString("fingerprint").equals(Build.FINGERPRINT) || Build.FINGERPRINT == null
                        || Build.FINGERPRINT.isEmpty()) continue;
                if (device.has("brand") && !device.getString("brand").equalsIgnoreCase(Build.BRAND)) continue;
                if (device.has("model") && !device.getString("model").equals(Build.MODEL)) continue;
                return device;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /** The rules the computer stored ("device-adaptation"), else the bundled presets. */
    public static DeviceRules of(Context context) {
        String stored = context.getSharedPreferences("device-adaptation", Context.MODE_PRIVATE).getString("rules", "");
        DeviceRules rules = new DeviceRules(stored);
        return rules.profile != null ? rules : loadPresets(context);
    }

    public static DeviceRules get(Context context) {
        return of(context);
    }

    public static DeviceRules loadDeviceRules(Context context) {
        return of(context);
    }

    /** Bundled presets (assets/device-rules.json); none give rules without a profile. */
    public static DeviceRules loadPresets(Context context) {
        try (InputStream in = context.getAssets().open("device-rules.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
            return new DeviceRules(bytes.toString("UTF-8"));
        } catch (IOException e) {
            return new DeviceRules("");
        }
    }

    /** Observation targets are flattened component names, at most 16. */
    public static void validateTargets(JSONArray targets) throws JSONException {
        if (targets.length() > 16) throw new JSONException("观察目标过多");
        for (int i = 0; i < targets.length(); i++) {
            String target = targets.getString(i);
            if (android.content.ComponentName.unflattenFromString(target) == null) {
                throw new JSONException("观察目标无效：" + target);
            }
        }
    }

    public JSONObject homeBlock() {
        return profile == null ? null : ((JSONObject) profile).optJSONObject("home");
    }

    public String getHomeComponent() {
        JSONObject home = homeBlock();
        return home == null ? "" : home.optString("component", "");
    }

    public String getHome() {
        return getHomeComponent();
    }

    public boolean isHomeFlagSet(String flag) {
        JSONObject home = homeBlock();
        return home != null && home.optBoolean(flag);
    }

    /** The home rules apply to this user and this installed version of the home. */
    public boolean matchesHomeUserVersion(int user, long versionCode) {
        JSONObject home = homeBlock();
        if (home == null) return false;
        JSONArray users = home.optJSONArray("users");
        boolean userOk = users == null ? user == 0 : contains(users, user);
        JSONArray versions = home.optJSONArray("versionCodes");
        return userOk && (versions == null ? home.optLong("versionCode", -1L) == versionCode : contains(versions, versionCode));
    }

    public static boolean contains(JSONArray values, long value) {
        for (int i = 0; i < values.length(); i++) if (values.optLong(i, Long.MIN_VALUE) == value) return true;
        return false;
    }

    /** The rules' entry for an app (purpose, impact, actions, versions, boot ad), or null. */
    public JSONObject findEntry(String packageName) {
        JSONObject apps = profile == null ? null : ((JSONObject) profile).optJSONObject("apps");
        return apps == null ? null : apps.optJSONObject(packageName);
    }

    public JSONObject findAppEntry(String packageName) {
        return findEntry(packageName);
    }

    public boolean hasAction(String packageName, String action) {
        JSONObject entry = findEntry(packageName);
        JSONArray actions = entry == null ? null : entry.optJSONArray("actions");
        if (actions == null) return false;
        for (int i = 0; i < actions.length(); i++) if (action.equals(actions.optString(i))) return true;
        return false;
    }

    public boolean allows(String packageName, String action) {
        return hasAction(packageName, action);
    }

    public boolean hasVersionLimit(String packageName) {
        JSONObject entry = findEntry(packageName);
        return entry != null && entry.has("versionCodes");
    }

    public boolean supportsVersion(String packageName, long versionCode) {
        JSONObject entry = findEntry(packageName);
        JSONArray versions = entry == null ? null : entry.optJSONArray("versionCodes");
        return versions != null && contains(versions, versionCode);
    }

    public boolean isBootAd(String packageName) {
        JSONObject entry = findEntry(packageName);
        return entry != null && entry.optBoolean("bootAd");
    }

    /** A boot-ad app installed at the install time the rules name ("installTime"). */
    public boolean isBootAdVersion(String packageName, long installTime) {
        JSONObject entry = findEntry(packageName);
        return entry != null && entry.optBoolean("bootAd") && entry.optLong("installTime", -1L) == installTime;
    }

    // ------------------------------------------------------------------------ dialog style (2)

    public HostActivity page() {
        return (HostActivity) host;
    }

    public int dp(float value) {
        return page().toPixels(value);
    }

    public int toPixels(float value) {
        return page().toPixels(value);
    }

    /** A text size in pixels for a design font size (0.75 px per unit at scale 1, as elsewhere). */
    public float scale(float size) {
        return size * 0.75f * page().uiScale;
    }

    public void addSpacer(LinearLayout parent, float heightDp) {
        page().addSpacer(parent, heightDp);
    }

    public RoundedDrawable createBackground(int fillColor, int strokeColor, float radius, boolean darkFill) {
        return new RoundedDrawable(page().uiScale, radius, radius, fillColor, strokeColor, false, darkFill);
    }

    public TextView createTitle(String value, float size, float lineHeight, int color) {
        TextView view = createLabel(value, size, lineHeight, color);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    public TextView createLabel(String value, float size, float lineHeight, int color) {
        TextView view = page().createTextView(value, 12);
        QuickControlsPanel.applyBaseTextStyle(view, size, lineHeight, page().uiScale, color);
        return view;
    }

    public TextView createText(String value, float size, int color, int gravity) {
        TextView view = createLabel(value, size, size * 1.4f, color);
        view.setGravity(gravity);
        return view;
    }

    public AlphaFadeView createKey(Runnable action, String label, boolean selected) {
        AlphaFadeView key = page().createButton(label, action);
        setKeyLabel(key, label, selected);
        return key;
    }

    public void styleKey(AlphaFadeView key) {
        key.setBackgroundDrawable(createBackground(285212671, 587202559, 9.6f, false));
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(19.2f));
        key.setGravity(Gravity.CENTER);
    }

    public void setKeyLabel(Button key, String label, boolean selected) {
        key.setText(selected ? "✓ " + label : label);
        key.setSelected(selected);
        key.setTextColor(selected ? Color.WHITE : 0xB3FFFFFF);
    }

    /** A digits-only field of at most {@code maxLength} characters. */
    public EditText createInputField(int maxLength, String value, String hint) {
        EditText field = page().createInputField(value, hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(19.2f));
        return field;
    }

    /**
     * The on-screen digit pad of the usage-limit sheet: rows 1–3, 4–6, 7–9 and "清空 0 退格".
     * Keys, and the remote's digit keys, type into whichever of the hours and minutes fields was
     * chosen last (hours until one was); the first key after choosing a field replaces its text.
     * The keypad's tag holds its twelve keys.
     */
    public LinearLayout buildKeypad(PromptDialog prompt, EditText hours, EditText minutes) {
        EditText[] fields = {hours, minutes};
        EditText[] target = {hours};
        boolean[] replace = {false};
        Button[] keys = new Button[12];
        SwitchDispatcher typing = new SwitchDispatcher(target, replace, 4);
        LinearLayout pad = new LinearLayout(page());
        pad.setOrientation(LinearLayout.VERTICAL);
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "退格"};
        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
            LinearLayout row = new LinearLayout(page());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                int index = rowIndex * 3 + column;
                AlphaFadeView key = createKey(new DispatchRunnable(typing, labels[index], 29), labels[index], false);
                styleKey(key);
                key.setId(android.view.View.generateViewId());
                key.setOnKeyListener(new DpadKeyListener(index, target, keys, prompt));
                keys[index] = key;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56f), dp(44f));
                params.setMargins(dp(3f), dp(3f), dp(3f), dp(3f));
                row.addView(key, params);
            }
            pad.addView(row);
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].setOnKeyListener(new DpadKeyListener(keys, fields[i], fields, i));
            fields[i].setOnClickListener(new SelectionClickListener(target, fields[i], replace, fields, keys));
            fields[i].setOnFocusChangeListener(new FocusChangeListener2(target, fields[i], replace, fields));
        }
        pad.setTag(keys);
        prompt.dialog.setOnKeyListener(new KeyDismissListener(pad, typing, 0));
        return pad;
    }

    /** Up from the sheet's bottom buttons leads into the keypad's last row. */
    public static void linkFocusUp(PromptDialog prompt, LinearLayout keypad) {
        LinearLayout lastRow = (LinearLayout) keypad.getChildAt(keypad.getChildCount() - 1);
        int up = lastRow.getChildAt(1).getId();
        for (int i = 0; i < prompt.buttonRow.getChildCount(); i++) {
            prompt.buttonRow.getChildAt(i).setNextFocusUpId(up);
        }
    }

    // ------------------------------------------------------------ media import type (kind 3)

    @Override
    public String read() {
        return ((MediaImportDialog) host).mediaType;
    }

    @Override
    public void write(String text) {
        ((MediaImportDialog) host).mediaType = "video".equals(text) ? "video" : "image";
    }

    // ---------------------------------------------------------------------- diagnostic report

    public StringBuilder report() {
        return (StringBuilder) output;
    }

    public void appendLine(String name, String value) {
        report().append(name).append('\uff1a').append(value).append('\n');
    }

    public void append(String name, String value) {
        appendLine(name, value);
    }

    /** Describes how the home screen draws (collected when its diagnostic view first draws). */
    public void collect(HomeActivity home, android.view.View view) {
        appendLine("首页窗口硬件加速", Boolean.toString(view.isHardwareAccelerated()));
        appendLine("首页视图尺寸", formatSize(view.getWidth(), view.getHeight()));
        DisplayMetrics metrics = home.getResources().getDisplayMetrics();
        appendLine("首页显示参数", describeMetrics(metrics));
    }

    /** Window and display facts of a page, for the diagnostic export. */
    public void appendDiagnostics(android.app.Activity page, android.view.View decor) {
        appendLine("窗口硬件加速", Boolean.toString(decor.isHardwareAccelerated()));
        appendLine("窗口视图尺寸", formatSize(decor.getWidth(), decor.getHeight()));
        appendLine("显示参数", describeMetrics(page.getResources().getDisplayMetrics()));
        appendLine("首页最近绘制", rulesSource == null ? "未采集" : "已采集");
    }

    // ------------------------------------------------------------------- home screen (kind 12)

    /**
     * Screensaver standby on the home screen: while the screensaver shows the weather, the screen
     * is kept on; otherwise the system may sleep as usual.
     */
    public void setStandbyMode(boolean keepScreenOn) {
        android.view.Window window = ((HomeActivity) host).getWindow();
        if (keepScreenOn) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The screensaver closed: the home screen refreshes its header and status. */
    public void updateHomeState() {
        ((HomeActivity) host).refreshChrome();
    }

    public static String formatSize(int width, int height) {
        return width + "x" + height;
    }

    public static String describeMetrics(DisplayMetrics metrics) {
        return formatSize(metrics.widthPixels, metrics.heightPixels) + " density=" + metrics.density
                + " dpi=" + metrics.densityDpi + " scaledDensity=" + metrics.scaledDensity;
    }

    // ------------------------------------------- kinds 1 and 8: a LAN server's connection runner
    // host is the ChildBridgeServer (kind 1) or the PairingServer2 (kind 8); each
    // connection runs on its own daemon thread, at most four at once.

    private java.util.HashSet connectionSet() {
        return kind == 1 ? ((ChildBridgeServer) host).seen : ((PairingServer2) host).seenTokens;
    }

    private boolean serverStopping() {
        return kind == 1 ? ((ChildBridgeServer) host).stopping : ((PairingServer2) host).stopped;
    }

    @Override public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        java.util.HashSet set = connectionSet();
        synchronized (set) {
            if (serverStopping() || set.size() >= 4) {
                handler.close();
                return;
            }
            set.add(handler);
        }
        Thread thread = new Thread(handler, kind == 1 ? "child-bridge-http" : "phone-settings-http");
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        java.util.HashSet set = connectionSet();
        synchronized (set) {
            set.remove(handler);
        }
    }

    @Override public void closeAll() {
        java.util.HashSet set = connectionSet();
        synchronized (set) {
            for (Object handler : new java.util.ArrayList<Object>(set)) {
                ((fi.iki.elonen.NanoHTTPD.ClientHandler) handler).close();
            }
            set.clear();
        }
    }

    // ------------------------------------------ kind 7: an app-icon upload session's parser
    // host is the AvatarUploadSession. The phone's image becomes the app's icon in the chosen shape
    // (AppHelpers.writeIconImage), recorded in the CoverStore against the cover name the session
    // started from (applyOnUpload); the session then finishes (UploadTask's last kind). Videos are
    // refused.

    @Override
    public String parseSection(java.io.BufferedInputStream input, long length, String name, String shape,
            TimedStopCondition condition) throws IOException {
        AvatarUploadSession session = (AvatarUploadSession) host;
        String iconShape = shape == null ? session.platform : shape;
        session.throwIfEnded(condition);
        CoverStore covers = session.repository;
        covers.ensureDir();
        java.io.File incoming = java.io.File.createTempFile("incoming-", ".tmp", (java.io.File) covers.coverDir);
        java.io.File icon = covers.newCoverFile();
        boolean applied = false;
        try {
            try (java.io.OutputStream output = new java.io.FileOutputStream(incoming)) {
                byte[] buffer = new byte[16384];
                long left = length;
                while (left > 0) {
                    session.throwIfEnded(condition);
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) throw new IOException("图片传输未完成 / Incomplete upload");
                    output.write(buffer, 0, read);
                    left -= read;
                }
            }
            AppHelpers.writeIconImage(incoming, icon, iconShape);
            session.throwIfEnded(condition);
            covers.uploadCover(session.serverUrl, icon, iconShape, session.uploadToken);
            applied = true;
        } catch (OutOfMemoryError oom) {
            throw new IOException("电视无法处理这张图片，请选择较小图片 / Image too large for this TV");
        } finally {
            CoverStore.deleteCoverFile(incoming);
            if (!applied) CoverStore.deleteCoverFile(icon);
        }
        session.mainHandler.post(new UploadTask(session, 3));
        return "{\"applied\":true}";
    }

    @Override
    public String readPayload(java.io.BufferedInputStream input, long length, String name,
            TimedStopCondition condition, long id) {
        app.core.StatusCodes.throwImagesOnly();
        throw null;
    }
}
