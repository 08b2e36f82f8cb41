/*
 * Drives the "boot straight to" sheet, where the user picks what opens at boot: the home screen
 * (empty key), an app, or an HDMI input ("hdmi:" plus its id). showSheet creates the dialog.
 * rebuildSheet redraws it from the fields targets, pendingTarget, applying and errorMessage, so
 * every state change is followed by a rebuild. refreshAsync and HDMI applies run on a
 * single-thread executor, each tagged with a fresh requestId. saveTarget writes to ChildModeStore
 * under a class-wide lock, but only if the stored target still equals expectedTarget. release ends
 * everything, and saveState/restoreState carry the sheet's choice state across recreation.
 */
package app.ui;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.TaskRunnable;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BootSettingsController {
    public final HostActivity host;
    public final ChildModeStore settings;
    /**
     * Main-thread handler; release clears its queue with removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Runnable onDone;
    public final ArrayList<BootTarget> targets = new ArrayList<BootTarget>();
    public SheetDialog sheet;
    /**
     * Tag of the view to focus after each rebuild; the default "boot-home" equals targetKey of the
     * home target (empty key).
     */
    public String focusTarget = "boot-home";
    /**
     * Key of a target awaiting confirmation; while it resolves through findTarget, rebuildSheet
     * shows the confirm panel instead of the list.
     */
    public String pendingTarget;
    /**
     * Key the stored boot target must still equal when saving; saveTarget resets it to "" after a
     * successful save.
     */
    public String expectedTarget = "";
    public String errorMessage = "";
    public String statusNote = "";
    public AlphaFadeView pinButton;
    public View focusedView;
    /**
     * Bumped by refreshAsync, applyTarget and release; each background task is handed the value it
     * was started with.
     */
    public int requestId;
    /**
     * While true, the sheet shows the loading line instead of targets, the confirm button is
     * disabled and applyTarget does nothing.
     */
    public boolean applying;
    /**
     * Once set, isSheetShowing is false, so rebuildSheet and refreshAsync return early.
     */
    public boolean released;
    /** Cleared by the quick-controls page when it pauses. */
    public boolean resumed;
    /** The boot state and quick-controls version the sheet was last built for. */
    public String lastSignature = "";
    /**
     * Registered with PairingManager elsewhere and removed in release.
     */
    public final QuickControlTask changeListener = new QuickControlTask(this, 0);

    public BootSettingsController(HostActivity host, Runnable onDone) {
        this.host = host;
        this.settings = new ChildModeStore(host, 0);
        this.onDone = onDone;
    }

    /**
     * Adds a full-width (-1), wrap-height (-2) text row; top and bottom margins are given unscaled
     * and converted with host.toPixels.
     */
    public final void addTextRow(LinearLayout parent, String text, float sp, float lineHeight, float top, float bottom) {
        TextView view = host.createTextView(text, 12);
        QuickControlsPanel.applyBaseTextStyle(view, sp, lineHeight, host.uiScale, -1275068417);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = host.toPixels(top);
        params.bottomMargin = host.toPixels(bottom);
        parent.addView(view, params);
    }

    /**
     * The tag doubles as the focus key, and FocusDispatcher receives that tag. Primary buttons get
     * a stronger background (translucent inside AppManagementActivity, near-opaque white
     * elsewhere) and, outside AppManagementActivity, a different text colour to suit it.
     */
    public final AlphaFadeView createOptionButton(String text, String tag, Runnable action, boolean primary) {
        AlphaFadeView button = host.createButton(text, action);
        button.setTag(tag);
        button.setId(View.generateViewId());
        button.setFocusableInTouchMode(true);
        button.setOnFocusChangeListener(new FocusDispatcher(this, tag, 1));
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setTextSize(0, 11.712f * host.uiScale);
        button.setPadding(host.toPixels(12.96f), host.toPixels(7.2f), host.toPixels(12.96f), host.toPixels(7.2f));
        int normal = primary ? (host instanceof AppManagementActivity ? 0x29FFFFFF : 0xE6FFFFFF) : 0x0DFFFFFF;
        int focus = primary ? 0x4DFFFFFF : 0x1FFFFFFF;
        button.setBackgroundDrawable(new RoundedDrawable(host.uiScale, 21.12f, 12f, normal, focus, false, false));
        int textColor = -1;
        if (primary && !(host instanceof AppManagementActivity)) {
            textColor = -436207616;
        }
        button.setTextColor(RoundedDrawable.buildStateList(textColor));
        button.setOnTouchListener(new ClickTouchListener(button));
        return button;
    }

    public final void showSheet() {
        // Records the view that had focus before the sheet covers it.
        focusedView = host.getCurrentFocus();
        sheet = new SheetDialog(host, "开机直达", null);
        View close = sheet.addCloseButton("关闭", new QuickControlTask(this, 1));
        close.setTag("sheet-close");
        close.setId(View.generateViewId());
        close.setFocusableInTouchMode(true);
        close.setOnFocusChangeListener(new FocusDispatcher(this, "sheet-close", 1));
        sheet.setActionsVisible(false);
        // The pin button starts disabled and is inserted at index 1 of the close button's row,
        // beside the close button.
        pinButton = createOptionButton("固定到快捷控制", "boot-pin", new QuickControlTask(this, 2), false);
        pinButton.setEnabled(false);
        pinButton.setTextSize(0, 9.6f * host.uiScale);
        pinButton.setPadding(host.toPixels(6.72f), 0, host.toPixels(6.72f), 0);
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-2, host.toPixels(24f));
        pinParams.rightMargin = host.toPixels(9.6f);
        ((LinearLayout) close.getParent()).addView(pinButton, 1, pinParams);
        executor.execute(new QuickControlTask(this, 4));
        sheet.dialog.setOnKeyListener(new DialogKeyListener(1, this));
        sheet.dialog.setOnDismissListener(new DismissHandler(this, sheet, 2));
        // rebuildSheet and show may move focus, so the caller's focusTarget is saved here and put
        // back afterwards.
        String saved = focusTarget;
        rebuildSheet();
        sheet.show(null);
        focusTarget = saved;
        // Focusing is posted so it runs after the new views are laid out.
        if (isSheetShowing()) sheet.contentLayout.post(new FocusRunnable(this, focusTarget, 0));
        refreshAsync();
    }

    /**
     * Starts a background reload tagged with a new token. applying is set first so the sheet shows
     * "loading". The HDMI id and tested flag are read here on the calling thread and passed to the
     * task.
     */
    public final void refreshAsync() {
        if (!isSheetShowing()) return;
        int token = ++requestId;
        applying = true;
        rebuildSheet();
        String hdmi = settings.getWatchHdmi();
        boolean tested = settings.isHdmiTested();
        executor.execute(new app.ui.TaskRunnable(this, hdmi, tested, token));
    }

    /**
     * App and home targets are saved at once on this thread. HDMI targets go to the executor under
     * a new token, with applying set so no second apply can start until that work ends.
     */
    public final void applyTarget(BootTarget target) {
        if (applying) return;
        if (!target.hdmi) saveTarget(target);
        else {
            applying = true;
            rebuildSheet();
            int token = ++requestId;
            executor.execute(new TaskRunnable(this, target, token, 6));
        }
    }

    public final void saveTarget(BootTarget target) {
        try {
            // Holding the ChildModeStore class lock keeps the check against expectedTarget and the
            // write together, so a change in between cannot be overwritten.
            synchronized (ChildModeStore.class) {
                if (!expectedTarget.equals(currentTargetKey())) {
                    throw new IOException("开机目标已变化，请重新选择");
                }
                if (target.hdmi) {
                    // An HDMI target is accepted only if the current watch input has been tested
                    // and its key matches; for example, with watch input "2" only the key "hdmi:2"
                    // passes.
                    if ((!settings.isHdmiTested() || !target.key.equals("hdmi:" + settings.getWatchHdmi()))) {
                        throw new IOException("请先测试当前 HDMI 并确认画面和声音");
                    }
                    settings.setBootHdmi(true);
                } else {
                    // An empty key means home and skips the launch check. setBootApp("", "") then
                    // stores home with an empty label.
                    if (!target.key.isEmpty() && !isAppLaunchable(target.key)) {
                        throw new IOException("此应用暂不可用，请重新选择");
                    }
                    settings.setBootApp(target.key, target.key.isEmpty() ? "" : target.title);
                }
            }
            // On success the confirm state is cleared and focus moves to the saved target's
            // button, e.g. key "" gives "boot-home".
            pendingTarget = null;
            errorMessage = "";
            expectedTarget = "";
            focusTarget = targetKey(target);
            rebuildSheet();
            Toaster.showSuccess(host, target.key.isEmpty()
                ? "已恢复开机进入首页" : "开机直达已设为 " + target.title);
        } catch (IOException | RuntimeException error) {
            // Exceptions without a message fall back to a generic "save failed, retry" text.
            errorMessage = error.getMessage() == null ? "开机目标保存失败，请重试" : error.getMessage();
            rebuildSheet();
            Toaster.showWarning(host, "开机目标未保存");
        }
    }

    public final boolean isSheetShowing() {
        return !released && sheet != null;
    }

    /**
     * Linear scan returning the first target with that key, or null; rebuildSheet then shows the
     * normal list instead of a confirm panel.
     */
    public final BootTarget findTarget(String key) {
        for (BootTarget target : targets) {
            if (target.key.equals(key)) return target;
        }
        return null;
    }

    /**
     * View tag for a target: "" gives "boot-home", "com.example" gives "boot-target-com.example".
     */
    public static String targetKey(BootTarget target) {
        return target.key.isEmpty() ? "boot-home" : "boot-target-" + target.key;
    }

    /**
     * Clears the content and button bar, then builds one of three layouts: the confirm panel when
     * pendingTarget resolves, the loading line while applying, or one button per target. The error
     * text is appended in every layout. focusTarget is saved and restored around the rebuild
     * because removing focused views can fire the focus listeners.
     */
    public final void rebuildSheet() {
        if (!isSheetShowing()) return;
        String saved = focusTarget;
        sheet.contentLayout.removeAllViews();
        sheet.buttonBar.removeAllViews();
        sheet.setActionsVisible(false);
        BootTarget pending = pendingTarget == null ? null : findTarget(pendingTarget);
        if (pending != null) {
            LinearLayout panel = host.createColumn();
            panel.setPadding(host.toPixels(14.4f), host.toPixels(14.4f), host.toPixels(14.4f), host.toPixels(14.4f));
            panel.setBackgroundDrawable(host.createGradientBackground(11.52f, 0x0DFFFFFF, 0x0DFFFFFF, 0x1FFFFFFF));
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
            panelParams.topMargin = panelParams.bottomMargin = host.toPixels(13.44f);
            sheet.contentLayout.addView(panel, panelParams);
            String message;
            if (pending.hdmi) {
                message = "下次完整开机进入 Quiet TV 后自动进入 " + pending.title + "。待机唤醒不主动切源。"
                    + (settings.isChildModeOn() ? "将替换当前开机目标：" + (settings.isChildModeOn() ? settings.getDisplayLabel() : "Quiet TV 首页") : "");
            } else {
                message = "当前为 " + (settings.isChildModeOn() ? settings.getDisplayLabel() : "Quiet TV 首页")
                    + "，改为 " + pending.title + " 后，只保留新的开机目标。";
            }
            TextView title = host.createTextView(pending.hdmi ? "开启开机自动看电视？" : "替换开机直达？", 12);
            QuickControlsPanel.applyBaseTextStyle(title, 21.12f, 31.68f, host.uiScale, -1);
            QuickControlsPanel.applyTypeface(title, 500);
            panel.addView(title);
            addTextRow(panel, message, 16f, 27.2f, 7.68f, 0f);
            LinearLayout buttons = host.createRow();
            buttons.setGravity(Gravity.END);
            buttons.addView(createOptionButton(pending.hdmi ? "取消" : "取消替换", "boot-cancel", new BootTargetTask(this, pending, 0), false),
                new LinearLayout.LayoutParams(-2, -1));
            AlphaFadeView go = createOptionButton(pending.hdmi ? "开启" : "确认替换", "boot-confirm", new BootTargetTask(this, pending, 1), true);
            // Disabled while applying; applyTarget also ignores requests then.
            go.setEnabled(!applying);
            LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(-2, -1);
            goParams.leftMargin = host.toPixels(7.68f);
            buttons.addView(go, goParams);
            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, host.toPixels(34.56f));
            buttonsParams.topMargin = host.toPixels(18f);
            panel.addView(buttons, buttonsParams);
        } else {
            addTextRow(sheet.contentLayout,
                "当前：" + (settings.isChildModeOn() ? settings.getDisplayLabel() : "Quiet TV 首页")
                    + "。开机或待机唤醒进入 Quiet TV 后打开自启应用，按 HOME 返回不重复启动。应用与看电视共用一个开机目标。",
                14.464f, 23.8656f, 7.68f, 14.4f);
            if (applying) {
                addTextRow(sheet.contentLayout, "正在读取开机目标…", 14.464f, 23.8656f, 0f, 0f);
            } else {
                boolean hasHdmi = false;
                for (BootTarget target : targets) {
                    // Compares against the stored target so the current choice gets the "selected"
                    // prefix.
                    String prefix = currentTargetKey().equals(target.key) ? "已选择  " : "";
                    AlphaFadeView button = createOptionButton(prefix + target.title, targetKey(target),
                        new BootTargetTask(this, target, 2), false);
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    button.setTextSize(0, 14.4f * host.uiScale);
                    button.setMinHeight(host.toPixels(39.36f));
                    button.setMinimumHeight(host.toPixels(39.36f));
                    // Unavailable targets stay visible but disabled; alpha is reset explicitly to
                    // full.
                    button.setEnabled(target.available);
                    button.setAlpha(1f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = host.toPixels(7.2f);
                    sheet.contentLayout.addView(button, params);
                    // Becomes true only when at least one HDMI target is available; otherwise the
                    // "not verified on this model" note follows the list.
                    hasHdmi |= target.hdmi && target.available;
                }
                if (!hasHdmi) addTextRow(sheet.contentLayout, "此机型的 HDMI 开机直达尚未验证，暂不可选。",
                    14.464f, 23.8656f, 7.68f, 14.4f);
            }
        }
        if (!errorMessage.isEmpty()) {
            TextView error = host.createTextView(errorMessage, 12);
            QuickControlsPanel.applyBaseTextStyle(error, 15.36f, 23.04f, host.uiScale, -1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = host.toPixels(12.8f);
            sheet.contentLayout.addView(error, params);
        }
        focusTarget = saved;
        if (isSheetShowing()) sheet.contentLayout.post(new FocusRunnable(this, focusTarget, 0));
    }

    /**
     * Builds the stored target in the same key format as BootTarget.key, "hdmi:<id>" for HDMI boot
     * and the boot package otherwise, so the two can be compared with equals.
     */
    public final String currentTargetKey() {
        return settings.isHdmiBoot() ? "hdmi:" + settings.getWatchHdmi() : settings.getBootPackage();
    }

    /**
     * Entries are matched by key against the package name. The first usable match decides: it is
     * launchable only if a launch intent exists.
     */
    public final boolean isAppLaunchable(String packageName) {
        // Dock items are loaded with an empty extra list. Entries with no ResolveInfo or with
        // FLAG_SYSTEM are skipped, so a package found only as a system entry returns false.
        LauncherResolver loader = new LauncherResolver(host);
        for (LaunchTarget app : (List<LaunchTarget>) loader.loadDockItems(Collections.<ResolveInfo>emptyList())) {
            if (!packageName.equals(app.key)) {
                continue;
            }
            ResolveInfo resolveInfo = app.resolveInfo;
            // Skip entries without an activity and system apps
            if (resolveInfo == null
                    || (resolveInfo.activityInfo.applicationInfo.flags
                        & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (settings.launchIntentFor(packageName) != null) {
                return true;
            }
            // A usable match without a launch intent ends the search with false; later entries are
            // not consulted.
            break;
        }
        return false;
    }

    public final void saveState(Bundle outState) {
        // Nothing is saved unless the sheet is open, and restoreState reopens the sheet only when
        // this bundle exists.
        if (!isSheetShowing()) return;
        Bundle state = new Bundle();
        // targets and applying are not saved; showSheet starts a fresh refresh after restore.
        state.putString("focus", focusTarget);
        state.putString("pending", pendingTarget);
        state.putString("expected", expectedTarget);
        state.putString("error", errorMessage);
        outState.putBundle("boot-tools", state);
    }

    public final void restoreState(Bundle inState) {
        Bundle state = inState.getBundle("boot-tools");
        if (state == null) return;
        // Missing values fall back to the same defaults the fields start with.
        focusTarget = state.getString("focus", "boot-home");
        pendingTarget = state.getString("pending");
        expectedTarget = state.getString("expected", "");
        errorMessage = state.getString("error", "");
        showSheet();
    }

    public final void release() {
        PairingManager.getInstance(host).removeObserver(changeListener);
        released = true;
        // Bumping the token makes the value held by any queued task differ from requestId.
        requestId++;
        if (sheet != null) {
            // The dismiss listener is cleared first so dismissing here does not run
            // DismissHandler.
            sheet.dialog.setOnDismissListener(null);
            sheet.dialog.dismiss();
            sheet = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown accepts no new tasks but lets already queued ones run.
        executor.shutdown();
    }
}
