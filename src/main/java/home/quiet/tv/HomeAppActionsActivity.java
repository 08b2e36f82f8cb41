/*
 * Shows a full-screen popup of actions for one app, or for a built-in "quiet:" entry, named by the
 * launching intent, and reports any change back to the caller through the activity result.
 * onCreate reads the package, dock flag and backdrop, restores saved UI fields, builds one
 * SheetDialog, then reopens the saved panel or shows the main menu. Every screen goes through
 * showPanel, which switches between a compact anchored menu column and the sheet; addMenuItem then
 * fills it, and positionPopup shows the dialog and restores focus. The fields mode, picker,
 * fromMenu, candidatePackage, waitingDelete, focus and scroll are written to the saved state so
 * that a recreated activity can rebuild the same panel. Dock edits and uninstall cleanup end in
 * finishWithResult; failures end in showNotice.
 */
package home.quiet.tv;

import app.dialog.ActionTask;

import app.graphics.DrawableTint;

import compat.IconLoader;

import app.ui.AlphaFadeView;
import app.ui.ActionsBackdropDrawable;
import app.ui.LauncherResolver;
import app.ui.AppActionRunnable;
import app.ui.AppActionsScrollTask;
import app.ui.AppEntry2;
import app.ui.AppNameStore;
import app.ui.OperationExecutor;
import app.ui.ChildModeStore;
import app.ui.ComponentChecker;
import app.ui.CoverStore;
import app.ui.DialogCancelListener;
import app.ui.DialogKeyListener;
import app.ui.DispatchTask4;
import app.ui.FocusAwareDialog;
import app.ui.GlassSettings;
import app.ui.HomePrefs;
import app.ui.HostActivity;
import app.ui.KeyTracker;
import app.ui.LaunchTarget;
import app.ui.Toaster;
import app.ui.DialogRegistry;
import app.ui.QuickControlsPanel;
import app.ui.QuietTvUtils;
import app.ui.RoundedBitmapDrawable;
import app.ui.RoundedDrawable;
import app.ui.ScrollSizeView;
import app.ui.SheetDialog;
import app.ui.VectorIcon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeAppActionsActivity extends HostActivity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Single worker thread that runs loadPicker's ActionTask. onDestroy shuts it down, so nothing
     * may be submitted to it after destruction.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final HashMap cache = new HashMap();
    public String packageName;
    public boolean dock;
    /**
     * Name of the current panel. showPanel sets it, and onCreate uses it to choose which panel to
     * rebuild. onSaveInstanceState also uses it to pick the scroll view whose offset is saved.
     */
    public String mode = "menu";
    /**
     * Picker kind last passed to loadPicker, "add" when the intent asks for it. showMainMenu
     * resets it to empty.
     */
    public String picker = "";
    public FocusAwareDialog dialog;
    public SheetDialog sheet;
    public LinearLayout menuView;
    /**
     * Points at whichever column currently receives items: the scroll column in menu mode, or
     * sheet.contentLayout otherwise. showPanel reassigns it on every switch.
     */
    public LinearLayout actionContainer;
    public ScrollSizeView menuScroll;
    public android.widget.FrameLayout frame;
    public Bitmap backdrop;
    public boolean fromMenu;
    /**
     * Counter raised by showPanel, loadPicker and onDestroy. Each ActionTask is built with the
     * value it had just after the increment.
     */
    public int generation;
    public boolean destroyed;
    /**
     * Package that addToDock could not add because the dock was full, kept across recreation.
     */
    public String candidatePackage = "";
    /**
     * Tag of the view that was focused when state was saved. positionPopup uses it once and then
     * clears it.
     */
    public String focusTag = "";
    public float scrollPosition;
    /**
     * While true, onStop does not finish the activity and onCreate hides the dialog.
     * onActivityResult clears it when request 7202 returns.
     */
    public boolean waitingDelete;

    @Override
    public final boolean supportsBackdrop() { return false; }

    @Override
    public final boolean isTvLayout() { return true; }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Removes the host's default views and background so that only the dialog and the
        // drawContent backdrop are visible.
        rootFrame.removeAllViews();
        rootFrame.setBackgroundColor(0);
        packageName = getIntent().getStringExtra("package");
        // A missing extra becomes an empty string, so the later startsWith and isEmpty calls never
        // see null. An empty package also disables uninstall in showMainMenu.
        if (packageName == null) { packageName = ""; }
        dock = getIntent().getBooleanExtra("dock", false);
        backdrop = loadIntentBackdrop();
        // Saved values take priority; the intent values read above serve only as their defaults.
        if (state != null) {
            packageName = state.getString("app-menu-package", packageName);
            dock = state.getBoolean("app-menu-dock", dock);
            mode = state.getString("app-menu-mode", "menu");
            picker = state.getString("app-menu-picker", "");
            fromMenu = state.getBoolean("app-menu-from-menu");
            candidatePackage = state.getString("app-menu-candidate", "");
            focusTag = state.getString("app-menu-focus", "");
            scrollPosition = state.getFloat("app-menu-scroll");
            waitingDelete = state.getBoolean("app-menu-waiting-delete");
        }
        // The sheet is created once per activity. The dialog, the default actionContainer and the
        // frame that later holds the menu column all come from it.
        sheet = new SheetDialog(this, "", null);
        // Button labelled "close"; its action is AppActionRunnable code 0, the same code the
        // cancel buttons use.
        sheet.addCloseButton("关闭", new AppActionRunnable(this, 0));
        sheet.setActionsVisible(false);
        dialog = sheet.dialog;
        actionContainer = sheet.contentLayout;
        frame = (android.widget.FrameLayout) sheet.root.getParent();
        dialog.setCanceledOnTouchOutside(true);
        // The window fills the screen, so that positionPopup can place the menu column anywhere
        // using margins alone.
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.setOnCancelListener(new DialogCancelListener(1, this));
        dialog.setOnKeyListener(new DialogKeyListener(10, this));
        // Saved modes are checked first. The intent's "add" flag is read only when there is no
        // saved state or the saved mode matches none of these branches.
        if (state != null && mode.equals("picker")) {
            loadPicker(picker, fromMenu);
        } else if (state != null && mode.equals("cover")) {
            openCoverSettings();
        } else if (state != null && mode.equals("unpin")) {
            showUnpinConfirm();
        } else if (state != null && mode.equals("uninstall")) {
            showUninstallConfirm();
        } else if (state != null && mode.equals("auth")) {
            // Saved "auth" mode checks the block reason again: it shows a notice if one now
            // exists, otherwise the uninstall confirmation.
            if (!getBlockReason().isEmpty()) {
                showNotice(getBlockReason());
            } else {
                showUninstallConfirm();
            }
        } else if (getIntent().getBooleanExtra("add", false)) {
            loadPicker("add", false);
        } else {
            showMainMenu();
        }
        // On recreation during a pending uninstall the panel is built but hidden rather than
        // dismissed, so the activity can still receive the result.
        if (waitingDelete) {
            dialog.hide();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen closes the activity, except while the uninstall result is pending or
        // during a configuration-change restart.
        if (!waitingDelete && !isChangingConfigurations()) {
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("app-menu-package", packageName);
        state.putBoolean("app-menu-dock", dock);
        state.putString("app-menu-mode", mode);
        state.putString("app-menu-picker", picker);
        state.putBoolean("app-menu-from-menu", fromMenu);
        state.putString("app-menu-candidate", candidatePackage);
        state.putBoolean("app-menu-waiting-delete", waitingDelete);
        View focused = dialog.getCurrentFocus();
        // Only String tags are saved. A focused view with any other tag, or no focus at all,
        // stores an empty string.
        state.putString("app-menu-focus", focused != null && focused.getTag() instanceof String ? (String) focused.getTag() : "");
        View scrollSizeView = mode.equals("menu") ? menuScroll : sheet.scrollView;
        // The offset is divided by uiScale. For example, scrollY 300 at uiScale 1.5 is stored as
        // 200.
        state.putFloat("app-menu-scroll", scrollSizeView.getScrollY() / uiScale);
    }

    @Override
    public final void onDestroy() {
        // Sets the flag and bumps generation before the dialog is dismissed and the executor
        // stops. shutdown lets a task that is already running finish but accepts no new tasks.
        destroyed = true;
        generation++;
        DialogRegistry.dismissPinDialog(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void handleBack() {
        // Back closes the activity first, then reports the pending key to KeyTracker.
        finish();
        KeyTracker.reportPendingKey();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the uninstall request.
        if (requestCode == 7202) {
            waitingDelete = false;
            // The package is looked up again. Uninstall counts as done when the package can no
            // longer be loaded, or when its installed flag is false.
            AppEntry2 appInfo = loadAppInfo(packageName);
            boolean success = appInfo == null || !appInfo.installed;
            if (success) {
                // On success the package is removed from the dock list (which is saved only if it
                // was actually there), from HomePrefs and from the "hidden-apps" JSON map.
                ChildModeStore childModeStore = new ChildModeStore(this, 2);
                ArrayList<String> dockPackages = childModeStore.loadDockPackages();
                if (dockPackages.remove(packageName)) {
                    childModeStore.saveDock(dockPackages);
                }
                new HomePrefs(this, 0).removePackage(packageName);
                SharedPreferences dockPrefs = getSharedPreferences("dock", 0);
                JSONObject hiddenApps = null;
                try {
                    hiddenApps = new JSONObject(dockPrefs.getString("hidden-apps", "{}"));
                } catch (JSONException e) {
                    // Unreadable hidden-apps JSON throws instead of overwriting the stored value.
                    throw new IllegalStateException("无法读取隐藏应用", e);
                }
                if (hiddenApps.has(packageName)) {
                    hiddenApps.remove(packageName);
                    dockPrefs.edit().putString("hidden-apps", hiddenApps.toString()).apply();
                }
            }
            // If the package is still present, resultCode 0 (RESULT_CANCELED) yields the
            // "uninstall cancelled" message. Any other code yields "not finished, check the app
            // state".
            String message = success ? "应用已卸载" : resultCode == 0 ? "已取消卸载" : "卸载尚未完成，请核对应用状态";
            finishWithResult("", message, success);
        }
    }

    @Override
    public final void drawContent(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The backdrop bitmap is stretched across the whole display only when glass is enabled;
        // otherwise the canvas gets a flat fill colour.
        if (backdrop != null && GlassSettings.getInstance(this).isGlassEnabled()) {
            canvas.drawBitmap(backdrop, null, new RectF(0.0f, 0.0f, (float) metrics.widthPixels, (float) metrics.heightPixels), new Paint(3));
        } else {
            canvas.drawColor(-436207616);
        }
    }

    @Override
    public final void invalidateContent() {
        super.invalidateContent();
        if (menuView != null) {
            menuView.invalidate();
        }
        if (rootFrame != null) {
            rootFrame.invalidate();
        }
    }

    public final void showMainMenu() {
        picker = "";
        showPanel("menu", getAppLabel(packageName));
        // Uninstall needs a real package: built-in "quiet:" entries and an empty name stay
        // disabled.
        boolean enabled = !packageName.startsWith("quiet:") && !packageName.isEmpty();
        String blockReason = getBlockReason();
        AlphaFadeView addMenuItem;
        // "Move" is created first, and its button is the default focus target handed to
        // positionPopup.
        addMenuItem = addMenuItem("移动", "move", new AppActionRunnable(this, 7));
        // A home slot is free when the resolved dock count is below the limit. For example, 5 of 6
        // gives true and 6 of 6 gives false.
        boolean homeSlotAvailable = new ChildModeStore(this, 2).resolveDockPackages().size() < new ChildModeStore(this, 2).getDockLimit();
        // "Replace" and "add" exist only when the menu was opened from a dock position.
        if (dock) {
            addMenuItem("替换应用", "replace", new AppActionRunnable(this, 8));
            addMenuItem("添加应用", "plus", new AppActionRunnable(this, 9)).setEnabled(homeSlotAvailable);
        }
        // One item toggles between removing and adding a home position. Removal is always enabled,
        // while adding needs a free slot.
        addMenuItem(dock ? "移除首页位置" : "添加到首页", dock ? "pin-off" : "pin", new AppActionRunnable(this, 10)).setEnabled(dock || homeSlotAvailable);
        addMenuItem("隐藏", "eye-off", new AppActionRunnable(this, 1)).setEnabled(canHide());
        addMenuItem("卸载应用", "trash", new AppActionRunnable(this, 2)).setEnabled(enabled && blockReason.isEmpty());
        addMenuItem("更换封面", "image", new AppActionRunnable(this, 3)).setEnabled(ComponentChecker.isCoverEditable(this, packageName));
        addMenuItem("管理此应用", "layout-grid", new AppActionRunnable(this, 4));
        positionPopup(addMenuItem, 200.0f);
    }

    public final void showPanel(String mode, String title) {
        this.mode = mode;
        generation++;
        // Menu mode rebuilds the whole column each time and removes the old one first, so views
        // never stack. The early return leaves the sheet hidden and untouched.
        if (mode.equals("menu")) {
            if (menuView != null) {
                frame.removeView(menuView);
            }
            sheet.root.setVisibility(8);
            menuView = createColumn();
            menuView.setClickable(true);
            menuView.setPadding(toPixels(16.0f), toPixels(16.0f), toPixels(16.0f), toPixels(16.0f));
            menuView.setBackgroundDrawable(new ActionsBackdropDrawable(this));
            menuScroll = new ScrollSizeView(this, this, 2);
            menuScroll.setVerticalScrollBarEnabled(false);
            menuScroll.setOverScrollMode(2);
            actionContainer = createColumn();
            menuScroll.addView(actionContainer);
            menuView.addView(menuScroll);
            frame.addView(menuView, new android.widget.FrameLayout.LayoutParams(toPixels(200.0f), -2, 51));
            return;
        }
        // Sheet modes hide the menu column and clear the sheet's content and buttons. The action
        // bar stays hidden until the caller enables it again.
        if (menuView != null) {
            menuView.setVisibility(8);
        }
        sheet.root.setVisibility(0);
        actionContainer = sheet.contentLayout;
        actionContainer.removeAllViews();
        sheet.buttonBar.removeAllViews();
        sheet.setActionsVisible(false);
        sheet.titleView.setText(title);
        sheet.titleView.setSingleLine(true);
        sheet.titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Each new sheet panel starts scrolled to the top.
        sheet.scrollView.scrollTo(0, 0);
    }

    public final AlphaFadeView addMenuItem(String label, String iconName, Runnable action) {
        // Two visual styles depend on mode. In both, the tag "app-menu-" plus the label is what
        // focusTag restoration matches against.
        if (mode.equals("menu")) {
            AlphaFadeView actionButton = createButton(label, action);
            actionButton.setTag("app-menu-" + label);
            actionButton.setGravity(8388627);
            actionButton.setPadding(toPixels(14.0f), 0, toPixels(12.0f), 0);
            actionButton.setTextSize(0, toPixels(16.0f));
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The focused state uses the same colour for both gradient stops, which gives a flat
            // highlight. The unfocused state is fully zero-coloured with the same corner radius.
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, createBackground(-1052428, -1052428, 0, 10));
            stateListDrawable.addState(new int[0], createBackground(0, 0, 0, 10));
            actionButton.setBackgroundDrawable(stateListDrawable);
            int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, new int[0]};
            // Colours follow the state order disabled, focused, default. Only the uninstall item
            // gets its own default colour.
            int[] colors = {-8946296, -15131356, label.equals("卸载应用") ? -1529178 : -1052428};
            actionButton.setTextColor(new ColorStateList(states, colors));
            if (!iconName.isEmpty()) {
                Drawable icon = IconLoader.wrap(new VectorIcon(iconName)).mutate();
                // The icon is tinted with the button's own ColorStateList, so it follows the text
                // through the enabled and focused states.
                DrawableTint.applyTint(icon, actionButton.getTextColors());
                icon.setBounds(0, 0, toPixels(12.0f), toPixels(12.0f));
                actionButton.setCompoundDrawables(icon, null, null, null);
                actionButton.setCompoundDrawablePadding(toPixels(13.0f));
            }
            actionContainer.addView(actionButton, new android.widget.LinearLayout.LayoutParams(-1, toPixels(43.0f)));
            return actionButton;
        }
        AlphaFadeView actionButton2 = createButton(label, action);
        actionButton2.setTag("app-menu-" + label);
        actionButton2.setGravity(8388627);
        actionButton2.setPadding(toPixels(12.96f), 0, toPixels(12.96f), 0);
        QuickControlsPanel.applyBaseTextStyle(actionButton2, 19.2f, 26.88f, uiScale, -1);
        actionButton2.setPadding(toPixels(12.96f), 0, toPixels(12.96f), 0);
        actionButton2.setTextColor(RoundedDrawable.buildStateList(-1));
        actionButton2.setBackgroundDrawable(new RoundedDrawable(uiScale, 999.0f, 999.0f, 234881023, 536870911, false, false));
        android.widget.LinearLayout.LayoutParams linearLayoutParams = new android.widget.LinearLayout.LayoutParams(-1, toPixels(39.3574f));
        // Only items after the first get a top margin, so the first item sits flush with the top
        // of the container.
        if (actionContainer.getChildCount() > 0) {
            linearLayoutParams.topMargin = toPixels(7.2f);
        }
        actionContainer.addView(actionButton2, linearLayoutParams);
        return actionButton2;
    }

    public final void positionPopup(View focusView, float width) {
        View currentFocus = null;
        if (mode.equals("menu")) {
            // The column is measured at its fixed 200 width, with height capped at the screen
            // height minus 32, so that its real height is known before margins are computed.
            menuView.measure(View.MeasureSpec.makeMeasureSpec(toPixels(200.0f), 1073741824), View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels - toPixels(32.0f), Integer.MIN_VALUE));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Without anchor extras the anchor defaults to the screen centre, and anchor-bottom
            // defaults to anchor-y.
            int anchorX = getIntent().getIntExtra("anchor-x", screenWidth / 2);
            int anchorY = getIntent().getIntExtra("anchor-y", screenHeight / 2);
            int anchorBottom = getIntent().getIntExtra("anchor-bottom", anchorY);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
            // Keep the popup on screen, above the anchor when it fits, otherwise below it.
            layoutParams.leftMargin = Math.max(toPixels(16.0f), Math.min(screenWidth - toPixels(216.0f), anchorX - toPixels(100.0f)));
            // Example at a toPixels scale of 1: anchorY 400 and a measured height of 300 give 400
            // > 316, so top = 400 − 300 − 10 = 90. With anchorY 200 the menu goes below, at
            // min(screenHeight − 316, anchorBottom + 10).
            layoutParams.topMargin = anchorY > toPixels(16.0f) + menuView.getMeasuredHeight() ? (anchorY - menuView.getMeasuredHeight()) - toPixels(10.0f) : Math.min((screenHeight - menuView.getMeasuredHeight()) - toPixels(16.0f), toPixels(10.0f) + anchorBottom);
            menuView.setLayoutParams(layoutParams);
            dialog.show();
            if (!focusTag.isEmpty()) {
                currentFocus = menuView.findViewWithTag(focusTag);
            }
            // The saved focus view is used only if it still exists and is enabled; otherwise the
            // caller's view gets focus. Clearing focusTag means only the first display after
            // recreation restores focus.
            View target = currentFocus != null && currentFocus.isEnabled() ? currentFocus : focusView;
            focusTag = "";
            // Focusing and scrolling are posted so they run after the column has been laid out.
            menuView.post(new AppActionsScrollTask(this, target, 1));
            return;
        }
        // Sheet panels take their width from the caller, scaled by toPixels, before the sheet is
        // shown.
        sheet.root.getLayoutParams().width = toPixels(width);
        sheet.show(null);
        if (!focusTag.isEmpty()) {
            currentFocus = sheet.root.findViewWithTag(focusTag);
        }
        View target = currentFocus != null && currentFocus.isEnabled() ? currentFocus : focusView;
        focusTag = "";
        sheet.root.post(new AppActionsScrollTask(this, target, 0));
    }

    public final void loadPicker(String pickerMode, boolean fromMenu) {
        this.picker = pickerMode;
        this.fromMenu = fromMenu;
        // The incremented generation is handed to the task, which runs on the single worker
        // thread.
        ActionTask actionTask = new ActionTask(++generation, 8, this);
        executor.execute(actionTask);
    }

    public final void addToDock(String packageName) {
        ArrayList<String> copy = new ChildModeStore(this, 2).resolveDockPackages();
        // The package must match the key of a LaunchTarget resolved from the stored dock packages;
        // otherwise the choice is treated as outdated.
        if (!isLaunchable(packageName)) {
            showNotice("应用状态已变化，请重新选择");
        } else if (copy.contains(packageName)) {
            setResult(-1, new Intent().putExtra("action", "changed").putExtra("package", packageName));
            finish();
        } else {
            // When the dock is full, the package is remembered and the main menu is shown again
            // instead of saving.
            candidatePackage = packageName;
            if (copy.size() >= new ChildModeStore(this, 2).getDockLimit()) {
                showMainMenu();
                return;
            }
            copy.add(packageName);
            // The extended list is saved; if saving fails, a retry notice is shown.
            if (new ChildModeStore(this, 2).saveDockOrder(copy)) {
                finishWithResult(packageName, "已添加到首页", true);
            } else {
                showNotice("保存失败，请重试");
            }
        }
    }

    public final void showUninstallConfirm() {
        AppEntry2 appInfo = loadAppInfo(packageName);
        // State is rechecked before showing the panel, because the app may have changed since the
        // menu was built.
        if (appInfo == null || !appInfo.installed || !getBlockReason().isEmpty()) {
            showNotice("应用状态已变化，不能卸载");
            return;
        }
        showPanel("uninstall", "卸载应用？");
        sheet.addMessage(getAppLabel(packageName));
        // Preinstalled apps get different explanatory text and a "continue in app management"
        // label instead of a direct uninstall confirmation.
        TextView createDimmedText = createDimmedText(appInfo.preinstalled ? "此系统应用需在管理应用中继续处理，请先核对当前可用操作。" : "卸载当前用户下的此应用，并删除该用户的应用数据。再次使用需要重新安装，数据不能恢复。", 12);
        QuickControlsPanel.applyBaseTextStyle(createDimmedText, 14.464f, 23.8656f, uiScale, -1275068417);
        actionContainer.addView(createDimmedText);
        sheet.setActionsVisible(true);
        AlphaFadeView addButtonToBar = sheet.addButtonToBar("取消", new AppActionRunnable(this, 0));
        // DispatchTask4 receives the loaded AppEntry2 and the cancel button. The cancel button is
        // also the default focus.
        sheet.addButtonToBar(appInfo.preinstalled ? "在应用管理中继续" : "确认卸载应用", new DispatchTask4(this, appInfo, addButtonToBar, 7)).setBackgroundDrawable(new RoundedDrawable(uiScale, 999.0f, 999.0f, 704643071, 1308622847, false, false));
        positionPopup(addButtonToBar, 537.6f);
    }

    public final void showUnpinConfirm() {
        // Requires a dock entry that is still present in the resolved dock list.
        if (!dock || !new ChildModeStore(this, 2).resolveDockPackages().contains(packageName)) {
            showNotice("首页位置已变化，请重新选择");
            return;
        }
        showPanel("unpin", "移除首页位置？");
        LinearLayout createRow = createRow();
        createRow.setGravity(16);
        ResolveInfo resolveInfo = new LauncherResolver(this).findLauncherInfo(packageName);
        // Uses the launcher icon when an activity resolves, otherwise a preview bitmap generated
        // from the label and package.
        Bitmap createPreviewBitmap = resolveInfo == null ? QuietTvUtils.createPreviewBitmap(this, getAppLabel(packageName), packageName) : ComponentChecker.loadIcon(this, resolveInfo);
        SharedPreferences settings = getSharedPreferences("desktop-settings", 0);
        getSharedPreferences("dock", 0);
        // Side effect: if "show-date" is missing, it is written from "show-time", which defaults
        // to true.
        if (!settings.contains("show-date")) {
            settings.edit().putBoolean("show-date", settings.getBoolean("show-time", true)).apply();
        }
        String iconShape = settings.getString("icon-shape", "rectangle");
        // Any shape other than "square" or "circle" falls back to "rectangle".
        if (!"square".equals(iconShape) && !"circle".equals(iconShape)) {
            iconShape = "rectangle";
        }
        boolean isRectangle = "rectangle".equals(iconShape);
        ImageView imageView = new ImageView(this);
        String shape = settings.getString("icon-shape", "rectangle");
        if (!"square".equals(shape) && !"circle".equals(shape)) {
            shape = "rectangle";
        }
        imageView.setImageDrawable(new RoundedBitmapDrawable(createPreviewBitmap, "circle".equals(shape), CoverStore.getInstance(this).hasContainFitCover(packageName)));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setContentDescription(getAppLabel(packageName));
        // Rectangle shape gives a 78×44 preview; square and circle give 78×78.
        createRow.addView(imageView, new android.widget.LinearLayout.LayoutParams(toPixels(78.0f), toPixels(isRectangle ? 44.0f : 78.0f)));
        LinearLayout createColumn = createColumn();
        TextView createTextView = createTextView(getAppLabel(packageName), 18);
        QuickControlsPanel.applyBaseTextStyle(createTextView, 24.0f, 33.6f, uiScale, -1);
        createTextView.setTypeface(Typeface.create("sans-serif-medium", 0));
        createTextView.setMaxLines(2);
        createTextView.setEllipsize(TextUtils.TruncateAt.END);
        createColumn.addView(createTextView, new android.widget.LinearLayout.LayoutParams(-1, -2));
        TextView createDimmedText = createDimmedText("应用和数据保留，可在「全部应用」中找到。", 12);
        QuickControlsPanel.applyBaseTextStyle(createDimmedText, 17.28f, 27.2f, uiScale, -1275068417);
        createColumn.addView(createDimmedText, new android.widget.LinearLayout.LayoutParams(-1, -2));
        android.widget.LinearLayout.LayoutParams linearLayoutParams = new android.widget.LinearLayout.LayoutParams(0, -2, 1.0f);
        linearLayoutParams.leftMargin = toPixels(12.96f);
        createRow.addView(createColumn, linearLayoutParams);
        android.widget.LinearLayout.LayoutParams linearLayoutParams2 = new android.widget.LinearLayout.LayoutParams(-1, -2);
        linearLayoutParams2.topMargin = toPixels(12.96f);
        actionContainer.addView(createRow, linearLayoutParams2);
        sheet.setActionsVisible(true);
        AlphaFadeView addButtonToBar = sheet.addButtonToBar("取消", new AppActionRunnable(this, 0));
        // Tags let focus restoration return to these two buttons, and cancel is focused by
        // default.
        addButtonToBar.setTag("app-unpin-cancel");
        AlphaFadeView addButtonToBar2 = sheet.addButtonToBar("移除首页位置", new AppActionRunnable(this, 5));
        addButtonToBar2.setTag("app-unpin-confirm");
        addButtonToBar2.setBackgroundDrawable(new RoundedDrawable(uiScale, 999.0f, 999.0f, 704643071, 1308622847, false, false));
        positionPopup(addButtonToBar, 560.0f);
    }

    public final void showNotice(String text) {
        // While the dialog is visible, a notice appears as a warning toast and the current panel
        // is left intact.
        if (dialog != null && dialog.isShowing()) {
            Toaster.showWarning(this, text);
            return;
        }
        // Otherwise a sheet panel titled "not completed" is shown. Its single back item is
        // sheet-styled because mode is now "notice".
        showPanel("notice", "未完成");
        actionContainer.addView(createDimmedText(text, 14));
        AlphaFadeView addMenuItem = addMenuItem("返回", "arrow-left", new AppActionRunnable(this, 6));
        positionPopup(addMenuItem, 400.0f);
    }

    public final void openCoverSettings() {
        // Hands off to DesktopSettingsActivity with the package and backdrop, then finishes this
        // activity.
        startActivity(new Intent(this, DesktopSettingsActivity.class).putExtra("management-page", 14).putExtra("selected-package", packageName).putExtra("backdrop", backdrop));
        finish();
    }

    public final void finishWithResult(String packageName, String message, boolean outcome) {
        // Always returns -1 (RESULT_OK) with action "changed". Callers put success or failure in
        // "feedback-success" rather than in the result code.
        setResult(-1, new Intent().putExtra("action", "changed").putExtra("package", packageName).putExtra("feedback", message).putExtra("feedback-success", outcome));
        finish();
    }

    public final boolean isLaunchable(String packageName) {
        // Linear scan over the resolved dock items, comparing each key with the package.
        ArrayList<LaunchTarget> allLaunchers = new LauncherResolver(this).loadDockItems(new ChildModeStore(this, 2).loadDockPackages());
        int size = allLaunchers.size();
        for (int i = 0; i < size; i++) {
            if (packageName.equals(allLaunchers.get(i).key)) {
                return true;
            }
        }
        return false;
    }

    public final boolean canHide() {
        AppEntry2 appInfo = loadAppInfo(packageName);
        // Hiding is enabled only when the app loads, has no protection reason, passes
        // isRestrictableApp and has a launcher activity.
        return appInfo != null && new OperationExecutor(this).getProtectionReason(appInfo, false).isEmpty() && new ChildModeStore(this, 1).isRestrictableApp(packageName) && new LauncherResolver(this).queryLauncherActivities(null).containsKey(packageName);
    }

    public final String getBlockReason() {
        AppEntry2 appInfo = loadAppInfo(packageName);
        // An empty string means uninstall is allowed. A null entry, such as a "quiet:" package or
        // a missing one, always yields a non-empty reason.
        return appInfo == null ? "保留桌面管理入口" : new OperationExecutor(this).getProtectionReason(appInfo, true);
    }

    public final AppEntry2 loadAppInfo(String packageName) {
        // Built-in "quiet:" entries never reach PackageManager, and an unknown package also
        // returns null.
        if (packageName.startsWith("quiet:")) {
            return null;
        }
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
            AppEntry2 appInfo = new AppEntry2();
            appInfo.packageName = packageName;
            // activityName holds the display label, not an activity class name.
            appInfo.activityName = getAppLabel(packageName);
            // preinstalled is true when any bit of mask 129 is set in the application flags.
            appInfo.preinstalled = (applicationInfo.flags & 129) != 0;
            getPackageManager();
            appInfo.installed = QuietTvUtils.isGameApp(applicationInfo);
            return appInfo;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    public final String getAppLabel(String packageName) {
        // The four built-in entries have fixed labels. Other packages use the AppNameStore name
        // with the system label as fallback, and an unknown package falls back to its own name.
        if ("quiet:watch-tv".equals(packageName)) {
            return "看电视";
        }
        if ("quiet:wallpapers".equals(packageName)) {
            return "壁纸设置";
        }
        if ("quiet:desktop-settings".equals(packageName)) {
            return "桌面设置";
        }
        if ("quiet:management".equals(packageName)) {
            return "应用管理";
        }
        try {
            return new AppNameStore(this).getAppNameOr(packageName, getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString());
        } catch (PackageManager.NameNotFoundException ignored) {
            return packageName;
        }
    }

    public final GradientDrawable createBackground(int startColor, int endColor, int strokeColor, int cornerRadius) {
        // Two-stop diagonal gradient from top-left to bottom-right, with a stroke of 1 scaled by
        // toPixels. The corner radius is scaled by toPixels too.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        gradientDrawable.setCornerRadius(toPixels(cornerRadius));
        gradientDrawable.setStroke(toPixels(1.0f), strokeColor);
        return gradientDrawable;
    }

}
