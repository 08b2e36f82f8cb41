/*
 * Runs the desktop management sheet as a small screen machine. show() builds a SheetDialog, and
 * render() clears its content and rebuilds it from the current `screen` and the JSON `state`.
 * navigate() and showConfirm() change the screen and focus target, then re-render. After each
 * render the saved focus tag is posted to the content layout. resume() registers refreshTask with
 * services.pendingMatch and schedules pollTask on the main handler; pause() undoes both. release()
 * marks the guard destroyed, so isShowing(), render() and startLoad() become no-ops from then on.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import app.ui.TagKeys;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

public final class DesktopGuard {
    public final AppManagementActivity activity;
    public final Runnable onDone;
    public final DiagnosticPanel logView;
    public final TvClient services;
    /**
     * Bound to the main looper, so pollTask runs on the UI thread and can touch views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SheetDialog sheet;
    public Button closeButton;
    public View focusedView;
    /**
     * Starts empty; renderHome shows only a loading line until this carries a nonzero
     * presentationVersion.
     */
    public JSONObject state = new JSONObject();
    /**
     * Screens handled by render are home, logs, computer, more, verify, scene:<key> and confirm;
     * any other value falls through to renderHome.
     */
    public String screen = "home", focusId = "", infoMessage = "", warningMessage = "";
    public String revision = "";
    /**
     * `loading` makes startLoad refuse a second load while set. `registered` tracks membership in
     * pendingMatch. `destroyed` makes isShowing false for good.
     */
    public boolean loading, busy, registered, resumed, destroyed;
    public JSONObject pendingAction;
    /**
     * When set, back on the home screen runs this instead of dismissing, the close button reads as
     * a back button, and release leaves the dialog undismissed.
     */
    public HelpAction dismissAction;
    public Bitmap qrBitmap;
    /**
     * refreshTask is the instance added to and removed from pendingMatch; pollTask is the instance
     * posted on and removed from the handler, so each must stay the same object.
     */
    public final GuardTask refreshTask = new GuardTask(this, 10), pollTask = new GuardTask(this, 11);
    public DesktopGuard(AppManagementActivity a, Runnable d) {
        activity = a;
        onDone = d;
        logView = new DiagnosticPanel(a);
        services = TvClient.getInstance(a);
    }

    /**
     * Any key other than the first three, including unknown ones, gets the last label.
     */
    public static String screenTitle(String s) {
        return s.equals("home") ? "实体 HOME" : s.equals("reboot") ? "重启" : s.equals("coldBoot") ? "断电开机" : "待机唤醒";
    }

    /**
     * Only buttons after the first get a left margin, so spacing appears between buttons but not
     * before the first.
     */
    public AlphaFadeView addActionButton(LinearLayout row, Runnable a, String text, String focus, boolean primary) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -1);
        if (row.getChildCount() > 0) p.leftMargin = dp(10);
        AlphaFadeView b = buildButton(text, focus, a, primary);
        row.addView(b, p);
        return b;
    }

    /**
     * A missing "enabled" key reads as false, so such an action is shown disabled. Either the
     * local busy flag or state's busy flag also disables it.
     */
    public void addActionFromJson(LinearLayout row, JSONObject a, boolean primary, String focus) {
        String t = a.optString("title");
        AlphaFadeView b = addActionButton(row, new JsonResultTask(this, a, 2), t, focus, primary);
        b.setEnabled(!(busy || state.optBoolean("busy")) && a.optBoolean("enabled"));
    }

    /**
     * The row is attached through addRowView first, because getLayoutParams only returns the
     * params that call installs; the height is overridden afterwards.
     */
    public LinearLayout createButtonRow() {
        LinearLayout row = activity.createRow();
        row.setGravity(8388613);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        addRowView(row, 30, 0);
        row.getLayoutParams().height = dp(46.08f);
        return row;
    }

    /**
     * A scene screen returns to the verify list, focused on that scene's row. Every other non-home
     * screen, confirm and logs included, returns home focused on the more button.
     */
    public void onBackPressed() {
        if (!isShowing()) return;
        if (screen.equals("home"))
            if (dismissAction != null) dismissAction.run();
            else sheet.dialog.dismiss();
        else if (screen.startsWith("scene:"))
            navigate("verify", "guard-scene-" + screen.substring(6));
        else navigate("home", "guard-more");
    }

    /**
     * Always appends full-width to the sheet content; margins pass through dp(), so they are
     * scaled like every other size here.
     */
    public void addRowView(View v, float t, float b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(t);
        p.bottomMargin = dp(b);
        sheet.contentLayout.addView(v, p);
    }

    /**
     * The tag doubles as the focus id through setFocusTag, and the text size is multiplied by the
     * activity's uiScale.
     */
    public AlphaFadeView buildButton(String text, String tag, Runnable click, boolean primary) {
        AppManagementActivity a = activity;
        AlphaFadeView b = a.createButton(text, click);
        setFocusTag(b, tag);
        b.setTextSize(0, a.uiScale * 11.712f);
        b.setPadding(dp(17.28f), dp(9.6f), dp(17.28f), dp(9.6f));
        b.setBackgroundDrawable(new RoundedDrawable(a.uiScale, 21.12f, 12f, primary ? 704643071 : 234881023, primary ? 1308622847 : 536870911, false, false));
        b.setTextColor(RoundedDrawable.buildStateList(-1));
        return b;
    }

    /**
     * Linear search that returns the first element whose id matches. It returns null when the
     * array is absent or nothing matches. id must be non-null because it is the receiver of
     * equals.
     */
    public JSONObject findManagementAction(String id) {
        JSONArray a = state.optJSONArray("managementActions");
        if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j != null && id.equals(j.optString("id"))) return j;
            }
        return null;
    }

    /**
     * Records the state's revision at the moment the confirm screen opens. Initial focus goes to
     * the cancel button, not the confirm button.
     */
    public void showConfirm(JSONObject a) {
        pendingAction = a;
        revision = state.optString("revision");
        screen = "confirm";
        focusId = "guard-cancel";
        warningMessage = infoMessage = "";
        render();
    }

    /**
     * The small flag picks the smaller text and line sizes; both variants get 12 top and bottom
     * margin.
     */
    public void addInfo(String t, boolean s) {
        addRowView(createText(t, s ? 14.464f : 17.28f, s ? 23.8656f : 29.376f, -1275068417), 12, 12);
    }

    /**
     * Content is rendered before sheet.show so the dialog opens populated. resume() then starts
     * loading and polling. The isShowing check runs again afterwards before posting focus, because
     * the guard may no longer be showing by then.
     */
    public void show() {
        AppManagementActivity a = activity;
        focusedView = a.getCurrentFocus();
        sheet = new SheetDialog(a, "桌面管理", null);
        sheet.markLayoutPending(560, 560);
        closeButton = sheet.addCloseButton("关闭", new GuardTask(this, 0));
        sheet.applyWrapLayout(560, 470);
        setFocusTag(closeButton, "sheet-close");
        sheet.setActionsVisible(false);
        sheet.dialog.setOnKeyListener(new DialogKeyListener(5, this));
        sheet.dialog.setOnDismissListener(new DismissHandler(this, sheet, 6));
        render();
        sheet.show(null);
        resume();
        if (!isShowing()) return;
        String f = focusId;
        sheet.contentLayout.post(new FocusGuardTask(this, f, 1));
    }

    /**
     * destroyed is set first so anything triggered during teardown sees isShowing false. The
     * dismiss listener is cleared before dismiss so this dismissal does not call it.
     */
    public void release() {
        destroyed = true;
        pause();
        logView.release();
        if (sheet != null && dismissAction == null) {
            sheet.dialog.setOnDismissListener(null);
            sheet.dialog.dismiss();
        }
        sheet = null;
        dismissAction = null;
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    /**
     * Cancels toasts and resets the log view. It also drops messages and any pending confirmation,
     * so a stale action can't reach the next screen.
     */
    public void navigate(String s, String focus) {
        Toaster.forActivity(activity).cancelAll();
        logView.reset();
        screen = s;
        focusId = focus;
        warningMessage = infoMessage = "";
        pendingAction = null;
        render();
    }

    public void addTitle(String t) {
        TextView v = createText(t, 17.28f, 25.92f, -1);
        QuickControlsPanel.applyTypeface(v, 500);
        addRowView(v, 0, 10.24f);
    }

    /**
     * A presentationVersion of 0, including a missing key, is treated as "not loaded yet", and
     * nothing else is drawn.
     */
    public void renderHome() {
        if (state.optInt("presentationVersion") == 0) {
            addInfo("正在读取电视桌面状态", false);
            return;
        }
        JSONObject d = state.optJSONObject("mainDesktop");
        if (d == null) d = new JSONObject();
        JSONObject g = state.optJSONObject("guard");
        if (g == null) g = new JSONObject();
        addRowView(createText("当前主桌面", 14.464f, 23.8656f, -1275068417), 24, 10);
        AppManagementActivity a = activity;
        LinearLayout status = a.createRow();
        TextView name = createText(d.optString("label", "待核对"), 28, 39, -1);
        QuickControlsPanel.applyTypeface(name, 600);
        status.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // The guard label is tinted differently only when its state is exactly "running".
        status.addView(createText(g.optString("label"), 16.64f, 28.288f, g.optString("state").equals("running") ? -13577896 : -1275068417), new LinearLayout.LayoutParams(-2, -2));
        addRowView(status, 0, 6);
        addInfo(d.optString("hint"), true);
        addRowView(createText("可用桌面", 16.64f, 25, -1), 18, 12);
        LinearLayout p = a.createPanel();
        sheet.contentLayout.addView(p, new LinearLayout.LayoutParams(-1, -2));
        JSONArray ds = state.optJSONArray("desktops");
        if (ds != null)
            for (int i = 0; i < ds.length(); i++) {
                JSONObject o = ds.optJSONObject(i);
                if (o != null) addMenuItem(p, o.optString("label"), o.optString("detail"), "", null, true);
            }
        // The weighted empty view between the more button and the action buttons pushes the action
        // buttons to the far end of the row.
        LinearLayout footer = createButtonRow();
        addActionButton(footer, new GuardTask(this, 14), "更多管理", "guard-more", false);
        View gap = new View(a);
        footer.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        // The secondary action prefers guard-pause over guard-resume. findManagementAction returns
        // the element stored in the array. So if primaryAction is "guard-pause", boost and main
        // are the same object, the identity check skips the secondary, and only the primary button
        // appears.
        JSONObject boost = findManagementAction("guard-pause"),
                resume = findManagementAction("guard-resume"),
                main = findManagementAction(state.optString("primaryAction"));
        JSONObject secondary = boost != null ? boost : resume;
        if (secondary != null && secondary != main && !secondary.optString("scope").equals("primary"))
            addActionFromJson(footer, secondary, false, "guard-secondary");
        // Without a matching primary action, the button depends on systemSelection; both fallbacks
        // reuse the guard-primary focus tag.
        if (main != null) addActionFromJson(footer, main, true, "guard-primary");
        else if (state.optBoolean("systemSelection"))
            addActionButton(footer, new GuardTask(this, 1), "设置 Quiet TV 桌面", "guard-primary", true);
        else
            addActionButton(footer, new GuardTask(this, 2), "查看处理方式", "guard-primary", true);
        // A disabled primary action shows its reason text below the footer.
        if (main != null && !main.optBoolean("enabled")) addInfo(main.optString("reason"), true);
        if (busy || state.optBoolean("busy"))
            addInfo("正在处理桌面操作，请等待核对结果。", true);
    }

    /**
     * Each call assigns a freshly generated view id, so ids are not stable across renders; focus
     * is restored by tag instead.
     */
    public void setFocusTag(View v, String tag) {
        v.setTag(tag);
        v.setId(View.generateViewId());
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener(new FocusDispatcher(this, tag, 7));
    }

    public boolean isShowing() {
        return sheet != null && !destroyed;
    }

    /**
     * Scales by 0.75 before converting, e.g. dp(46.08f) asks the activity for 34.56 units.
     */
    public int dp(float v) {
        return activity.toPixels(v * 0.75f);
    }

    /**
     * The pause and restore screens are mapped back to home rather than restored. A missing bundle
     * leaves screen and focus untouched.
     */
    public void restoreState(Bundle saved) {
        Bundle b = saved.getBundle("desktop-guard");
        if (b == null) return;
        screen = b.getString("screen", "home");
        if (screen.equals("pause") || screen.equals("restore")) screen = "home";
        focusId = b.getString("focus", "");
    }

    /**
     * The load runs on the services.store executor, off the UI thread; it is skipped when not
     * showing or while a load is flagged in progress.
     */
    public void startLoad() {
        if (!isShowing() || loading) return;
        loading = true;
        ((ExecutorService) services.store).execute(new GuardTask(this, 12));
    }

    /**
     * The focus id is captured first and written back at the end, so any change made to focusId
     * while views are rebuilt is discarded.
     */
    public void render() {
        if (!isShowing()) return;
        String focus = focusId;
        sheet.titleView.setText("桌面管理");
        sheet.contentLayout.removeAllViews();
        // The old bitmap is recycled because removeAllViews just dropped the image view that
        // displayed it.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        sheet.setActionsVisible(false);
        closeButton.setText(screen.equals("home") && dismissAction == null ? "关闭" : "返回");
        closeButton.setContentDescription(closeButton.getText());
        // The logs screen returns early, so the info and warning lines and the focus post below
        // are skipped for it.
        if (screen.equals("logs")) {
            logView.attachPanel(sheet, false);
            return;
        }
        AppManagementActivity a = activity;
        if (screen.equals("computer")) {
            LinearLayout box = a.createRow();
            box.setGravity(16);
            box.setPadding(dp(17.92f), dp(17.92f), dp(17.92f), dp(17.92f));
            box.setBackgroundDrawable(a.createGradientBackground(9.6f, 234881023, 234881023, 536870911));
            addRowView(box, 14.08f, 19.2f);
            RoundedImageView qr = new RoundedImageView(a, a.uiScale);
            qr.setContentDescription("电脑配置与恢复说明二维码");
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qr.setPadding(dp(5.12f), dp(5.12f), dp(5.12f), dp(5.12f));
            try {
                // Draw the help link as a 384x384 black-on-white QR code
                BitMatrix m = new QRCodeWriter().encode("https://help.example/tv-desktop/", BarcodeFormat.QR_CODE, 384, 384, Collections.singletonMap(EncodeHintType.MARGIN, 2));
                // 147456 is 384 times 384: one ARGB int per pixel, stored row by row at index
                // y*384+x.
                int[] pixels = new int[147456];
                for (int y = 0; y < 384; y++)
                    for (int x = 0; x < 384; x++) pixels[y * 384 + x] = m.get(x, y) ? -16777216 : -1;
                qrBitmap = Bitmap.createBitmap(pixels, 384, 384, Bitmap.Config.ARGB_8888);
                qr.setImageBitmap(qrBitmap);
            } catch (WriterException ignored) {
                qr.setContentDescription("电脑说明二维码不可用，请打开网址");
            }
            box.addView(qr, new LinearLayout.LayoutParams(dp(184), dp(184)));
            ViewGroup copy = a.createColumn();
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
            cp.leftMargin = dp(24);
            box.addView(copy, cp);
            // The heading depends on whether GuardStatus currently reports the "repair" code.
            TextView title = createText(GuardStatus.currentStatus(a).code.equals("repair") ? "通过电脑检查与修复" : "通过电脑设置与恢复", 19.2f, 26.88f, -1);
            QuickControlsPanel.applyTypeface(title, 500);
            copy.addView(title);
            TextView url = createText("扫码查看说明，在电脑上将请求复制给 AI 助手。", 14.72f, 25.024f, -1275068417);
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-1, -2);
            up.topMargin = up.bottomMargin = dp(14.72f);
            copy.addView(url, up);
            TextView link = createText("help.example/tv-desktop/", 18.688f, 26.1632f, -1);
            link.setPaintFlags(link.getPaintFlags() | 8);
            copy.addView(link);
            addInfo("电脑会核对机型、固件和原有配置，具体改动由你确认。", false);
            addInfo("已有配置正常时无需重新配置；设置、修复和恢复分别处理。", true);
            sheet.contentLayout.addView(buildButton("返回桌面管理", "guard-computer-back", new GuardTask(this, 13), false), new LinearLayout.LayoutParams(-2, dp(46.08f)));
        } else if (screen.equals("more")) {
            addTitle("更多管理");
            LinearLayout panel = a.createPanel();
            sheet.contentLayout.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            JSONArray actions = state.optJSONArray("managementActions");
            if (actions != null)
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.optJSONObject(i);
                    if (action == null) continue;
                    // && binds tighter than ||, so this lists every action scoped "original" plus
                    // only the "return"-scoped action whose id is quiet-disable.
                    if ("original".equals(action.optString("scope")) || "return".equals(action.optString("scope")) && action.optString("id").equals("quiet-disable"))
                        addMenuItem(panel, action.optString("title"), action.optBoolean("enabled") ? "查看并确认" : action.optString("reason"), "guard-action-" + action.optString("id"), new JsonResultTask(this, action, 0), !busy);
                }
            addMenuItem(panel, "检查运行状态", "只读取当前配置", "guard-check", new GuardTask(this, 3), !busy);
            addMenuItem(panel, "使用验证", "HOME  开机  唤醒", "guard-verify", new GuardTask(this, 4), true);
            addMenuItem(panel, "诊断详情", "查看及导出", "guard-logs", new GuardTask(this, 5), true);
            addMenuItem(panel, "通过电脑设置与恢复", "查看说明", "guard-computer", new GuardTask(this, 6), true);
            if (state.optBoolean("systemSelection"))
                addMenuItem(panel, "系统默认桌面选择", "在电视系统中完成", "guard-system", new GuardTask(this, 1), !busy);
            AdbLink adb = AdbLink.current();
            // The connect entry appears when there is no current AdbLink or its session reports
            // not connected.
            if (adb == null || !((AdbSession) adb.session).isConnected())
                addMenuItem(panel, "连接电视管理权限", "按电视系统提示授权", "guard-connect", new GuardTask(this, 7), !busy);
            if (!state.optString("problem").isEmpty()) addInfo(state.optString("problem"), true);
        } else if (screen.equals("verify")) {
            addTitle("使用验证");
            addInfo("按电视实际表现分别确认；服务连接不会自动记为通过。", true);
            LinearLayout panel = a.createPanel();
            sheet.contentLayout.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            // The four scene keys match screenTitle's cases. A scene with no recorded verification
            // result shows the pending text.
            String[] scenes = {"home", "reboot", "coldBoot", "wake"};
            for (int i = 0; i < 4; i++) {
                String scene = scenes[i];
                String v = screenTitle(scene);
                JSONObject r = state.optJSONObject("verification");
                if (r == null) r = new JSONObject();
                addMenuItem(panel, v, r.optString(scene, "待验证"), "guard-scene-" + scene, new FocusGuardTask(this, scene, 0), true);
            }
        } else if (screen.startsWith("scene:")) {
            String scene = screen.substring(6);
            addTitle(screenTitle(scene));
            addInfo("请完成对应的实体操作后，再记录电视实际表现。", false);
            // Without canVerify the scene screen shows a note instead of the three result buttons.
            if (!state.optBoolean("canVerify"))
                addInfo("当前路线尚不支持记录验证结果，请通过电脑核对。", true);
            else {
                LinearLayout row = createButtonRow();
                String[] options = {"通过", "失败", "待验证"};
                for (int i = 0; i < 3; i++) {
                    String o = options[i];
                    String focusTag = TagKeys.concat("guard-result-", o);
                    // Each result button gets its own task carrying the scene key and the chosen
                    // option text.
                    addActionButton(row, new RevisionFetchTask(this, scene, o, 0), o, focusTag, false);
                }
            }
        } else if (screen.equals("confirm")) {
            // A confirm screen without a pending action, for example after navigate cleared it,
            // resets to home so back and saveState treat it as home.
            if (pendingAction == null) {
                screen = "home";
                renderHome();
            } else {
                addTitle(pendingAction.optString("title") + "？");
                addInfo(pendingAction.optString("explanation"), false);
                LinearLayout row = createButtonRow();
                addActionButton(row, new GuardTask(this, 8), "取消", "guard-cancel", false);
                String confirmText = busy ? "正在处理" : "确认";
                // While busy, the confirm button is disabled and relabelled.
                addActionButton(row, new GuardTask(this, 9), confirmText, "guard-confirm", true).setEnabled(!busy);
            }
        } else renderHome();
        // Messages are appended after whatever the chosen screen drew, so they always appear at
        // the bottom.
        if (!infoMessage.isEmpty()) addInfo(infoMessage, false);
        if (!warningMessage.isEmpty()) addInfo(warningMessage, true);
        focusId = focus;
        if (!isShowing()) return;
        String f = focusId;
        sheet.contentLayout.post(new FocusGuardTask(this, f, 1));
    }

    /**
     * A null action makes the row display-only and unfocusable. Only such rows get a separator
     * line drawn above them, and only when the panel already has children.
     */
    public void addMenuItem(LinearLayout panel, String title, String value, String focus, Runnable action, boolean primary) {
        AppManagementActivity a = activity;
        SettingsRow row = new SettingsRow(a, title, "");
        row.hideIcon();
        row.setValueText(value);
        if (action != null) {
            row.setArrowIcon("arrow");
            setFocusTag(row, focus);
            row.setOnClickListener(new ClickAction2(action, 5));
        } else row.setFocusable(false);
        if (action == null && panel.getChildCount() > 0) {
            View v = new View(a);
            v.setBackgroundColor(536870911);
            // At least one pixel tall, so the separator cannot round to zero at small scales.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f)));
            p.leftMargin = dp(13);
            p.rightMargin = dp(13);
            panel.addView(v, p);
        }
        // Despite its name, primary decides whether the row is enabled.
        row.setRowEnabled(primary);
        row.setAlpha(1);
        row.setTextSizes(13.92f, 11.52f);
        panel.addView(row, new LinearLayout.LayoutParams(-1, dp(60)));
    }

    /**
     * The confirm screen is saved as home because pendingAction is not persisted and could not be
     * rebuilt on restore.
     */
    public void saveState(Bundle out) {
        if (!isShowing()) return;
        Bundle b = new Bundle();
        b.putString("screen", screen.equals("confirm") ? "home" : screen);
        b.putString("focus", focusId);
        out.putBundle("desktop-guard", b);
    }

    /**
     * addIfAbsent plus the registered flag keep refreshTask listed once. Removing pollTask before
     * posting it ensures at most one poll is pending, due 2000 ms later.
     */
    public void resume() {
        resumed = true;
        if (!registered) {
            ((CopyOnWriteArrayList) services.pendingMatch).addIfAbsent(refreshTask);
            registered = true;
        }
        startLoad();
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 2000);
    }

    /**
     * Mirrors resume: drops any pending poll and unregisters refreshTask only if it was
     * registered.
     */
    public void pause() {
        resumed = false;
        handler.removeCallbacks(pollTask);
        if (registered) {
            ((CopyOnWriteArrayList) services.pendingMatch).remove(refreshTask);
            registered = false;
        }
    }

    /**
     * Wraps the activity's text view and applies size, line height and color scaled by uiScale.
     */
    public TextView createText(String s, float sp, float line, int color) {
        AppManagementActivity a = activity;
        TextView v = a.createTextView(s, 12);
        QuickControlsPanel.applyBaseTextStyle(v, sp, line, a.uiScale, color);
        return v;
    }
}
