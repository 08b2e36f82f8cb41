/*
 * Shows the child-mode management page: a list of launchable apps on the left, filtered by whether
 * child mode applies to each, and a column of setting rows for the selected app on the right, with
 * a parents' settings dialog and a QR card below. refreshAppList decides whether to queue a
 * background AppListLoader. refreshState reloads the learning record, then refreshAppEntries
 * rebuilds the visible list and status texts, and updateDetailPanel updates the rows for the
 * current selection. onPanelInit builds the views and restores saved state. onPanelRefresh and
 * onPanelDestroy register and release the same listeners. onKeyDown moves D-pad focus among the
 * filter buttons, parents button, list, detail rows and QR card.
 */
package app.ui;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.action.AnswerRecord;
import app.core.DispatchRunnable;
import app.core.StatusCodes;
import app.core.TaskRunnable;
import app.io.AnswerSet;
import app.io.CancelCheck;

import compat.IconLoader;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildUsageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChildModePanel extends AppManagementPanel {
  /**
   * Single-thread executor that runs AppListLoader tasks. onPanelPause shuts it down, and a
   * shut-down executor rejects any later execute.
   */
  public final ExecutorService worker;
  public AnswerRecord quizController;
  /**
   * Supplies the app order stamp used by refreshAppList. Its innerSet holds settingsListener while
   * the page is shown.
   */
  public ThumbnailCache worker2;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Every app known to the page. visibleApps is the subset that passes filterMode, in the same
   * order.
   */
  public final ArrayList<ResolveInfo> allApps = new ArrayList<ResolveInfo>();
  public final ArrayList<ResolveInfo> visibleApps = new ArrayList<ResolveInfo>();
  public final HashMap appSettingsCache = new HashMap();
  /**
   * Last status line shown for each package. refreshAppEntries compares against it to decide which
   * single rows need a partial refresh.
   */
  public final HashMap<String, String> appStatusText = new HashMap<String, String>();
  public final HashMap appStatusCache = new HashMap();
  /**
   * Rows of the per-app detail column in display order. They are created once and reused by tag
   * across updates.
   */
  public final ArrayList<SettingsRow> detailRows = new ArrayList<SettingsRow>();
  /**
   * Rows of the parents' settings container. They are rebuilt from scratch on every
   * rebuildSettingsPanel.
   */
  public final ArrayList<SettingsRow> settingRows = new ArrayList<SettingsRow>();
  public final ArrayList<Button> filterButtons = new ArrayList<Button>();
  public ChildModeStore prefs;
  public DeviceRules uiStyle;
  public AppListView listView;
  public AppListAdapter listAdapter;
  public ClippingScrollView detailScroll;
  public LinearLayout detailContainer;
  public ChildQrCard networkMonitor;
  public QuizSettingsStore childSettings;
  public AlphaFadeView parentsButton;
  /**
   * Dialog hosting settingsContainer. While it is showing, refreshState rebuilds its rows, and
   * focusPreviousRow targets them.
   */
  public FocusAwareDialog activeDialog;
  public FocusAwareDialog timerDialog;
  /** The usage-limit or rest-theme dialog open over the page, if any. */
  public Dialog pendingDialog;
  /**
   * List layout state waiting to be applied. refreshAppEntries restores it once and then sets it
   * to null.
   */
  public Parcelable listState;
  public LinearLayout settingsContainer;
  public TextView errorView;
  /**
   * lastSyncTime, lastAppNames and lastAllPrefs are the inputs of the previous load.
   * refreshAppList compares them with current values to skip unneeded reloads.
   */
  public long lastSyncTime = -1;
  public String lastAppNames = "";
  public Map<String, ?> lastAllPrefs = Collections.emptyMap();
  public boolean dirty;
  public boolean loaded;
  public boolean loading;
  /**
   * Incremented for each load request and again in onPanelDestroy. Each loader receives the value
   * current when it was queued.
   */
  public int loadSerial;
  public String selectedPackage = "";
  /**
   * Tag of the view that had focus when state was saved. onPanelShow tries to refocus it.
   */
  public String focusTag = "";
  /**
   * Index of the active filter: 0 all apps, 1 child mode on, 2 child mode off. It also indexes
   * filterButtons, so it must stay within 0..2.
   */
  public int filterMode;
  public String sessionDate = "";
  public String loadError = "";
  /**
   * Set after a PIN check. verifyThenRun skips the PIN only while this is true and lastAccount
   * still equals the stored credential.
   */
  public boolean lockVerified;
  public String lastAccount = "";
  /**
   * Listener objects added in onPanelRefresh and removed in onPanelDestroy. Keeping them in final
   * fields lets removal find the same instances.
   */
  public final FallbackAction usageListener = new FallbackAction(this, 6);

  public final FallbackAction connectionListener = new FallbackAction(this, 7);
  public final FallbackAction settingsListener = new FallbackAction(this, 8);
  public final PollingTask refreshTask = new PollingTask(2, this);

  public ChildModePanel(AppManagementActivity app) {
    super(app);
    worker = Executors.newSingleThreadExecutor();
  }

  /**
   * Builds the limit summary from a prefix and a duration. A mode of 2 gives "每天 " when
   * weekdayMask equals 127, otherwise "循环 ". Any other mode gives "单次 ". Examples: 5,400,000 ms is
   * 90 minutes, giving "1 小时 30 分钟"; 3,600,000 ms gives "1 小时", with no minute part; 30,000 ms
   * rounds down to 0 minutes while still being positive, so it gives "不足 1 分钟".
   */
  public static String describeLimit(ChildModeRule cfg) {
    if (!cfg.isLimited()) return "不限时";
    String t = cfg.mode == 2
        ? (cfg.weekdayMask == 127 ? "每天 " : "循环 ")
        : "单次 ";
    long minutes = cfg.limitMillis / 60000;
    String daily = minutes <= 0 && cfg.limitMillis > 0 ? "不足 1 分钟"
        : minutes >= 60 ? (minutes / 60 + " 小时" + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + " 分钟"))
        : minutes + " 分钟";
    return t + daily;
  }

  /**
   * The result is whatever prefs.isRuleActive returns for this package, given whether a quiz
   * applies to it. A null childSettings counts as no quiz. refreshAppEntries calls this twice per
   * app on every pass.
   */
  public final boolean isChildModeOn(String pkg) {
    // A quiz applies when the app is allowed outright, or when a quiz session exists and belongs
    // to this package.
    boolean quiz = childSettings != null && (childSettings.isAppAllowed(pkg)
        || childSettings.getSession() != null && childSettings.isSessionForPackage(pkg));
    return prefs.isRuleActive(pkg, quiz);
  }

  /**
   * Marks as selected each list child whose tag is "child-app-" plus selectedPackage, so stale
   * selections from recycled views are cleared.
   */
  public final void focusSelectedApp() {
    for (int i = 0; i < listView.getChildCount(); i++) {
      listView.getChildAt(i).setSelected(("child-app-" + selectedPackage).equals(
          listView.getChildAt(i).getTag()));
    }
    // When the selected app is visible, the list scrolls to its row and a DeferredUpdate for that
    // row is posted to run later on the UI thread. When it is not visible, focus falls back to the
    // current filter button.
    for (int i = 0; i < visibleApps.size(); i++) {
      if (selectedPackage.equals(visibleApps.get(i).activityInfo.packageName)) {
        final int row = i;
        listView.scrollToPosition(i);
        listView.post(
            new DeferredUpdate(this, row, 1));
        return;
      }
    }
    filterButtons.get(filterMode).requestFocusFromTouch();
  }

  /**
   * Focuses the first enabled detail row at or after startIndex. A negative index starts at 0. If
   * every row is disabled, focus stays where it is.
   */
  public final void focusRowFrom(int startIndex) {
    for (int i = Math.max(0, startIndex); i < detailRows.size(); i++) {
      if (detailRows.get(i).isEnabled()) {
        detailRows.get(i).requestFocusFromTouch();
        break;
      }
    }
  }

  public final void focusPreviousRow(int focusIndex) {
    // Targets the row before focusIndex, but index 0 stays 0. Example: focusIndex 3 targets
    // settings row 2. Without an open dialog or a valid row, focus goes to the parents button, but
    // only while the panel is active.
    int row = focusIndex == 0 ? 0 : focusIndex - 1;
    if (activeDialog != null && row >= 0 && row < settingRows.size()) {
      settingRows.get(row).requestFocusFromTouch();
      return;
    }
    if (!active) return;
    parentsButton.requestFocusFromTouch();
  }

  public final void refreshAppList() {
    // Returns early while a load is in flight, so at most one loader is queued at a time.
    if (loading) return;
    long appsTimestamp = worker2.getOrderStamp();
    String localizedNames = getSharedPreferences("dock", 0)
        .getString("app-names", "{}");
    HomePrefs adapter = new HomePrefs(this, 1);
    Map<String, ?> allPrefs = adapter.prefs.getAll();
    // Loads on the first call, since loaded starts false, and afterwards only when the order
    // stamp, the localized names JSON from the "dock" preferences, or any stored preference
    // differs from the last snapshot.
    if (!loaded || lastSyncTime != appsTimestamp
        || !lastAppNames.equals(localizedNames)
        || !lastAllPrefs.equals(allPrefs)) {
      loading = true;
      // The loader receives the incremented serial and the exact snapshot values that were
      // compared here.
      int serialSnapshot = ++loadSerial;
      AppListLoader task = new AppListLoader(this,
          serialSnapshot, appsTimestamp, localizedNames, allPrefs);
      worker.execute(task);
    }
  }

  public final int scaledPx(float dp) {
    // Scales dp by three quarters before conversion. Example: 16 dp is converted as 12 dp.
    return activity.toPixels(dp * 0.75f);
  }

  public final void showTimerDialog() {
    // Records whether another dialog was already open before this one. The dismiss listener
    // receives that flag.
    boolean animated = activeDialog == null;
    int blockReason = ChildUsageService.getBlockReason(this);
    DesktopBackupManager sheet = new DesktopBackupManager(this, "儿童模式计时");
    SheetDialog panel = (SheetDialog) sheet.panel;
    FocusAwareDialog dialog = (FocusAwareDialog) sheet.dialog;
    panel.addCloseButton("关闭", dialog::dismiss);
    sheet.showMessage(StatusCodes.getTimerStatusMessage(blockReason));
    // Block reason 4 adds the stored "timerFault" text, or an empty message when none is stored.
    if (blockReason == 4) {
      sheet.showMessage(prefs.prefs.getString("timerFault", ""));
    }
    sheet.showMessage("请在系统无障碍中启用“儿童模式计时”，返回后会重新核对。");
    AlphaFadeView open = panel.addButtonToBar("关闭", dialog::dismiss);
    sheet.runAsync("系统无障碍设置", new TaskRunnable(this, sheet, blockReason, 9));
    // Kept so onPanelDestroy can dismiss this dialog.
    timerDialog = dialog;
    dialog.setOnDismissListener(new DialogDismissListener(this, sheet, animated));
    sheet.attachView(open);
  }

  public final void refreshState() {
    // If the learning record cannot be read, childSettings becomes null and the exception message
    // is kept for display. This disables every quiz row in updateDetailPanel.
    try {
      childSettings = DesktopBackupManager.getInstance(this).loadLearningRecord();
      loadError = "";
    } catch (IOException e) {
      childSettings = null;
      loadError = e.getMessage();
    }
    // Focus is sampled before refreshAppEntries, which may replace selectedPackage when the old
    // selection is no longer visible. That change is why the detail panel is updated after it.
    boolean focus = listView.hasFocus();
    String previousPackage = selectedPackage;
    refreshAppEntries();
    updateDetailPanel();
    if (focus && !previousPackage.equals(selectedPackage)) focusSelectedApp();
    if (activeDialog != null && activeDialog.isShowing()) rebuildSettingsPanel();
  }

  public final void saveScrollState() {
    if (listView != null) listState = listView.getLayoutManager().onSaveInstanceState();
    View focus = activity.getCurrentFocus();
    // The focus tag is saved only when focus is inside this page's root layout and the focused
    // view carries a String tag.
    if (focus != null && rootLayout.hasFocus() && focus.getTag() instanceof String) focusTag = (String) focus.getTag();
  }

  public final void updateDetailPanel() {
    // Focus state is captured before rows change, so the same tag can be refocused afterwards.
    boolean keepFocus = detailContainer.hasFocus();
    String oldTag = activity.getCurrentFocus() != null
        && activity.getCurrentFocus().getTag() instanceof String
        ? (String) activity.getCurrentFocus().getTag() : "";
    ResolveInfo selected = findSelectedInfo();
    float dp = density;
    // Without a visible selection, every row and the error view are discarded. The placeholder
    // text reflects whether a load is still running.
    if (selected == null) {
      detailContainer.removeAllViews();
      detailRows.clear();
      errorView = null;
      TextView empty = activity.createTextView(loading ? "正在读取应用…" : "没有符合条件的应用", 12);
      QuickControlsPanel.applyBaseTextStyle(empty, 15.36f, 23.04f, dp, -1275068417);
      detailContainer.addView(empty);
      return;
    }
    // An empty row list means the container holds only the placeholder (or nothing), so it is
    // cleared before rows are added.
    if (detailRows.isEmpty()) detailContainer.removeAllViews();
    String pkg = selectedPackage;
    ChildModeRule cfg = prefs.getRule(pkg);
    boolean on = isChildModeOn(pkg);
    // This local active requires both the per-app switch and the global switch. It shadows the
    // panel's own active field inside this method.
    boolean active = on && prefs.isChildModeOn();
    // Rows are found again by tag on later calls, so the call order here fixes row order only when
    // the rows are first created. resizeDetailRows divides the height by 7, matching the seven
    // rows added here.
    SettingsRow masterRow = addOrGetDetailRow("对此应用开启儿童模式", "child-app-enabled",
        new ActionRunnable10(this, pkg, 7));
    masterRow.updateState(on);
    masterRow.setValueText(prefs.isChildModeOn() ? "" : "总开关已关闭");
    SettingsRow quiz = addOrGetDetailRow("定时答题", "child-quiz",
        new ActionRunnable10(this, pkg, 8));
    quiz.updateState(childSettings != null && (childSettings.isAppAllowed(pkg)
        || childSettings.getSession() != null && childSettings.isSessionForPackage(pkg)));
    quiz.setRowEnabled(active && !cfg.locked && childSettings != null);
    SettingsRow quizSettings = addOrGetDetailRow("答题设置", "child-settings",
        new ActionRunnable10(this, pkg, 9));
    quizSettings.setArrowIcon("arrow");
    // Value text is the grade and the interval. A null childSettings, a null result or an
    // IOException all show the read-failure text.
    try {
      AnswerSet settings = childSettings == null ? null : childSettings.getAppSettings(pkg);
      quizSettings.setValueText(settings == null ? "读取失败" :
          settings.grade + "  每 " + settings.intervalMinutes + " 分钟");
    } catch (IOException e) {
      quizSettings.setValueText("读取失败");
    }
    quizSettings.setRowEnabled(active && !cfg.locked && childSettings != null);
    SettingsRow limit = addOrGetDetailRow("使用时长", "child-time",
        new FallbackAction(this, 1));
    // A locked app shows the locked text. A limited app whose timer service is not ready shows
    // "计时未生效". Otherwise describeLimit gives the text.
    limit.setValueText(cfg.locked ? "已锁定"
        : cfg.isLimited() && !ChildUsageService.isTimerReady(this) ? "计时未生效" : describeLimit(cfg));
    limit.setArrowIcon("arrow");
    limit.setRowEnabled(active && !cfg.locked);
    SettingsRow locked = addOrGetDetailRow("锁定应用", "child-locked",
        new ActionRunnable10(this, pkg, 0));
    locked.updateState(cfg.locked);
    locked.setRowEnabled(active);
    SettingsRow quizNow = addOrGetDetailRow("立即答题", "child-quiz-now",
        new ActionRunnable10(this, pkg, 1));
    quizNow.setArrowIcon("arrow");
    // Quizzing now additionally needs the timer service to be ready.
    quizNow.setRowEnabled(active && !cfg.locked && childSettings != null && ChildUsageService.isTimerReady(this));
    SettingsRow questions = addOrGetDetailRow("自定义题目", "child-questions",
        new FallbackAction(this, 2));
    questions.setArrowIcon("arrow");
    questions.setRowEnabled(active && !cfg.locked && childSettings != null);
    // The error view is created once and appended after the rows. Afterwards it is only updated
    // and shown, or hidden with GONE when the error clears.
    if (!loadError.isEmpty()) {
      if (errorView == null) {
        errorView = activity.createTextView(loadError, 12);
        QuickControlsPanel.applyBaseTextStyle(errorView, 14.08f, 23.94f, dp, -1);
        detailContainer.addView(errorView);
      }
      errorView.setText(loadError);
      errorView.setVisibility(0);
    } else if (errorView != null) errorView.setVisibility(8);
    resizeDetailRows();
    // When focus was in the column, the previously focused tag is refocused. If that row is gone
    // or disabled, focus moves to the first enabled row.
    if (keepFocus) {
      View target = detailContainer.findViewWithTag(oldTag);
      if (target == null || !target.isEnabled()) focusRowFrom(0);
      else if (!target.hasFocus()) target.requestFocusFromTouch();
    }
  }

  public final void rebuildSettingsPanel() {
    // Does nothing until the settings dialog has created its container.
    if (settingsContainer == null) return;
    // The focused tag is read before the views are removed, because removing them drops focus.
    View oldFocus = activeDialog == null ? null : activeDialog.getCurrentFocus();
    Object oldTag = oldFocus == null ? null : oldFocus.getTag();
    boolean keepFocus = settingsContainer.hasFocus();
    settingsContainer.removeAllViews();
    settingRows.clear();
    SettingsRow globalToggle = addSettingRow("儿童模式总开关", "child-mode-toggle",
        new FallbackAction(this, 0));
    globalToggle.updateState(prefs.isChildModeOn());
    SettingsRow restTheme = addSettingRow("休息屏保", "child-rest",
        new FallbackAction(this, 5));
    // getRestTheme must return 0, 1 or 2 to index the three theme names.
    restTheme.setValueText(new String[]{"森林", "云朵", "星空"}[prefs.getRestTheme()]);
    addSettingRow("家长密码", "child-password", new FallbackAction(this, 10))
        .setValueText(prefs.hasCredential() ? "已设置" : "未设置");
    SettingsRow service = addSettingRow("计时服务", "child-service", this::showTimerDialog);
    // The service state is a 1-based code; shift it to a 0-based index.
    int state = ChildUsageService.getBlockReason(this) - 1;
    // Example: getBlockReason returning 3 gives state 2, shown as "已连接". The reason 4 that
    // showTimerDialog treats specially gives state 3, "服务异常". Any other value gives "状态未知".
    service.setValueText(state == 0 ? "未授权"
        : state == 1 ? "连接中"
        : state == 2 ? "已连接"
        : state == 3 ? "服务异常" : "状态未知");
    addSettingRow("已连接手机", "child-phones", new FallbackAction(this, 21));
    addSettingRow("家长密码恢复码", "child-recovery", new FallbackAction(this, 22))
        .setValueText("验证后查看");
    if (keepFocus && oldTag instanceof String) {
      View newFocus = settingsContainer.findViewWithTag(oldTag);
      if (newFocus != null) newFocus.requestFocusFromTouch();
    }
  }

  public final SettingsRow addOrGetDetailRow(String label, String id, Runnable action) {
    // The tag is the row's identity. A new row is appended at 36 dp height until resizeDetailRows
    // adjusts it.
    SettingsRow row = (SettingsRow) detailContainer.findViewWithTag(id);
    if (row == null) {
      row = new SettingsRow(activity, label, "");
      row.hideIcon();
      row.setCompact();
      row.setTag(id);
      row.setOnFocusChangeListener(new FocusDispatcher(this, id, 2));
      detailRows.add(row);
      detailContainer.addView(row, new LinearLayout.LayoutParams(-1, activity.toPixels(36.0f)));
    }
    // The click listener is replaced on every call, so the row runs the action built for the
    // package selected now, not the one from when the row was created.
    row.setOnClickListener(new ClickAction2(action, 3));
    return row;
  }

  public final SettingsRow addSettingRow(String label, String id, Runnable action) {
    // Unlike detail rows, settings rows are always created fresh, since rebuildSettingsPanel
    // empties the container first.
    SettingsRow row = new SettingsRow(activity, label, "");
    row.hideIcon();
    row.setCompact();
    row.setTag(id);
    row.setArrowIcon("arrow");
    row.setOnClickListener(new ClickAction2(action, 2));
    settingRows.add(row);
    settingsContainer.addView(row, new LinearLayout.LayoutParams(-1, activity.toPixels(44.16f)));
    return row;
  }

  public final void resizeDetailRows() {
    // Skipped before layout, when the scroll view still has zero height.
    if (detailScroll == null || detailRows.isEmpty() || detailScroll.getHeight() == 0) return;
    HostActivity host = activity;
    int available = detailScroll.getHeight() - detailContainer.getPaddingTop() - detailContainer.getPaddingBottom();
    // Each row gets one seventh of the padded height, held between 30 dp and 42 dp. Example: if
    // toPixels gives 60 and 84 for those bounds and 280 px is available, 40 is raised to 60. With
    // 700 px available, 100 is capped at 84.
    int height = Math.max(host.toPixels(30.0f), Math.min(host.toPixels(42.0f), available / 7));
    for (SettingsRow row : detailRows) {
      if (row.getLayoutParams().height != height) {
        row.getLayoutParams().height = height;
        row.requestLayout();
      }
    }
  }

  @Override
  public final boolean onKeyDown(KeyEvent event) {
    int key = event.getKeyCode();
    // Only the four D-pad direction keys, codes 19 to 22, are handled.
    if (key < 19 || key > 22) return false;
    AppManagementActivity act = activity;
    View current = act.getCurrentFocus();
    if (current == null) return false;
    int button = filterButtons.indexOf(current);
    boolean parent = current == parentsButton;
    boolean appList = listView.hasFocus();
    boolean detail = detailContainer.hasFocus();
    boolean networkCard = networkMonitor.card.hasFocus();
    // Focus outside the filter buttons, parents button, list, detail column and QR card is left to
    // the caller.
    if (button < 0 && !parent && !appList && !detail && !networkCard) return false;
    // Moves happen on ACTION_DOWN. Release events for the same areas still fall through to the
    // final return true, so they are consumed.
    if (event.getAction() == 0) {
      if (button >= 0 || parent) {
        // In the header row, up goes to the activity's selected button, and down goes to the first
        // detail row from the parents button or to the selected app from a filter. Left and right
        // step through the filters, with the parents button after the last filter. Right on the
        // parents button does nothing but is still consumed.
        if (key == 19) {
          act.getSelectedButton().requestFocusFromTouch();
        } else if (key == 20) {
          if (parent && !detailRows.isEmpty()) focusRowFrom(0);
          else focusSelectedApp();
        } else if (key == 21) {
          if (parent) filterButtons.get(filterButtons.size() - 1).requestFocusFromTouch();
          else if (button > 0) filterButtons.get(button - 1).requestFocusFromTouch();
        } else if (key == 22 && !parent) {
          if (button + 1 < filterButtons.size()) filterButtons.get(button + 1).requestFocusFromTouch();
          else parentsButton.requestFocusFromTouch();
        }
        return true;
      }
      if (appList) {
        if (key == 22) {
          focusRowFrom(0);
          return true;
        }
        if (key != 21) {
          // Up/down moves the selection through the visible apps.
          int row = 0;
          // If the selected package is not found, row stays 0, so up returns to the filter button
          // and down selects the second app.
          for (int i = 0; i < visibleApps.size(); i++) {
            if (selectedPackage.equals(visibleApps.get(i).activityInfo.packageName)) row = i;
          }
          if (key == 19 && row == 0) {
            filterButtons.get(filterMode).requestFocusFromTouch();
            return true;
          }
          int step = key == 19 ? -1 : 1;
          int next = row + step;
          // At the last app, down leaves the selection unchanged.
          if (next >= 0 && next < visibleApps.size()) {
            selectedPackage = visibleApps.get(next).activityInfo.packageName;
            updateDetailPanel();
            focusSelectedApp();
          }
        }
      } else if (key == 21) {
        focusSelectedApp();
      } else if (networkCard) {
        if (key == 19) {
          // Up from the QR card focuses the last enabled detail row.
          for (int i = detailRows.size() - 1; i >= 0; i--) {
            if (detailRows.get(i).isEnabled()) {
              detailRows.get(i).requestFocusFromTouch();
              break;
            }
          }
        }
      } else {
        // Disabled rows are skipped. Moving past the top goes to the parents button, and moving
        // past the bottom goes to the QR card when it is focusable. A focused view that is not a
        // detail row itself gives -1, and nothing moves.
        int row = detailRows.indexOf(current);
        if (row >= 0 && (key == 19 || key == 20)) {
          int target = row + (key == 19 ? -1 : 1);
          while (target >= 0 && target < detailRows.size() && !detailRows.get(target).isEnabled()) {
            target += key == 19 ? -1 : 1;
          }
          if (target >= 0 && target < detailRows.size()) {
            detailRows.get(target).requestFocusFromTouch();
          } else if (key == 19) {
            parentsButton.requestFocusFromTouch();
          } else if (networkMonitor.card.isFocusable()) {
            networkMonitor.card.requestFocusFromTouch();
          }
        }
      }
    }
    return true;
  }

  @Override
  public final void onPanelShow() {
    // Refocuses the saved tag only if that view still exists, is enabled and is shown. Otherwise
    // the selected app is focused.
    View target = focusTag.isEmpty() ? null : rootLayout.findViewWithTag(focusTag);
    if (target != null && target.isEnabled() && target.isShown()) {
      target.requestFocusFromTouch();
      return;
    }
    focusSelectedApp();
  }

  @Override
  public final void handleBack() {
    // Back steps outward: from the detail column or QR card to the list, from the list to the
    // active filter, from the header to closing the activity, and from anywhere else to the
    // activity's selected button.
    if (detailContainer.hasFocus() || networkMonitor.card.hasFocus()) {
      focusSelectedApp();
      return;
    }
    View parent;
    if (listView.hasFocus()) parent = filterButtons.get(filterMode);
    else if (hasFocusedButton()) {
      closeActivity();
      return;
    } else
      parent = activity.getSelectedButton();
    parent.requestFocusFromTouch();
  }

  @Override
  public final void onPanelInit(Bundle state) {
    prefs = new ChildModeStore(this, 1);
    worker2 = ThumbnailCache.getInstance(this);
    uiStyle = new DeviceRules(2, activity);
    networkMonitor = new ChildQrCard(activity, new CancelCheck(19, this));
    // Restored values are read before the views are built, because filterMode and listState are
    // used while building and refreshing.
    if (state != null) {
      selectedPackage = state.getString("selected", "");
      focusTag = state.getString("focus", "");
      filterMode = state.getInt("filter");
      listState = state.getParcelable("list-state");
    }
    // Clamped to 0..2 so a bad saved value cannot index past the three filter buttons.
    filterMode = Math.max(0, Math.min(2, filterMode));
    LinearLayout content = createContentLayout();
    rootLayout.setClipChildren(false);
    rootLayout.setClipToPadding(false);
    HostActivity host = activity;
    headerView.getLayoutParams().height = host.toPixels(34.56f);
    ((LinearLayout.LayoutParams) content.getLayoutParams()).topMargin = host.toPixels(12.0f);
    String[] labels = new String[]{"全部应用", "已开启", "未开启"};
    for (int i = 0; i < labels.length; i++) {
      // Each filter button carries its index through DeferredUpdate and FocusChangeHandler2. Its
      // "child-filter-" tag lets a saved focusTag find it again.
      AlphaFadeView button = host.createButton(labels[i], new DeferredUpdate(this, i, 0));
      button.setTag("child-filter-" + i);
      button.setId(View.generateViewId());
      button.setTextSize(0, density * 12f);
      button.setPadding(host.toPixels(9.0f), 0, host.toPixels(9.0f), host.toPixels(3.0f));
      button.setBackgroundDrawable(new FocusRingDrawable(this, true));
      button.setTextColor(RoundedDrawable.buildStateList(-1275068417));
      button.setOnFocusChangeListener(new FocusChangeHandler2(i, 1, this));
      filterButtons.add(button);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, host.toPixels(33.0f));
      if (i > 0) params.leftMargin = host.toPixels(12.0f);
      headerView.addView(button, params);
    }
    // The weighted spacer pushes the parents button to the right end of the header.
    View spacer = new View(this);
    headerView.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0f));
    parentsButton = host.createButton("家长设置", new FallbackAction(this, 3));
    parentsButton.setTag("child-parents");
    parentsButton.setTextSize(0, density * 12f);
    parentsButton.setPadding(host.toPixels(14.0f), 0, host.toPixels(14.0f), 0);
    parentsButton.setBackgroundDrawable(new RoundedDrawable(density, 999f, 999f, 234881023,
        536870911, false, false));
    headerView.addView(parentsButton, new LinearLayout.LayoutParams(-2, -1));
    LinearLayout body = host.createRow();
    body.setGravity(48);
    body.setClipChildren(false);
    body.setClipToPadding(false);
    content.addView(body, new LinearLayout.LayoutParams(-1, -1));
    FrameLayout appColumn = new FrameLayout(host);
    appColumn.setClipChildren(false);
    appColumn.setClipToPadding(false);
    // The list and detail columns share the body width in a 40 to 57 ratio.
    body.addView(appColumn, new LinearLayout.LayoutParams(0, -1, 40f));
    listView = new AppListView(this, 1);
    listView.setLayoutManager(new LinearLayoutManager(host));
    listView.setItemAnimator(null);
    listView.setClipToPadding(false);
    listView.setClipChildren(true);
    listView.setVerticalScrollBarEnabled(false);
    listView.setPadding(host.toPixels(12.36f), host.toPixels(11.88f),
        host.toPixels(12.36f), host.toPixels(14.76f));
    listAdapter = new AppListAdapter(this, 1);
    listView.setAdapter(listAdapter);
    FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(-1, -1);
    // Negative margins widen the list 9 dp past its column on every side, while the padding set
    // above brings the content back inward.
    int edge = host.toPixels(-9f);
    listParams.setMargins(edge, edge, edge, edge);
    appColumn.addView(listView, listParams);
    LinearLayout detailColumn = host.createColumn();
    detailColumn.setClipChildren(false);
    detailColumn.setClipToPadding(false);
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, -1, 57f);
    detailParams.setMargins(host.toPixels(28.0f), host.toPixels(2.88f), 0, 0);
    body.addView(detailColumn, detailParams);
    detailScroll = new ClippingScrollView(host, 1);
    detailScroll.setFillViewport(true);
    detailScroll.setVerticalScrollBarEnabled(false);
    detailScroll.setClipToPadding(false);
    detailScroll.setClipChildren(false);
    detailScroll.setBackgroundDrawable(host.createGradientBackground(15.0f, 234881023, 234881023, 536870911));
    detailContainer = host.createColumn();
    detailContainer.setClipChildren(false);
    detailContainer.setClipToPadding(false);
    int panelPadding = host.toPixels(16.0f);
    int panelVertical = host.toPixels(8.0f);
    detailContainer.setPadding(panelPadding, panelVertical, panelPadding, panelVertical);
    detailScroll.addView(detailContainer);
    detailColumn.addView(detailScroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    // Rows cannot be sized until the scroll view has a height, so sizing depends on layout passes.
    detailScroll.addOnLayoutChangeListener(new LayoutChangeListener2(0, this));
    LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(-1, -2);
    qrParams.topMargin = host.toPixels(10f);
    detailColumn.addView(networkMonitor.card, qrParams);
    quizController = new AnswerRecord(host, new FallbackAction(this, 4),
        new CancelCheck(19, this));
    QuizQuestionEditor questions = quizController.editor;
    // Without a "quiz-settings" bundle only the question editor is restored. With one, the
    // settings draft is restored as well, and a failure shows a message while keeping what is
    // already saved.
    if (state != null) {
      Bundle questionState = state.getBundle("quiz-settings");
      if (questionState == null) {
        try {
          questions.restore(state);
        } catch (IOException e) {
          host.requestThumbnail("原题目草稿无法读取，已保存题目保留");
        }
      } else {
        try {
          quizController.packageName = questionState.getString("package", "");
          quizController.backupManager = DesktopBackupManager.getInstance(host);
          quizController.draft = new AnswerSet(new JSONObject(questionState.getString("draft")));
          JSONObject before = new JSONObject(questionState.getString("before"));
          int saveInterval = before.getInt("interval");
          String saveGrade = before.getString("grade");
          String[] saveSubjects = QuizSettingsStore.stringArrayOrDefault(
              before.optJSONArray("subjects"), new String[]{"数学"});
          // The saved "before" settings are accepted only with an interval of 10, 15 or 20, a
          // known grade, and one to seven distinct known subjects. Anything else throws, which
          // lands in the catch below.
          if (saveInterval != 10 && saveInterval != 15 && saveInterval != 20
              || !Arrays.asList(CatalogStore.GRADE_LEVELS).contains(saveGrade)
              || saveSubjects.length < 1 || saveSubjects.length > 7
              || new HashSet<String>(Arrays.asList(saveSubjects)).size() != saveSubjects.length
              || !Arrays.asList(CatalogStore.SUBJECTS).containsAll(Arrays.asList(saveSubjects))) {
            throw new IOException("答题设置无效");
          }
          String[] normalizedSubjects = saveSubjects.clone();
          // The baseline JSON is rebuilt with fixed values for every key except interval, grade
          // and subjects.
          quizController.settingsJson = new JSONObject()
              .put("interval", saveInterval).put("grade", saveGrade)
              .put("topic", "全部知识点")
              .put("subjects", new JSONArray(Arrays.asList(normalizedSubjects)))
              .put("theme", "auto").put("base", 1)
              .put("addOnWrong", false).put("review", false)
              .toString();
          quizController.focus = questionState.getString("focus", "");
          quizController.pending = questionState.getBoolean("pending");
          quizController.applyDraft();
          // When the question editor also restores, the settings dialog is hidden.
          if (questions.restore(state)) (quizController.dialog).dialog.hide();
        } catch (IOException | JSONException e) {
          host.requestThumbnail("原答题草稿无法读取，已保存设置保留");
        }
      }
    }
    // Runs last so the list, detail column and settings exist before the first refresh.
    refreshState();
  }

  @Override
  public final void onPanelPause() {
    QuizQuestionEditor questions = quizController.editor;
    SheetDialog questionDialog = questions.dialog;
    // Dismiss listeners are cleared before dismissing, so their handlers do not run. The fields
    // are then nulled so later code sees no open dialog.
    if (questionDialog != null) {
      questionDialog.dialog.setOnDismissListener(null);
      questions.dialog.dialog.dismiss();
      questions.dialog = null;
    }
    SheetDialog settingsDialog = quizController.dialog;
    if (settingsDialog != null) {
      settingsDialog.dialog.setOnDismissListener(null);
      (quizController.dialog).dialog.dismiss();
      quizController.dialog = null;
    }
    networkMonitor.cleanup();
    networkMonitor.executor.shutdown();
    worker.shutdown();
  }

  @Override
  public final void onPanelDestroy() {
    // Reverses the registrations made in onPanelRefresh.
    ThumbnailCache cache = worker2;
    synchronized (cache) {
      cache.innerSet.remove(settingsListener);
    }
    PairingManager.getInstance(activity).removeObserver(connectionListener);
    // Scroll position and focus tag are saved before any dialog or view is torn down.
    saveScrollState();
    // Clearing lockVerified makes the next protected action ask for the PIN again.
    lockVerified = false;
    // The serial moves on and loading is cleared, so refreshAppList can queue a fresh load on
    // return.
    ++loadSerial;
    loading = false;
    ChildUsageService.pendingCallbacks.remove(usageListener);
    mainHandler.removeCallbacks(refreshTask);
    SheetDialog settingsDialog = quizController.dialog;
    // Quiz dialogs are hidden rather than dismissed, after the prompt inputs are saved.
    if (settingsDialog != null) settingsDialog.dialog.hide();
    QuizQuestionEditor questions = quizController.editor;
    questions.savePromptInputs();
    SheetDialog questionDialog = questions.dialog;
    if (questionDialog != null) questionDialog.dialog.hide();
    networkMonitor.cleanup();
    DialogRegistry.dismissPinDialog(activity);
    if (timerDialog != null) timerDialog.dismiss();
    if (activeDialog != null) activeDialog.dismiss();
    active = false;
  }

  @Override
  public final void onPanelRefresh() {
    // Pairs with onPanelDestroy: every listener added here is removed there.
    active = true;
    ThumbnailCache cache = worker2;
    synchronized (cache) {
      cache.innerSet.add(settingsListener);
    }
    PairingManager.getInstance(activity).addObserver(connectionListener);
    ChildUsageService.pendingCallbacks.addIfAbsent(usageListener);
    sessionDate = ChildModeStore.todayDate();
    mainHandler.post(refreshTask);
    // The load request comes before refreshState, which then shows the loading placeholder if
    // nothing is visible yet.
    refreshAppList();
    refreshState();
    quizController.resume();
    ChildQrCard card = networkMonitor;
    // The QR card is started only when it is not already active, which prevents a second
    // registration of its receiver and status listener.
    if (!card.active) {
      card.active = true;
      card.cm.queued.add(card.statusListener);
      IconLoader.registerReceiver(card.activity, card.stateReceiver,
          new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), 4);
      card.receiverRegistered = true;
      if (card.active) {
        card.cm.startConnecting();
        card.lastUrl = "";
        card.refresh();
      }
    }
  }

  @Override
  public final void onPanelCreate(Bundle state) {
    // Keys written here must match those read in onPanelInit: "selected", "focus", "filter",
    // "list-state", and the "quiz-questions" and "quiz-settings" bundles.
    saveScrollState();
    state.putString("selected", selectedPackage);
    state.putString("focus", focusTag);
    state.putInt("filter", filterMode);
    state.putParcelable("list-state", listState);
    QuizQuestionEditor questions = quizController.editor;
    // Question editor state is saved only while its dialog exists.
    if (questions.dialog != null) {
      questions.savePromptInputs();
      Bundle questionState = new Bundle();
      questionState.putString("baseline", questions.baseline);
      questionState.putStringArrayList("selected", new ArrayList<String>(questions.selectedIds));
      questionState.putString("editing", questions.editingId);
      questionState.putLong("revision", questions.revision);
      questionState.putString("prompt", questions.prompt);
      questionState.putStringArray("choices", questions.choices);
      questionState.putInt("answer", questions.answer);
      questionState.putBoolean("editor", questions.editing);
      state.putBundle("quiz-questions", questionState);
    }
    // If the draft cannot be serialized, the "quiz-settings" bundle is left out, and onPanelInit
    // then restores only the question editor.
    if (quizController.dialog != null) {
      try {
        Bundle questionState = new Bundle();
        questionState.putString("package", quizController.packageName);
        questionState.putString("draft", quizController.draft.toJson().toString());
        questionState.putString("before", quizController.settingsJson);
        questionState.putString("focus", quizController.focus);
        questionState.putBoolean("pending", quizController.pending);
        state.putBundle("quiz-settings", questionState);
      } catch (JSONException ignored) {
      }
    }
  }

  /** Leaving the page: onPanelDestroy has already released what the page holds while shown. */
  @Override
  public final void onPanelResume() {
  }

  @Override
  public final boolean isRootPanel() {
    return false;
  }

  public final void refreshAppEntries() {
    // The old list is copied so the new contents can be compared with it below.
    ArrayList<ResolveInfo> oldVisibleApps = new ArrayList<ResolveInfo>(visibleApps);
    visibleApps.clear();
    for (ResolveInfo info : allApps) {
      boolean enabled = isChildModeOn(info.activityInfo.packageName);
      // Filter 0 keeps every app, 1 keeps only apps with child mode on, and 2 keeps only apps with
      // it off. Example: with filter 2, an enabled app is skipped.
      if (filterMode != 0 && (filterMode != 1 || !enabled) && (filterMode != 2 || enabled)) continue;
      visibleApps.add(info);
    }
    // If the selection is filtered out, the first visible app becomes selected, or "" when none
    // are visible.
    if (findSelectedInfo() == null) selectedPackage = visibleApps.isEmpty() ? ""
        : visibleApps.get(0).activityInfo.packageName;
    for (int i = 0; i < filterButtons.size(); i++) {
      filterButtons.get(i).setSelected(i == filterMode);
    }
    // A changed list or a set dirty flag triggers one full adapter refresh. Otherwise only rows
    // whose status text changed get a partial update, with a TRUE payload.
    boolean fresh = dirty || !oldVisibleApps.equals(visibleApps);
    dirty = false;
    for (int i = 0; i < visibleApps.size(); i++) {
      String pkg = visibleApps.get(i).activityInfo.packageName;
      String status;
      if (isChildModeOn(pkg)) {
        ChildModeRule cfg = prefs.getRule(pkg);
        // For an enabled app, a locked rule shows the locked text. A mode-2 rule that is not
        // allowed now with nothing left shows "今天不可用". A limited rule with nothing left shows
        // "额度已用完". Otherwise the text comes from describeLimit.
        status = "儿童模式已开启  " + (cfg.locked ? "已锁定"
            : cfg.mode == 2 && !cfg.isAllowedNow() && cfg.remainingMillis() == 0L ? "今天不可用"
            : cfg.isLimited() && cfg.remainingMillis() == 0L ? "额度已用完" : describeLimit(cfg));
      } else {
        status = "儿童模式未开启";
      }
      String old = appStatusText.put(pkg, status);
      if (!fresh && !status.equals(old)) listAdapter.notifyItemRangeChanged(i, 1, Boolean.TRUE);
    }
    if (fresh) listAdapter.notifyDataSetChanged();
    // Saved list state is applied once, after the adapter has been notified, and then dropped.
    if (listState != null) {
      listView.getLayoutManager().onRestoreInstanceState(listState);
      listState = null;
    }
  }

  public final void verifyThenRun(Runnable action) {
    // Nothing runs while the page is inactive.
    if (!active) return;
    if (lockVerified && lastAccount.equals(prefs.getCredential())) {
      action.run();
      return;
    }
    // Before asking for the PIN, open quiz dialogs are hidden and prompt inputs saved. The action
    // is wrapped in a DispatchRunnable handed to the PIN dialog.
    lockVerified = false;
    SheetDialog settingsDialog = quizController.dialog;
    if (settingsDialog != null) settingsDialog.dialog.hide();
    QuizQuestionEditor questions = quizController.editor;
    questions.savePromptInputs();
    SheetDialog questionDialog = questions.dialog;
    if (questionDialog != null) questionDialog.dialog.hide();
    DialogRegistry.showPinDialog(activity, new DispatchRunnable(this, action, 28), false,
        new FallbackAction(this, 23));
  }

  public final ResolveInfo findSelectedInfo() {
    // Searches only visibleApps, so a selected package hidden by the current filter yields null.
    for (ResolveInfo info : visibleApps) {
      if (selectedPackage.equals(info.activityInfo.packageName)) return info;
    }
    return null;
  }
}
