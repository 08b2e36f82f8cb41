/*
 * Runs the TV desktop-settings screen: a strip of 8 navigation tabs above 15 page panels, which
 * are built on first use and cached, plus several sheet controllers (file tools, boot settings,
 * desktop backup, guard, ADB, source, help). Page changes go through requestPage and selectPage,
 * which bump transitionSeq and, once a panel is active, post the switch through that panel;
 * otherwise they call showPage directly, which saves focus, builds or reuses the panel, marks the
 * tab and slides the new panel in. onPause, onResume and onDestroy fan out to every controller and
 * panel. onSaveInstanceState writes one bundle per controller and per panel, which onCreate reads
 * back after it builds the layout.
 */
package home.quiet.tv;

import app.core.StatusCodes;
import app.core.TaskRunnable;

import app.action.DispatchTask;

import app.ui.Toaster;
import app.ui.SettingsPage;
import app.ui.ToolsPage;
import app.ui.FileToolsController;
import app.ui.HelpSheet;
import app.ui.BluetoothObserver;
import app.ui.DesktopSettings;
import app.ui.ThreadTask;
import app.ui.ClickTouchListener;
import app.ui.ChildModePanel;
import app.ui.MenuClickListener;
import app.ui.Easings;
import app.ui.DesktopGuard;
import app.ui.QuietTvUtils;
import app.ui.ViewAnimations;
import app.ui.QuickControlsPage;
import app.ui.UpdateBadgeView;
import app.ui.DiagnosticPanel;
import app.ui.BootSettingsController;
import app.ui.AppManagementPanel;
import app.ui.FileTransferPage;
import app.ui.ValueBinding;
import app.ui.DiagnosticLog2;
import app.ui.KeyNavListener;
import app.ui.DiagnosticExportPanel;
import app.ui.UpdateDialog;
import app.ui.DesktopSettingsPage;
import app.ui.AlphaFadeView;
import app.ui.ListResultCallback;
import app.ui.BatchModePanel;
import app.ui.FocusDispatcher;
import app.ui.OverlayFrameLayout;
import app.ui.SheetDialog;
import app.ui.HostActivity;
import app.ui.DesktopBackupSheet;
import app.ui.SourceSheet;
import app.ui.UpdateManager;
import app.ui.AppsPanel;
import app.ui.PairingManager;
import app.ui.AppKeyEventTask;
import app.ui.ActionRunnable5;
import app.ui.SettingsRow;
import app.ui.FocusTask2;
import app.ui.TvSourceSettingsPage;
import app.ui.ActivityRefreshTask;
import app.ui.AdbManagementPanel;
import app.ui.TaskRunnable3;
import app.ui.BackupExecutor;
import app.ui.InputEventLogger;
import app.ui.PopupContentView;
import app.ui.ComponentChecker;
import app.ui.LicensePage;
import app.ui.LayoutChangeListener2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManagementActivity extends HostActivity {
  /**
   * Page used when the intent has no "management-page" extra; in showPage page 0 builds an
   * AppsPanel.
   */
  public static final int DEFAULT_PAGE = 0;

  /**
   * Static so a task holding the activity can route a key: the active panel gets the first chance.
   * Only events it consumes are logged. Anything else falls through to HostActivity's
   * dispatchKeyEvent by way of superDispatchKeyEvent, which skips this class's own override.
   */
  public static boolean handleKeyEvent(AppManagementActivity app, KeyEvent event) {
    boolean handled = false;
    if (app.activePanel != null) handled = app.activePanel.onKeyDown(event);
    if (handled) DiagnosticLog2.logKeyEvent("quiet_tv_management", event);
    return handled || app.superDispatchKeyEvent(event);
  }

  /**
   * Wires D-pad focus for a vertical list of rows, so row ids must be set before the call. Up from
   * the first row goes to the tab and down from the last row stays on it, because Math.min clamps
   * the index. Example with 3 rows: r[0] up goes to the tab, r[2] down goes to r[2]. Left and
   * right point back to the row itself so sideways presses never leave it. An empty array does
   * nothing.
   */
  public static void linkFocusChain(SettingsRow[] r, Button tab) {
    for (int i = 0; i < r.length; i++) {
      View cur = r[i];
      cur.setNextFocusUpId(
          i == 0 ? tab.getId() : r[i - 1].getId());
      cur.setNextFocusDownId(r[Math.min(r.length - 1, i + 1)].getId());
      cur.setNextFocusLeftId(cur.getId());
      cur.setNextFocusRightId(cur.getId());
    }
  }

  /**
   * Cache of built panels, indexed by page number 0 to 14; a slot stays null until showPage first
   * opens that page.
   */
  public final AppManagementPanel[] panels = new AppManagementPanel[15];
  /**
   * Saved per-page bundles read in onCreate; a panel receives its bundle in onPanelInit, and
   * onSaveInstanceState writes back the ones for pages that were never built.
   */
  public final Bundle[] panelStates = new Bundle[15];
  /**
   * Remembers, per page, the view that last held focus inside that panel, so focusSelectedTab can
   * return to it.
   */
  public final View[] lastFocusedViews = new View[15];
  /**
   * Null until the first showPage; many methods test it and fall back to HostActivity behavior
   * while it is null.
   */
  public AppManagementPanel activePanel;
  /**
   * -1 means no page shown yet, so the first selectPage can never match it as "same page".
   */
  public int currentPage = -1;
  public OverlayFrameLayout bottomBar;
  /**
   * Incremented whenever a page switch starts, on back and on pause; the new value is handed as a
   * token to the posted switch tasks.
   */
  public int transitionSeq;
  public FileToolsController fileOptionsController;
  public BootSettingsController syncController;
  public DesktopBackupSheet desktopBackupController;
  public DesktopGuard desktopGuard;
  public AdbManagementPanel adbController;
  public SourceSheet deviceController;
  public HelpSheet helpTools;
  /**
   * True between onResume and onPause; showPage uses it to decide whether to send lifecycle calls
   * to the outgoing and incoming panels.
   */
  public boolean resumed;
  /**
   * Overwritten in onCreate from launcher.json; it picks the tab titles, the header text,
   * selectByMode's result and isPrimaryPage.
   */
  public boolean useChineseText = true;
  public boolean greetingIsHome;

  @Override
  public final void showMenu() {
    if (activePanel == null) super.showMenu();
    else activePanel.activity.superShowMenu();
  }

  @Override
  public final void addHelpItem(PopupContentView item) {
    if (activePanel == null) super.addHelpItem(item);
    else activePanel.setModel(item);
  }

  public final void requestPage(int page) {
    // Pages 5, 6, 9 and 12 (diagnostic export, file transfer, TV source and license panels in
    // showPage) take a fresh token and go through ActionRunnable5, posted via the active panel or
    // run at once when none exists. Every other page goes straight to selectPage without focusing
    // the tab strip.
    if (page == 6
        || page == 9
        || page == 12
        || page == 5) {
      int token = ++transitionSeq;
      ActionRunnable5 task = new ActionRunnable5(token, page, 0, this);
      if (activePanel != null) activePanel.postAction(task);
      else task.run();
    } else {
      selectPage(page, false);
    }
  }

  @Override
  public final String selectByMode(String chinese, String english) {
    return useChineseText ? chinese : english;
  }

  @Override
  public final boolean isTvLayout() {
    return true;
  }

  @Override
  public final boolean isNotChildBlock() {
    // True while nothing is shown or when the active panel reports itself as a root panel.
    return activePanel == null || activePanel.isRootPanel();
  }

  public final void addPanelRow(LinearLayout parent, SettingsRow row) {
    // Rows are full width (-1 is MATCH_PARENT); tinted rows get height 42 and others 44.535, both
    // scaled by toPixels.
    parent.addView(
        row,
        new LinearLayout.LayoutParams(
            -1, toPixels(row.tinted ? 42.0f : 44.535f)));
  }

  public final void addScrollableRow(LinearLayout layout, ScrollView scroll) {
    // Clipping is turned off on the scroll view and its parent, and the 9-unit negative margins
    // widen the scroll area past its parent. Together with the inner padding, this lets focus
    // effects on the edge rows draw outside the list bounds without being cut off.
    scroll.setClipToPadding(false);
    scroll.setClipChildren(false);
    scroll.setPadding(
        toPixels(12.36f), toPixels(11.88f), toPixels(12.36f), toPixels(14.76f));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
    params.setMargins(
        toPixels(-9.0f),
        toPixels(-9.0f),
        toPixels(-9.0f),
        toPixels(-9.0f));
    layout.setClipChildren(false);
    layout.setClipToPadding(false);
    layout.addView(scroll, params);
  }

  public final void attachToBottomBar(LinearLayout child) {
    // Children start hidden so only the panel root that showPage makes visible is drawn. bottomBar
    // is created in onCreate, so a call before that would hit a null field.
    child.setVisibility(View.GONE);
    bottomBar.addView(child, new FrameLayout.LayoutParams(-1, -1));
  }

  public final void callSuperUiEvent(PopupContentView item) {
    super.addHelpItem(item);
  }

  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    // The actual routing is left to the AppKeyEventTask that wraps this activity and the event;
    // InputEventLogger receives it along with the "management_panel" label.
    return InputEventLogger.logKeyDispatch(
        this, event, "management_panel",
        new AppKeyEventTask(this, event, 0));
  }

  public final void focusSelectedTab() {
    // Restores focus to the view last focused in the current page. The short-circuit order means
    // requestFocus is only tried on a view that exists, is shown and is enabled. If any check
    // fails, or the view refuses focus, the panel's onPanelShow picks the default focus.
    // currentPage is valid here because showPage sets it together with activePanel.
    if (activePanel != null) {
      View view = lastFocusedViews[currentPage];
      if (view == null || !view.isShown() || !view.isEnabled() || !view.requestFocus()) {
        activePanel.onPanelShow();
      }
    }
  }

  public final void showHelpEntry(String section) {
    helpTools.open2(section);
  }

  public int getRequestedPage() {
    // The extra defaults to DEFAULT_PAGE and the value then passes through
    // QuietTvUtils.clampStatus, like every other page entry point.
    int page = getIntent().getIntExtra("management-page", DEFAULT_PAGE);
    return QuietTvUtils.clampStatus(page);
  }

  public final void selectPage(int page, boolean focusNav) {
    // The range check comes before the token bump, so an index such as 15 changes nothing. Note
    // that the same-page case below still bumps transitionSeq before refocusing the tab.
    if (page < 0 || page >= panels.length) return;
    page = QuietTvUtils.clampStatus(page);
    int token = ++transitionSeq;
    if (page == currentPage) {
      getSelectedButton().requestFocus();
      return;
    }
    // Once a panel is active, the switch is posted through it as an ActivityRefreshTask carrying
    // the new token. On the very first display showPage runs synchronously, and focusNav decides
    // whether focus then goes back into the page via focusSelectedTab.
    if (activePanel != null) {
      activePanel.postAction(new ActivityRefreshTask(this, token, page, focusNav));
    } else {
      showPage(page);
      if (focusNav) focusSelectedTab();
    }
  }

  @Override
  public final void handleBack() {
    // The bump comes first, so any switch task already posted carries an older token than the
    // current one.
    transitionSeq++;
    if (activePanel == null) {
      finish();
      return;
    }
    // Any running slide or translation on the panel root is reset before back is handled.
    ViewAnimations.resetView(activePanel.rootLayout);
    boolean hasFocus = false;
    for (Button button : buttons) {
      if (button != null && button.isFocused()) {
        hasFocus = true;
        break;
      }
    }
    // When focus sits on a tab and the current page differs from its normalized page (the value
    // showPage uses to pick the selected tab), back returns to that normalized page and focuses
    // the strip. Otherwise the panel handles back itself.
    if (hasFocus && currentPage != QuietTvUtils.normalizeStatus(currentPage)) {
      selectPage(QuietTvUtils.normalizeStatus(currentPage), true);
    } else {
      activePanel.handleBack();
    }
  }

  public final TextView createSectionLabel(String text) {
    TextView label = createDimmedText(text, 13);
    // createDimmedText's size of 13 is replaced by a pixel size of uiScale times 12.96, so the
    // label follows the activity's own scale factor.
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScale * 12.96f);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, toPixels(19.44f));
    params.bottomMargin = toPixels(6.0f);
    label.setLayoutParams(params);
    return label;
  }

  public final SettingsRow createMenuItem(String label, String value, String tag) {
    SettingsRow row = new SettingsRow(this, label, value);
    // The icon is hidden and the tag is set so the row can later be found by its tag string.
    row.hideIcon();
    row.setTag(tag);
    return row;
  }

  public final void showPage(int page) {
    // Returns during teardown so no panel is built or animated on a dying activity.
    if (isFinishing() || isDestroyed()) return;
    // Toasts left over from the previous page are cancelled before the switch.
    Toaster.forActivity(this).cancelAll();
    AppManagementPanel oldPanel = activePanel;
    int previousPage = currentPage;
    if (oldPanel != null) {
      // Focus is stored only when it lies inside the outgoing panel, so a focused tab is never
      // saved as the page's last focus.
      if (oldPanel.rootLayout.hasFocus()) lastFocusedViews[currentPage] = getCurrentFocus();
      // When not resumed, onPause has already sent onPanelDestroy and onStop has sent
      // onPanelResume, so the pair is only sent here while the activity is in the foreground.
      if (resumed) {
        oldPanel.onPanelDestroy();
        oldPanel.onPanelResume();
      }
    }
    currentPage = page;
    // Page 14, the batch-mode panel, gets 26-unit side padding; every other page gets 48.
    mainLayout.setPadding(
        toPixels(page == 14 ? 26.0f : 48.0f),
        toPixels(30.0f),
        toPixels(page == 14 ? 26.0f : 48.0f),
        toPixels(24.0f));
    selectedIndex = page;
    // The eight tabs sit in buttons at the indexes given by platformCodeTable. The tab whose code
    // equals normalizeStatus(page) is marked selected, and its typeface follows the selection.
    for (int index = 0; index < 8; index++) {
      int platformCode = QuietTvUtils.platformCodeTable[index];
      buttons[platformCode].setSelected(
          platformCode == QuietTvUtils.normalizeStatus(page));
      buttons[platformCode].setTypeface(
          HostActivity.createSansTypeface(buttons[platformCode].isSelected()));
    }
    // Every header child's down key leads to the newly selected tab.
    for (int i = 0; i < headerLayout.getChildCount(); i++) {
      headerLayout.getChildAt(i).setNextFocusDownId(getSelectedButton().getId());
    }
    AppManagementPanel newPanel = panels[page];
    // Panels are built lazily by page: 8 and 11 share DesktopSettingsPage with a flag that is true
    // for 11. The pages not named here (1, 2 and 4) fall back to SettingsPage with their page
    // number.
    if (newPanel == null) {
      if (page == 14) {
        newPanel = new BatchModePanel(this);
      } else if (page == 10) {
        newPanel = new QuickControlsPage(this);
      } else if (page == 0) {
        newPanel = new AppsPanel(this);
      } else if (page == 3) {
        newPanel = new ChildModePanel(this);
      } else if (page == 13) {
        newPanel = new ToolsPage(this);
      } else if (page == 12) {
        newPanel = new LicensePage(this);
      } else if (page == 5) {
        newPanel = new DiagnosticExportPanel(this);
      } else if (page == 6) {
        newPanel = new FileTransferPage(this);
      } else if (page == 7) {
        newPanel = new DesktopSettings(this);
      } else if (page == 9) {
        newPanel = new TvSourceSettingsPage(this);
      } else if (page == 8 || page == 11) {
        newPanel = new DesktopSettingsPage(this, page == 11);
      } else newPanel = new SettingsPage(this, page);
      panels[page] = newPanel;
      // activePanel is set before onPanelInit, so the panel is already active while it builds.
      // The saved bundle is null on a fresh start.
      activePanel = newPanel;
      // panelStates keeps its entry after init; onSaveInstanceState replaces it once the panel
      // exists.
      newPanel.onPanelInit(panelStates[page]);
    } else {
      // A cached panel keeps its views and state and is not initialised again.
      activePanel = newPanel;
    }
    activePanel.rootLayout.setVisibility(View.VISIBLE);
    AppManagementPanel outgoingPanel = oldPanel;
    // The slide only runs when there was a previous panel, so the first page appears without
    // animation.
    if (outgoingPanel != null) {
      ViewAnimations.resetView(outgoingPanel.rootLayout);
      outgoingPanel.rootLayout.setVisibility(View.GONE);
      View incomingView = activePanel.rootLayout;
      // Both loops find the tabs' positions in platformCodeTable, falling back to 0 when a code is
      // absent.
      int newTabIndex = 0;
      for (int i = 0; i < 8; i++) {
        if (QuietTvUtils.platformCodeTable[i] == QuietTvUtils.normalizeStatus(page)) {
          newTabIndex = i;
          break;
        }
      }
      int oldTabIndex = 0;
      for (int i = 0; i < 8; i++) {
        if (QuietTvUtils.platformCodeTable[i] == QuietTvUtils.normalizeStatus(previousPage)) {
          oldTabIndex = i;
          break;
        }
      }
      // Moving to a tab further right starts the panel 10 units to the right and moving left
      // starts it at -10. Example: old tab index 2 and new index 5 give +10, which animates to 0.
      // Equal indexes, meaning two pages under one tab, give -10.
      float direction = newTabIndex > oldTabIndex ? 10.0f : -10.0f;
      float offset = toPixels(direction);
      ViewAnimations.resetView(incomingView);
      // When isAnimatable is false, no start offset is set here.
      if (ViewAnimations.isAnimatable(incomingView)) {
        incomingView.setTranslationX(offset);
        incomingView
            .animate()
            .translationX(0.0f)
            .setDuration(incomingView.getResources().getInteger(R.integer.focus_animation_duration))
            .setInterpolator(Easings.STANDARD_EASING)
            .start();
      }
    }
    // After any switch, focus lands on the selected tab, not inside the panel.
    getSelectedButton().requestFocus();
    // Refreshes only while resumed; otherwise onResume refreshes the active panel later.
    if (resumed) activePanel.onPanelRefresh();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (fileOptionsController != null) {
      fileOptionsController.onActivityResult(requestCode, resultCode, data);
    }
    DesktopBackupSheet backup = desktopBackupController;
    // Codes 7451 to 7453 belong to the backup sheet and are handled only while canShowSheet holds.
    // The sheet is shown again with sheetHidden cleared, whatever the result was.
    if (backup != null
        && (requestCode == 7451
            || requestCode == 7452
            || requestCode == 7453)
        && backup.canShowSheet()) {
      backup.sheetHidden = false;
      backup.sheet.dialog.show();
      // Success needs RESULT_OK and a data Uri; any other result counts as a cancel and takes the
      // branch further down.
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
        Uri uri = data.getData();
        String message;
        // 7453 copies the prepared export file to the chosen Uri. If that file has vanished, only
        // a notice is shown. Otherwise busy is set and the sheet rebuilt before the worker starts,
        // and the task gets a freshly bumped exportToken.
        if (requestCode == 7453) {
          File source = backup.exportFile;
          if (source == null || !source.isFile()) {
            message = "导出文件已不可用，请重新导出";
            backup.noticeText = message;
            backup.rebuildSheet();
          } else {
            backup.busy = true;
            backup.rebuildSheet();
            int token = ++backup.exportToken;
            backup.worker.execute(new ThreadTask(backup, source, uri, token, 5));
          }
        }
        else if (requestCode == 7452) {
          // 7452 accepts only a tree Uri. It drops any previous file or folder choice and the
          // pending stack, then persists the permission with fileMode == 1 as a flag. An
          // IOException only sets errorText; the switch to the files screen and the scan still
          // happen.
          if (ComponentChecker.isTreeUri(uri)) {
            backup.treeUri = uri;
            backup.treeRootUri = ComponentChecker.rootDocumentUri(uri);
            backup.pickedFile = null;
            backup.localDir = null;
            backup.pendingTasks.clear();
            try {
              ComponentChecker.persistPermission(
                  backup.activity,
                  backup.fileMode == 1,
                  uri,
                  data.getFlags());
            } catch (java.io.IOException error) {
              backup.errorText = error.getMessage();
            }
            backup.screenName = "files";
            backup.focusTag = "backup-file-up";
            backup.scanBackupFiles();
          } else {
            message = "目录授权无效，请重新选择";
            backup.noticeText = message;
            backup.rebuildSheet();
          }
        } else {
          // The remaining code, 7451, hands the Uri to a TaskRunnable on the worker with a new
          // exportToken.
          int token = ++backup.exportToken;
          backup.worker.execute(
              new TaskRunnable(backup, uri, token, 12));
        }
      }
      else {
        // On cancel the same message goes both to the sheet and to requestThumbnail.
        backup.errorText = "已取消，当前桌面保持不变";
        backup.rebuildSheet();
        backup.activity.requestThumbnail(backup.errorText);
      }
    }
    // Every built panel sees every result, including codes already handled above.
    for (AppManagementPanel panel : panels) {
      if (panel != null) {
        panel.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Language and greeting settings come from the bundled launcher.json.
    try (InputStream input = getAssets().open("launcher.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      // The whole asset is read into memory before parsing. A missing or malformed file throws
      // IllegalStateException, so the activity cannot start without it.
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      JSONObject config = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      // Any language other than exactly "en", including a missing key (defaulting to "zh"), keeps
      // Chinese text; the greeting flag needs the exact value "home".
      useChineseText = !"en".equals(config.optString("language", "zh"));
      greetingIsHome = "home".equals(config.optString("greeting"));
    } catch (IOException | JSONException error) {
      throw new IllegalStateException("Invalid bundled launcher configuration", error);
    }
    // Header child 1 is the title, so the host's header layout must have at least two children.
    TextView headerTitle = (TextView) headerLayout.getChildAt(1);
    headerTitle.setText(useChineseText ? "桌面设置" : "Desktop Settings");
    int defaultPage = getRequestedPage();
    // A saved page wins over the intent extra; this value only drives tab selection and the brand
    // view's focus link, and requestPage below repeats the same calculation to show the page.
    int startingPage = QuietTvUtils.clampStatus(bundle == null ? defaultPage : bundle.getInt("management-page", defaultPage));
    mainLayout.removeView(headerLayout);
    HorizontalScrollView navScroll = new HorizontalScrollView(this);
    navScroll.setFocusable(false);
    navScroll.setHorizontalScrollBarEnabled(false);
    navScroll.setFillViewport(true);
    navScroll.setClipChildren(false);
    navScroll.setClipToPadding(false);
    // The strip has 18-unit padding on every side, a height of 72 and -18 margins, so its visible
    // height stays 36 (72 - 18 - 18). The padding leaves room for focus effects on tabs with
    // clipping off. The params are added at 36 first and then updated and reapplied.
    navScroll.setPadding(
        toPixels(18.0f), toPixels(18.0f), toPixels(18.0f), toPixels(18.0f));
    LinearLayout.LayoutParams navParams =
        new LinearLayout.LayoutParams(-1, toPixels(36.0f));
    navParams.topMargin = toPixels(0.0f);
    mainLayout.addView(navScroll, navParams);
    navParams.height = toPixels(72.0f);
    navParams.setMargins(
        toPixels(-18.0f),
        toPixels(-18.0f),
        toPixels(-18.0f),
        toPixels(-18.0f));
    navScroll.setLayoutParams(navParams);
    ViewGroup navigationRow = createRow();
    navigationRow.setClipChildren(false);
    navigationRow.setClipToPadding(false);
    navScroll.addView(navigationRow, new FrameLayout.LayoutParams(-2, -1));
    // Builds the eight tabs in platformCodeTable order, storing each at buttons[page]; the label
    // index and the click and key listeners all use the same page code.
    for (int index = 0; index < 8; index++) {
      final int page = QuietTvUtils.platformCodeTable[index];
      AlphaFadeView navButton =
          createButton(
              (useChineseText ? QuietTvUtils.sectionTitlesChinese : QuietTvUtils.sectionTitlesEnglish)[
                  QuietTvUtils.clampStatus(page)],
              new TaskRunnable3(7));
      final View brandView = headerLayout.getChildAt(0);
      selectedIndex = startingPage;
      buttons[page] = navButton;
      styleButton(navButton, false);
      navButton.setSelected(page == QuietTvUtils.normalizeStatus(startingPage));
      navButton.setFocusableInTouchMode(
          true);
      navButton.setId(View.generateViewId());
      navButton.setTag("management-tab-" + page);
      // The brand view gets an id so focus links can target it; only the starting page's tab
      // becomes its down target.
      if (brandView.getId() == View.NO_ID) {
        brandView.setId(View.generateViewId());
      }
      // Up from a tab stays on the tab.
      navButton.setNextFocusUpId(navButton.getId());
      if (page == startingPage) {
        brandView.setNextFocusDownId(navButton.getId());
      }
      navButton.setOnClickListener(new MenuClickListener(this, page, 2));
      navButton.setOnTouchListener(new ClickTouchListener(navButton));
      navButton.setOnKeyListener(new KeyNavListener(page, 2, this));
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(-2, toPixels(36.0f), 0.0f);
      buttonParams.rightMargin =
          page == QuietTvUtils.platformCodeTable[7] ? 0 : toPixels(12.0f);
      buttonParams.height = toPixels(36.0f);
      buttonParams.rightMargin =
          page == QuietTvUtils.platformCodeTable[7] ? 0 : toPixels(9.0f);
      // Chinese labels get a fixed width of 13.5 per character plus 24, for example 13.5 * 4 + 24
      // = 78 units for four characters. English labels keep wrap-content width.
      if (useChineseText) {
        int labelLength =
            (useChineseText ? QuietTvUtils.sectionTitlesChinese : QuietTvUtils.sectionTitlesEnglish)[
                    QuietTvUtils.clampStatus(page)]
                .length();
        buttonParams.width = toPixels(13.5f * labelLength + 24.0f);
      }
      navButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScale * 13.5f);
      navButton.setTypeface(HostActivity.createSansTypeface(navButton.isSelected()));
      navButton.setMinWidth(0);
      navButton.setMinimumWidth(0);
      navButton.setPadding(toPixels(12.0f), 0, toPixels(12.0f), 0);
      navigationRow.addView(navButton, buttonParams);
      navButton.setOnFocusChangeListener(new FocusDispatcher(navScroll, navButton, 16));
    }
    // This header button is hidden again further down, after its text and padding are set.
    headerButton = createButton(
            "电脑维护",
            new FocusTask2(
                    this, 7));
    headerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(12.0f));
    headerButton.setPadding(toPixels(12.0f), 0, toPixels(12.0f), 0);
    headerLayout.addView(headerButton, new LinearLayout.LayoutParams(-2, toPixels(30.0f)));
    AlphaFadeView updateChip = createButton("更多", new FocusTask2(
                    this, 8));
    Drawable icon = getDrawable(R.drawable.ic_settings_update);
    icon = tintDrawable(icon);
    icon.setBounds(0, 0, toPixels(15.0f), toPixels(15.0f));
    updateChip.setCompoundDrawables(icon, null, null, null);
    updateChip.setCompoundDrawablePadding(toPixels(7.0f));
    // The update chip becomes the host's anchorView and sits in the header next to the brand view.
    anchorView = updateChip;
    addRow(headerLayout, updateChip, 30, 8);
    // The badge overlay covers the whole root frame and is given tab 4; a layout-change listener
    // is added on that same tab.
    focusHelper = new UpdateBadgeView(this, buttons[4], uiScale);
    rootFrame.addView(
        focusHelper, new FrameLayout.LayoutParams(-1, -1));
    buttons[4].addOnLayoutChangeListener(new LayoutChangeListener2(3, this));
    headerButton.setVisibility(View.GONE);
    // Ids are ensured before the focus links: the brand view goes left to itself and right to the
    // chip, the chip goes left to the brand and right to itself, and both go down to the selected
    // tab.
    for (View headerView : new View[] {headerLayout.getChildAt(0), updateChip}) {
      if (headerView.getId() == View.NO_ID) {
        headerView.setId(View.generateViewId());
      }
    }
    headerLayout
        .getChildAt(0)
        .setNextFocusLeftId(headerLayout.getChildAt(0).getId());
    headerLayout
        .getChildAt(0)
        .setNextFocusRightId(updateChip.getId());
    headerLayout.getChildAt(0).setNextFocusDownId(getSelectedButton().getId());
    updateChip.setNextFocusLeftId(
        headerLayout.getChildAt(0).getId());
    updateChip.setNextFocusRightId(updateChip.getId());
    updateChip.setNextFocusDownId(getSelectedButton().getId());
    // A zero-width spacer with weight 1 takes the leftover width of the row, pushing the tabs to
    // the left.
    navigationRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
    // The bottom bar takes all remaining height (height 0, weight 1) and holds the children added
    // by attachToBottomBar.
    bottomBar = new OverlayFrameLayout(this, this, 1);
    bottomBar.setPadding(0, toPixels(18.0f), 0, 0);
    bottomBar.setClipChildren(false);
    bottomBar.setClipToPadding(false);
    mainLayout.addView(bottomBar, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    // Each controller gets a FocusTask2 with its own index 0 to 6; the header button and chip use
    // 7 and 8.
    fileOptionsController = new FileToolsController(this, new FocusTask2(this, 0));
    syncController = new BootSettingsController(this, new FocusTask2(this, 1));
    desktopBackupController = new DesktopBackupSheet(this, new FocusTask2(this, 2));
    desktopGuard = new DesktopGuard(this, new FocusTask2(this, 3));
    adbController = new AdbManagementPanel(this, new FocusTask2(this, 4));
    deviceController = new SourceSheet(this, new FocusTask2(this, 5));
    helpTools = new HelpSheet(this, new FocusTask2(this, 6));
    // Saved panel bundles are loaded before requestPage, so the first panel built can receive its
    // state in onPanelInit.
    if (bundle != null) {
      for (int i = 0; i < panels.length; i++) panelStates[i] = bundle.getBundle("panel-" + i);
    }
    requestPage(
        QuietTvUtils.clampStatus(
            bundle == null
                ? getRequestedPage()
                : bundle.getInt("management-page", getRequestedPage())));
    // Controllers restore only after the first page request, and only on recreation.
    if (bundle != null) fileOptionsController.restore(bundle);
    if (bundle != null) syncController.restoreState(bundle);
    if (bundle != null) {
      DesktopBackupSheet backup = desktopBackupController;
      BackupExecutor manager = backup.backupWorker;
      Bundle state = bundle.getBundle("desktop-backup");
      // A missing "record-dialog" key defaults to true when the saved screen is "record" or
      // "delete".
      if (state != null) {
        backup.screenName = state.getString("phase", "list");
        backup.focusTag = state.getString("focus", "backup-save");
        backup.noticeText = state.getString("error", "");
        backup.errorText = state.getString("message", "");
        backup.selectedId = state.getString("record", "");
        backup.pendingLabel = state.getString("draft", "");
        backup.pendingNote = state.getString("held", "");
        backup.mediaIncluded = state.getBoolean("media");
        backup.autoSource = state.getBoolean("current", true);
        backup.phoneTransfer = state.getBoolean("importing");
        backup.sheetHidden = state.getBoolean("external");
        backup.fileMode = state.getInt("source");
        String exportName = state.getString("export");
        // Only names of 36 hex-or-dash characters ending in .json or .zip are accepted. The
        // pattern allows no slash, so the file always resolves directly inside the cache export
        // folder; any other value leaves exportFile unset.
        if (exportName != null && exportName.matches("[a-f0-9-]{36}\\.(json|zip)")) {
          backup.exportFile =
              new File(
                  new File(backup.activity.getCacheDir(), "desktop-backup-export"), exportName);
        }
        if (state.containsKey("folder")) {
          backup.localDir = new File(state.getString("folder"));
        }
        if (state.containsKey("boundary")) {
          backup.pickedFile = new File(state.getString("boundary"));
        }
        if (state.containsKey("tree")) {
          backup.treeUri = Uri.parse(state.getString("tree"));
          backup.treeRootUri = Uri.parse(state.getString("location"));
          ArrayList<String> parents = state.getStringArrayList("parents");
          if (parents != null)
            for (String parent : parents) {
              backup.pendingTasks.addLast(Uri.parse(parent));
            }
        }
        boolean recordDialog =
            state.getBoolean(
                "record-dialog",
                backup.screenName.equals("record") || backup.screenName.equals("delete"));
        String phase = backup.screenName;
        String focus = backup.focusTag;
        String noticeText = backup.noticeText;
        String error = backup.errorText;
        // For an open record dialog, the main sheet is first shown on the list with focus on that
        // record and no messages. The saved screen, focus and messages are then put back and the
        // actions dialog opens over it. Example: phase "delete" with record "abc" shows the list
        // focused on "backup-record-abc", then reopens "delete".
        if (recordDialog) {
          backup.screenName = "list";
          backup.focusTag =
              "backup-record-" + backup.selectedId;
          backup.errorText = "";
          backup.noticeText = "";
        }
        backup.showMainSheet();
        if (recordDialog) {
          backup.screenName = phase;
          backup.focusTag = focus;
          backup.noticeText = noticeText;
          backup.errorText = error;
          backup.showBackupActions();
        }
        SheetDialog sheet = backup.sheet;
        // Restarts the work for the restored screen: review downloads the pending label, and
        // record screens reload the selected record. formats or expired resend the held note, and
        // list refreshes the records.
        if (backup.screenName.equals("review") && !backup.pendingLabel.isEmpty()) {
          backup.downloadBackup(backup.pendingLabel);
        } else if ((backup.screenName.equals("actions") || backup.screenName.equals("record") || backup.screenName.equals("delete")) && !backup.selectedId.isEmpty()) {
          manager.runAsync(
              new ValueBinding(backup, 1),
              new ListResultCallback(
                  backup, sheet, 0));
        } else if ((backup.screenName.equals("formats") || backup.screenName.equals("expired")) && !backup.pendingNote.isEmpty()) {
          String note = backup.pendingNote;
          ListResultCallback callback = new ListResultCallback(backup, sheet, 1);
          manager.executor.execute(new DispatchTask(manager, note, callback, 14));
        } else if (backup.screenName.equals("list")) {
          backup.refreshRecords();
        }
      }
    }
    if (bundle != null) {
      DesktopGuard guard = desktopGuard;
      // The guard is restored and shown only when its key was saved.
      if (bundle.containsKey("desktop-guard")) {
        guard.restoreState(bundle);
        guard.show();
      }
    }
    if (bundle != null) {
      AdbManagementPanel adb = adbController;
      if (bundle.getBoolean("adb-management-open")) adb.show();
    }
    if (bundle != null) deviceController.restoreState(bundle);
    if (bundle != null) {
      HelpSheet help = helpTools;
      Bundle state = bundle.getBundle("help-tools");
      if (state != null) {
        help.section = state.getString("screen", "help");
        help.rootSection = state.getString("entry", "help");
        help.pendingSection = state.getString("parent", "");
        help.returnSection = state.getString("focus", "");
        help.topicIndex = state.getInt("topic", -1);
        help.savedState = state.getBundle("child");
        help.firstOpen = true;
        help.show();
      }
    }
    else if (getIntent().getBooleanExtra("phone-update-entry", false)) {
      helpTools.open2(
          "update");
    }
  }

  @Override
  public final void onDestroy() {
    if (fileOptionsController != null) fileOptionsController.destroy();
    if (syncController != null) syncController.release();
    if (desktopBackupController != null) {
      DesktopBackupSheet backup = desktopBackupController;
      // destroyed is set and both tokens are bumped before the session is cancelled. Dismiss
      // listeners are cleared before each dismiss so dismissal callbacks do not run during
      // teardown.
      backup.destroyed = true;
      backup.exportToken++;
      backup.loadToken++;
      backup.backupWorker.listeners.remove(backup.refreshTask);
      backup.cancelSession();
      if (backup.sheet != null) {
        backup.sheet.dialog.setOnDismissListener(null);
        backup.sheet.dialog.dismiss();
        backup.sheet = null;
      }
      if (backup.previousSheet != null) {
        backup.previousSheet.dialog.setOnDismissListener(null);
        backup.previousSheet.dialog.dismiss();
        backup.previousSheet = null;
      }
      backup.activity.unregisterReceiver(backup.screenOffReceiver);
      // The pending handler messages are dropped before the worker shuts down.
      backup.mainHandler.removeCallbacksAndMessages(null);
      backup.worker.shutdown();
    }
    if (desktopGuard != null) desktopGuard.release();
    if (adbController != null) {
      AdbManagementPanel adb = adbController;
      if (adb.listening) {
        adb.adbManager.removeListener(adb.statusListener);
        adb.listening = false;
      }
      if (adb.dialog != null) adb.dialog.dialog.dismiss();
    }
    if (deviceController != null) deviceController.destroy();
    if (helpTools != null) {
      HelpSheet help = helpTools;
      help.closed = true;
      UpdateManager.getInstance(help.activity).listeners.remove(help.listener);
      help.resetContent();
      help.contentLoader.release();
      help.guard.release();
      // shutdownNow also interrupts running help tasks, unlike the backup worker's shutdown.
      help.executor.shutdownNow();
      if (help.sheet != null) {
        help.sheet.dialog.setOnDismissListener(null);
        help.sheet.dialog.dismiss();
        help.sheet = null;
      }
    }
    // Every built panel gets onPanelPause before the host's onDestroy.
    for (AppManagementPanel panel : panels) {
      if (panel != null) panel.onPanelPause();
    }
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reuses requestPage, so pages 5, 6, 9 and 12 still go through the posted ActionRunnable5
    // path.
    requestPage(getRequestedPage());
  }

  @Override
  public final void onPause() {
    // The token bump and resumed = false happen before the panel callbacks, so a later showPage
    // skips the lifecycle pair.
    transitionSeq++;
    resumed = false;
    if (activePanel != null && activePanel.rootLayout.hasFocus()) lastFocusedViews[currentPage] = getCurrentFocus();
    if (activePanel != null) {
      ViewAnimations.resetView(activePanel.rootLayout);
      activePanel.onPanelDestroy();
    }
    if (fileOptionsController != null) fileOptionsController.detach();
    if (syncController != null) {
      PairingManager.getInstance(syncController.host).removeObserver(syncController.changeListener);
      syncController.requestId++;
      syncController.applying = false;
    }
    DesktopBackupSheet backup = desktopBackupController;
    if (backup
        != null) {
      backup.foreground = false;
      // A live or running backup session is restarted. A session or receiving screen with no
      // session becomes "expired" focused on restart. An export running on the formats screen is
      // stopped by bumping exportToken and dropping exportFile.
      if (backup.session != null || backup.sessionRunning)
        backup.restartSession();
      else if (backup.screenName.equals("session") || backup.screenName.equals("receiving")) {
        backup.cancelSession();
        backup.busy = false;
        backup.screenName = "expired";
        backup.focusTag = "backup-restart";
      } else if (!backup.sheetHidden && backup.screenName.equals("formats") && backup.busy) {
        backup.exportToken++;
        backup.busy = false;
        backup.exportFile = null;
        backup.noticeText = "导出已停止，请重新选择保存位置";
      }
    }
    if (desktopGuard != null) {
      DesktopGuard guard = desktopGuard;
      DiagnosticPanel logPanel = guard.logView;
      // Each log panel is detached and, if built, has its pending work cancelled and is rebuilt
      // with the link-expired message; the help sheet's guard and content loader get the same
      // treatment below.
      logPanel.attached = false;
      if (logPanel.panelView != null) {
        logPanel.cancelPending();
        logPanel.loading = false;
        logPanel.statusMessage = "下载链接已失效，请重新生成";
        logPanel.rebuildPanel();
      }
      guard.pause();
    }
    if (adbController != null) {
      AdbManagementPanel adb = adbController;
      if (adb.listening) {
        adb.adbManager.removeListener(adb.statusListener);
        adb.listening = false;
      }
    }
    if (deviceController != null) deviceController.stop();
    if (helpTools != null) {
      HelpSheet help = helpTools;
      help.firstOpen = false;
      // generation is bumped and the updater marked inactive while paused.
      help.generation++;
      help.updater.active = false;
      DiagnosticPanel guardLogs = help.guard.logView;
      guardLogs.attached = false;
      if (guardLogs.panelView != null) {
        guardLogs.cancelPending();
        guardLogs.loading = false;
        guardLogs.statusMessage = "下载链接已失效，请重新生成";
        guardLogs.rebuildPanel();
      }
      help.guard.pause();
      DiagnosticPanel toss = help.contentLoader;
      toss.attached = false;
      if (toss.panelView != null) {
        toss.cancelPending();
        toss.loading = false;
        toss.statusMessage = "下载链接已失效，请重新生成";
        toss.rebuildPanel();
      }
      if (help.webView != null) help.webView.onPause();
    }
    super.onPause();
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // For 7443 the grant results are not inspected; the file list is reloaded whenever the
    // controller is alive.
    if (fileOptionsController != null
        && requestCode == 7443
        && fileOptionsController.isAlive()) {
      fileOptionsController.enterPhase(
          "list", "file-options");
      fileOptionsController.loadList();
    }
    // 7454 switches the backup sheet to the files screen and rescans it, provided the sheet can be
    // shown.
    if (desktopBackupController != null
        && requestCode == 7454
        && desktopBackupController.canShowSheet()) {
      desktopBackupController.screenName = "files";
      desktopBackupController.scanBackupFiles();
    }
    if (helpTools != null) {
      DiagnosticPanel panel = helpTools.contentLoader;
      // 206 starts BluetoothObserver and resumes the export only while the diagnostic panel is
      // built and attached.
      if (requestCode == 206) {
        BluetoothObserver.start(
            panel.activity);
        if (panel.panelView != null && panel.attached) panel.startExport();
      }
    }
    // Every built panel is told the request code, whatever it was.
    for (AppManagementPanel panel : panels) {
      if (panel != null) panel.onLevelChanged(requestCode);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    resumed = true;
    // resumed is set before the refresh so any showPage started from here runs the full lifecycle
    // path.
    if (activePanel != null) activePanel.onPanelRefresh();
    if (fileOptionsController != null) fileOptionsController.attach();
    if (syncController != null) {
      PairingManager.getInstance(syncController.host).addObserver(syncController.changeListener);
      if (syncController.isSheetShowing()) syncController.refreshAsync();
    }
    if (desktopBackupController != null) {
      desktopBackupController.foreground = true;
      // A visible backup sheet is shown again and reloads data for its screen: list refreshes
      // records, files rescans, and file-options navigates back to the pick focus. Any other
      // screen is just rebuilt.
      if (desktopBackupController.canShowSheet() && !desktopBackupController.sheetHidden) {
        desktopBackupController.sheet.dialog.show();
        if (desktopBackupController.screenName.equals("list")) desktopBackupController.refreshRecords();
        else if (desktopBackupController.screenName.equals("files")) desktopBackupController.scanBackupFiles();
        else if (desktopBackupController.screenName.equals("file-options"))
          desktopBackupController.navigate("file-options", "backup-file-pick");
        else desktopBackupController.rebuildSheet();
      }
    }
    if (desktopGuard != null && desktopGuard.isShowing()) {
      DesktopGuard guard = desktopGuard;
      if (guard.screen.equals("logs")) {
        DiagnosticPanel gl = guard.logView;
        gl.attached = true;
        if (gl.panelView != null) gl.rebuildPanel();
      }
      guard.resume();
    }
    // Reattaches the ADB listener only when its dialog is open and it is not already listening.
    // The cast requires the listener list to be a CopyOnWriteArrayList, and addIfAbsent prevents a
    // duplicate registration.
    if (adbController != null
        && adbController.dialog != null
        && !adbController.listening) {
      AdbManagementPanel adb = adbController;
      ((CopyOnWriteArrayList) adb.adbManager.listeners).addIfAbsent(adb.statusListener);
      if (adb.adbManager.isWaiting()) adb.adbManager.scheduleTick();
      adb.listening = true;
      adb.refreshStatus();
    }
    if (deviceController != null) deviceController.resume();
    if (helpTools != null) {
      HelpSheet help = helpTools;
      help.firstOpen = true;
      if (help.isSheetOpen()) {
        if (help.section.equals("update")) help.updater.onResume();
        else if (help.section.equals("guard") && help.guard.isShowing()) {
          DesktopGuard guard = help.guard;
          if (guard.screen.equals("logs")) {
            DiagnosticPanel logPanel = guard.logView;
            logPanel.attached = true;
            if (logPanel.panelView != null) logPanel.rebuildPanel();
          }
          guard.resume();
        } else if (help.section.equals("logs")) {
          DiagnosticPanel diag = help.contentLoader;
          diag.attached = true;
          if (diag.panelView != null) diag.rebuildPanel();
        } else if (help.section.equals("device")
            && help.memoryView != null
            && help.memoryView.getText().toString().equals("读取中…")) help.render();
        if (help.webView != null) help.webView.onResume();
      }
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The saved page is the one currently shown; onCreate reads it back ahead of the intent extra.
    outState.putInt("management-page", currentPage);
    fileOptionsController.saveState(outState);
    syncController.saveState(outState);
    DesktopBackupSheet backup = desktopBackupController;
    if (backup.canShowSheet()) {
      Bundle state = new Bundle();
      // Session and receiving screens are saved as "expired" with restart focus, because a live
      // transfer cannot survive recreation; onPause applies the same conversion.
      String screen =
          backup.screenName.equals("session") || backup.screenName.equals("receiving") ? "expired" : backup.screenName;
      state.putString("phase", screen);
      state.putString("focus", screen.equals("expired") ? "backup-restart" : backup.focusTag);
      state.putString("error", backup.noticeText);
      state.putString("message", backup.errorText);
      state.putString("record", backup.selectedId);
      state.putString("draft", backup.pendingLabel);
      state.putString("held", backup.pendingNote);
      state.putBoolean("media", backup.mediaIncluded);
      state.putBoolean("current", backup.autoSource);
      state.putBoolean("importing", backup.phoneTransfer);
      state.putBoolean("external", backup.sheetHidden);
      // The record dialog's open state is taken from whether previousSheet exists.
      state.putBoolean("record-dialog", backup.previousSheet != null);
      state.putInt("source", backup.fileMode);
      // Only the file name is kept; onCreate rebuilds the path inside the cache export folder
      // after checking the name.
      if (backup.exportFile != null) state.putString("export", backup.exportFile.getName());
      if (backup.localDir != null)
        state.putString("folder", backup.localDir.getAbsolutePath());
      if (backup.pickedFile != null)
        state.putString("boundary", backup.pickedFile.getAbsolutePath());
      // Tree Uri, root Uri and the pending stack are saved together as strings, and onCreate
      // parses all three back when "tree" is present.
      if (backup.treeUri != null) {
        state.putString("tree", backup.treeUri.toString());
        state.putString("location", backup.treeRootUri.toString());
        ArrayList<String> parents = new ArrayList<>();
        for (Object parent : backup.pendingTasks) {
          parents.add(parent.toString());
        }
        state.putStringArrayList("parents", parents);
      }
      outState.putBundle("desktop-backup", state);
    }
    desktopGuard.saveState(outState);
    outState.putBoolean("adb-management-open", adbController.dialog != null);
    deviceController.saveState(outState);
    HelpSheet help = helpTools;
    if (help.isSheetOpen()) {
      Bundle state = new Bundle();
      state.putString("screen", help.section);
      state.putString("entry", help.rootSection);
      state.putString("parent", help.pendingSection);
      state.putString("focus", help.returnSection);
      state.putInt("topic", help.topicIndex);
      // A child bundle is written only for the update and guard sections; other sections restore
      // with a null child.
      if (help.section.equals("update")) {
        Bundle child = new Bundle();
        UpdateDialog ghost = help.updater;
        child.putString("mode", ghost.state);
        child.putString("guideOrigin", ghost.previousState);
        child.putString("permissionFailure", StatusCodes.getDispatchName(ghost.permissionState));
        child.putBoolean("checked", ghost.lastChecked);
        child.putBoolean("permissionReturning", ghost.permissionPending);
        state.putBundle("child", child);
      } else if (help.section.equals("guard")) {
        Bundle child = new Bundle();
        help.guard.saveState(child);
        state.putBundle("child", child);
      }
      outState.putBundle("help-tools", state);
    }
    // Built panels write a fresh bundle through onPanelCreate. Pages never opened since restore
    // pass their old bundle through unchanged, so their state survives repeated recreation.
    for (int i = 0; i < panels.length; i++) {
      Bundle state = panelStates[i];
      if (panels[i] != null) {
        state = new Bundle();
        panels[i].onPanelCreate(state);
      }
      if (state != null) outState.putBundle("panel-" + i, state);
    }
  }

  @Override
  public final void onStop() {
    // The active panel gets onPanelResume before the host's onStop.
    if (activePanel != null) activePanel.onPanelResume();
    super.onStop();
  }

  @Override
  public final boolean isPrimaryPage() {
    return useChineseText;
  }

  @Override
  public final void openMaintenanceHelp() {
    if (activePanel == null) {
      super.openMaintenanceHelp();
    } else {
      // Opens the guard sheet on its home screen with focus and both messages cleared, and does
      // nothing if it is already showing.
      DesktopGuard guard = activePanel.activity.desktopGuard;
      if (guard.isShowing()) return;
      guard.screen = "home";
      guard.focusId = "";
      guard.warningMessage = "";
      guard.infoMessage = "";
      guard.show();
    }
  }

  /**
   * Bridge that lets the static handleKeyEvent reach HostActivity's dispatch without going through
   * this class's override.
   */
  private boolean superDispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  /**
   * Bridge used by showMenu through the active panel's activity reference.
   */
  private void superShowMenu() {
    super.showMenu();
  }

  /** Runs a row's click action after the confirm-key feedback (the select sound). */
  public final void startHapticAction(View view, Runnable action) {
    // The key report and haptic feedback happen before the action, so they reach the current view
    // even if the action finishes the activity or switches pages.
    app.ui.KeyTracker.reportSelectKey();
    view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
    action.run();
  }
}
