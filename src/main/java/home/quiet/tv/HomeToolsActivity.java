/*
 * Hosts the home screen's quick-controls tools in a full-screen TV page drawn over an optional
 * blurred backdrop bitmap. onCreate reads the mode and origin from the launching intent or from
 * saved state, builds the QuickPanelView, and in plain "control" mode adds a focusable button
 * header that the D-pad moves across. It then reopens whichever sheet was saved (source, boot,
 * files, home buttons or memos) or opens the one the mode asks for. openTool routes a shortcut key
 * to a sheet, a settings screen or a child activity, and answers come back through request code
 * 7204. Results carry "focus-button", "home-action" or "focus-dock" extras back to the caller.
 */
package home.quiet.tv;

import app.ui.BlurredBackgroundDrawable;
import app.ui.BootSettingsController;
import app.ui.DispatchRunnable;
import app.ui.DispatchTask4;
import app.ui.FileToolsController;
import app.ui.FocusChangeHandler2;
import app.ui.GlassSettings;
import app.ui.HomeButtonSheet;
import app.ui.HomeClockView;
import app.ui.HomeToolsCallback;
import app.ui.ContentHost;
import app.ui.HostActivity;
import app.ui.NoteController;
import app.ui.MenuClickListener;
import app.ui.Toaster;
import app.ui.PairingManager;
import app.ui.QuickPanelView;
import app.ui.QuietTvUtils;
import app.ui.QuizSettingsStore;
import app.ui.ResultConsumer;
import app.ui.SettingsRouter2;
import app.ui.ShortcutStore;
import app.ui.SheetDialog;
import app.ui.SourceSheet;
import app.ui.TaskRunnable3;
import app.ui.TimedList;
import app.ui.ToolsButtonAction;
import app.ui.WallpaperCatalog;
import app.ui.WallpaperStore;
import app.ui.DesktopBackupManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeToolsActivity extends HostActivity implements ContentHost {

    public static final int flagNone;

    static {
        flagNone = 0;
    }

    public QuickPanelView quickPanel;

    /**
     * Holds one of "control", "buttons", "memos", "files", "boot" or "source". It is saved under
     * "home-tool-mode" and read by updateSelection and dispatchKeyEvent.
     */
    public String toolMode = "control";

    /**
     * Holds the key of the shortcut that opened the current tool, or "" when there is none. The
     * panel reloads and refocuses this key when a child activity returns.
     */
    public String toolOrigin = "";

    public NoteController memoTools;

    public FileToolsController fileTools;

    public BootSettingsController bootTools;

    public SourceSheet sourceTools;

    public HomeButtonSheet homeButtonTools;

    /**
     * Registered with PairingManager in onResume and removed in onPause, so it only hears changes
     * while the page is in front.
     */
    public final ToolsButtonAction stateReceiver = new ToolsButtonAction(this, 0);
    /**
     * Being single-threaded, it runs replaceContent tasks one at a time in submission order.
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Comes from the launch intent and is passed on to each child activity. When it is null,
     * drawContent falls back to plain black.
     */
    public Bitmap backdrop;
    public HomeClockView quickHeader;
    /**
     * True only when the header was built. Header key handling, isReady and the home app row's
     * alpha all depend on it.
     */
    public boolean quickNavigation;
    public boolean headerFocused = true;
    /**
     * Index into quickHeader.homeButtons of the button that holds header focus. It is kept between
     * 0 and size - 1 wherever it is set.
     */
    public int headerIndex;
    public boolean destroyed;

    @Override
    public final boolean supportsBackdrop() { return false; }

    @Override
    public final boolean isTvLayout() { return true; }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        rootFrame.setBackgroundColor(Color.TRANSPARENT);
        backdrop = loadIntentBackdrop();
        // Saved state wins over the intent, so a recreated page keeps the tool it had switched to
        // rather than the one it was launched with.
        toolMode = savedInstanceState == null
                ? getIntent().getStringExtra("mode") : savedInstanceState.getString("home-tool-mode");
        if (toolMode == null) {
            toolMode = "control";
        }
        toolOrigin = savedInstanceState == null
                ? getIntent().getStringExtra("home-button")
                : savedInstanceState.getString("home-tool-origin", "");
        if (toolOrigin == null) {
            toolOrigin = "";
        }
        // On a fresh start the header is used only for plain control mode with no origin button.
        // For example, mode "control" with origin "network" gives false.
        quickNavigation = savedInstanceState == null
                ? "control".equals(toolMode)
                    && toolOrigin.isEmpty() : savedInstanceState.getBoolean("quick-navigation");
        headerFocused = savedInstanceState == null || savedInstanceState.getBoolean(
                "quick-header-focus", true);
        quickPanel = new QuickPanelView(this, uiScale, isPrimaryPage(), this,
                new HomeToolsCallback(this));
        rootFrame.addView(quickPanel, quickPanel.createWindowParams());
        quickPanel.restoreState(savedInstanceState);
        if (quickNavigation) {
            quickHeader = new HomeClockView(this, uiScale,
                    isPrimaryPage(), Typeface.DEFAULT);
            quickHeader.getChildAt(0).setVisibility(View.GONE);
            quickHeader.bindFocusBackgrounds(new HomeToolsCallback(this), rootFrame);
            rootFrame.addView(quickHeader, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The header only makes sense when it has a "control" button. If that button is
            // absent, the header is torn down and the page behaves as if quick navigation were
            // off.
            int savedIndex = quickHeader.homeButtons.indexOf("control");
            if (savedIndex < 0) {
                rootFrame.removeView(quickHeader);
                quickHeader = null;
                quickNavigation = false;
            } else {
                // A restored index may be out of range if the button list changed, so it is
                // clamped. For example, a saved 7 with 5 buttons becomes 4.
                headerIndex = savedInstanceState == null ? savedIndex
                        : savedInstanceState.getInt("quick-header-index", savedIndex);
                headerIndex = Math.max(0, Math.min(headerIndex, quickHeader.homeButtons.size() - 1));
                for (int i = 0; i < quickHeader.buttonViews.size(); i++) {
                    TextView action = quickHeader.buttonViews.get(i);
                    action.setFocusable(true);
                    action.setFocusableInTouchMode(true);
                    // Each button gets its own position, so clicks and focus changes can be mapped
                    // back to headerIndex.
                    action.setOnClickListener(new MenuClickListener(this, i, 1));
                    action.setOnFocusChangeListener(new FocusChangeHandler2(i, 3, this));
                    if (i < quickHeader.homeButtons.size()
                            && "network".equals(quickHeader.homeButtons.get(i))) {
                        quickHeader.setNetworkIcon(action, networkIconId());
                    }
                }
                // When header focus rests on a button other than "control", the panel for control
                // is hidden so only the header shows.
                if (headerFocused && !"control".equals(quickHeader.homeButtons.get(headerIndex))) {
                    quickPanel.setVisibility(View.GONE);
                }

                HomeActivity home = HomeActivity.activeInstance.get();
                if (home != null && home.homeLayout != null) {
                    // Hides the home screen's app row while this header overlaps it. onDestroy
                    // sets the alpha back to 1 under the same quickNavigation check.
                    home.homeLayout.appRow.setAlpha(0f);
                }
                updateSelection();
                if (headerFocused) {
                    // Posted rather than run at once, so it executes after the header has been
                    // laid out.
                    quickHeader.post(new ToolsButtonAction(this, 1));
                }
            }
        }
        homeButtonTools = new HomeButtonSheet(this,
                new TaskRunnable3(6), new ToolsButtonAction(this, 2));
        memoTools = new NoteController(this, new ToolsButtonAction(this, 3),
                new ToolsButtonAction(this, 4));
        fileTools = new FileToolsController(this, new ToolsButtonAction(this, 5));
        bootTools = new BootSettingsController(this, new ToolsButtonAction(this, 6));
        sourceTools = new SourceSheet(this, new ToolsButtonAction(this, 7));
        // Restore order matters: the first saved sheet found wins, and each branch hides the panel
        // so only that sheet shows. With no saved sheet, the mode from the intent decides.
        if (savedInstanceState != null && savedInstanceState.containsKey("source-tools")) {
            quickPanel.setVisibility(View.GONE);
            toolMode = "source";
            sourceTools.restoreState(savedInstanceState);
        } else if (savedInstanceState != null && savedInstanceState.containsKey("boot-tools")) {
            quickPanel.setVisibility(View.GONE);
            toolMode = "boot";
            bootTools.restoreState(savedInstanceState);
        } else if (savedInstanceState != null && savedInstanceState.containsKey("file-tools")) {
            quickPanel.setVisibility(View.GONE);
            toolMode = "files";
            fileTools.restore(savedInstanceState);
        } else if (savedInstanceState != null && savedInstanceState.getBoolean(
                "home-button-open")) {
            quickPanel.setVisibility(View.GONE);
            homeButtonTools.restoreState(savedInstanceState);
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("memos-open")) {
            quickPanel.setVisibility(View.GONE);
            memoTools.restoreState(savedInstanceState);
        } else if ("buttons".equals(toolMode)) {
            quickPanel.setVisibility(View.GONE);
            homeButtonTools.open(toolOrigin);
        } else {
            // This is the default path for "control" and any unmatched mode. It loads the panel
            // with no preselected key.
            quickPanel.requestLoad(null);
            memoTools.openDialog();
            if (getIntent().getBooleanExtra("inline-quick-origin", false)) {
                quickPanel.setVisibility(View.GONE);
            }
            if (savedInstanceState == null) {
                // Runs only on a fresh start, so a recreated page does not repeat the origin
                // action.
                quickPanel.post(new DispatchRunnable(this, toolOrigin, 20));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back. Each tool adds its own keys, and
        // onCreate checks those keys to decide which sheet to reopen.
        outState.putBoolean("quick-navigation", quickNavigation);
        outState.putBoolean("quick-header-focus", headerFocused);
        outState.putInt("quick-header-index", headerIndex);
        outState.putString("home-tool-mode", toolMode);
        outState.putString("home-tool-origin", toolOrigin);
        homeButtonTools.saveState(outState);
        memoTools.saveState(outState);
        quickPanel.saveState(outState);
        fileTools.saveState(outState);
        bootTools.saveState(outState);
        sourceTools.saveState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Pairs with the removals in onPause, so no observer stays registered while the page is
        // paused.
        PairingManager.getInstance(this).addObserver(stateReceiver);
        refreshHeader();
        if (quickPanel != null) {
            quickPanel.attachListeners();
        }
        if (fileTools != null) {
            fileTools.attach();
        }
        if (bootTools != null) {
            PairingManager.getInstance(bootTools.host).addObserver(bootTools.changeListener);
            if (bootTools.isSheetShowing()) {
                // A boot sheet left open while paused is reloaded so it shows current data.
                bootTools.refreshAsync();
            }
        }
        if (sourceTools != null) {
            sourceTools.resume();
        }
    }

    @Override
    public final void onPause() {
        PairingManager.getInstance(this).removeObserver(stateReceiver);
        if (quickPanel != null) {
            quickPanel.detachListeners();
        }
        if (fileTools != null) {
            fileTools.detach();
        }
        if (bootTools != null) {
            PairingManager.getInstance(bootTools.host).removeObserver(bootTools.changeListener);
            // Bumps requestId and clears resumed while paused, just before the page stops.
            bootTools.requestId++;
            bootTools.resumed = false;
        }
        if (sourceTools != null) {
            sourceTools.stop();
        }
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fileTools != null) {
            fileTools.onActivityResult(requestCode, resultCode, data);
        }
        // 7204 is the request code used by launchManagement and the desktop-settings launch.
        // Whatever the resultCode, focus moves from the header back into the panel, and the panel
        // reloads and focuses the shortcut that opened the child.
        if (requestCode == 7204) {
            headerFocused = false;
            quickPanel.setVisibility(View.VISIBLE);
            updateSelection();
            quickPanel.requestLoad(toolOrigin);
            quickPanel.focusLater(toolOrigin);
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts to request code 7443 only while the file tool is alive, and does not inspect
        // grantResults. It returns the tool to its list phase and reloads the list.
        if (fileTools != null && requestCode == 7443
                && fileTools.isAlive()) {
            fileTools.enterPhase("list", "file-options");
            fileTools.loadList();
        }
    }

    /**
     * Dispatches a shortcut key. Keys that open an in-page sheet hide the panel and set toolMode
     * to that sheet. Keys that leave the page record toolOrigin so the return through 7204 can
     * refocus them. An unknown key does nothing beyond updating toolOrigin.
     */
    public final void openTool(String key) {
        toolOrigin = key;
        if ("desktopSettings".equals(key)) {
            quickPanel.cancelAdjustments();
            quickPanel.setVisibility(View.GONE);
            startActivityForResult(new Intent(
                            this, DesktopSettingsActivity.class)
                            .putExtra("backdrop", backdrop)
                            .putExtra("home-network-icon", getIntent().getIntExtra(
                                    "home-network-icon", R.drawable.nav_wifi_strength_off)),
                    7204);
            return;
        }
        // Adjustment keys stay inside the panel and change no mode.
        if (ShortcutStore.adjustmentKeys.contains(key)) {
            quickPanel.showAdjustment(key);
            return;
        }
        if ("child".equals(key) || "apps".equals(key) || "clock".equals(key)
                || "weather".equals(key)) {
            // Maps the key to a management page: "child" to 3, "apps" to 0, "weather" to 8, and
            // anything else here ("clock") to 7. "wallpaper" below also uses page 7, but as a
            // background entry.
            int page = "child".equals(key) ? 3 : "apps".equals(key) ? 0
                    : "weather".equals(key) ? 8 : 7;
            launchManagement(page, key, false);
        } else if ("memoShortcut".equals(key)) {
            quickPanel.cancelAdjustments();
            quickPanel.setVisibility(View.GONE);
            toolMode = "memos";
            memoTools.createDialog();
        } else if ("transfer".equals(key)) {
            quickPanel.cancelAdjustments();
            quickPanel.setVisibility(View.GONE);
            toolMode = "files";
            fileTools.open();
        } else if ("wallpaper".equals(key)) {
            launchManagement(7, "", true);
        } else if ("boot".equals(key)) {
            quickPanel.cancelAdjustments();
            quickPanel.setVisibility(View.GONE);
            toolMode = "boot";
            BootSettingsController boot = bootTools;
            if (!boot.isSheetShowing()) {
                boot.focusTarget = "boot-home";
                boot.pendingTarget = null;
                boot.errorMessage = "";
                boot.statusNote = "";
                boot.showSheet();
            }
        } else if ("source".equals(key) || "watchTv".equals(key)) {
            quickPanel.cancelAdjustments();
            quickPanel.setVisibility(View.GONE);
            toolMode = "source";
            sourceTools.reset();
        } else if ("network".equals(key) || "bluetooth".equals(key)
                || "systemSettings".equals(key)) {
            quickPanel.cancelAdjustments();
            new SettingsRouter2(this).canRoute(
                    "network".equals(key) ? Settings.ACTION_WIFI_SETTINGS
                            : "bluetooth".equals(key) ? Settings.ACTION_BLUETOOTH_SETTINGS
                                    : Settings.ACTION_SETTINGS);
        } else if ("original".equals(key)) {
            quickPanel.cancelAdjustments();
            new DesktopBackupManager(this, 1).restore(this);
        } else if ("keySounds".equals(key) || "mute".equals(key)) {
            try {
                if ("keySounds".equals(key)) {
                    QuizSettingsStore preferences = new QuizSettingsStore(this, 0);
                    preferences.setSetting(!preferences.isKeySounds(),
                            "key-sounds");
                } else {
                    WallpaperStore wallpapers = WallpaperStore.getInstance(this);
                    WallpaperCatalog catalog = wallpapers.copyCatalog();
                    // Mute cannot be toggled while weather-linked or rotating wallpapers are
                    // active; a message is shown instead, and observers and the panel are not
                    // refreshed.
                    if (catalog.weather || catalog.rotating) {
                        requestThumbnail(catalog.weather
                                ? "天气联动保持静音" : "轮换背景保持静音");
                        return;
                    }
                    // Toggles sound by storing the opposite of the current catalog's flag.
                    wallpapers.setEnabled(!catalog.sound);
                }
                // Tells pairing observers, including stateReceiver, about the change, then redraws
                // the panel so the toggle shows its new value.
                PairingManager.getInstance(this)
                        .notifyObservers();
                quickPanel.refreshState();
            } catch (IOException exception) {
                Toaster.showWarning(this, exception.getMessage());
            }
        } else if ("screensaver".equals(key)) {
            quickPanel.cancelAdjustments();
            // Leaves the screensaver action to the caller. The "quick-origin" flag marks that it
            // came from quick controls.
            setResult(RESULT_OK, new Intent()
                    .putExtra("home-action", key).putExtra("quick-origin", true));
            finish();
        }
    }

    @Override
    public final void handleBack() {
        // Finishes only when quickPanel is null or cancelAdjustments returns false. The result asks the
        // caller to focus the control button.
        if (quickPanel == null || !quickPanel.cancelAdjustments()) {
            setResult(RESULT_OK, new Intent().putExtra("focus-button", "control"));
            finish();
        }
    }

    @Override
    public final void invalidateContent() {
        super.invalidateContent();
        if (rootFrame != null) {
            rootFrame.invalidate();
        }
    }

    @Override
    public final void drawContent(Canvas canvas) {
        // With no backdrop, or with glass turned off, the page paints opaque black.
        if (backdrop == null || !GlassSettings.getInstance(this).isGlassEnabled()) {
            canvas.drawColor(0xFF000000);
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Stretches the backdrop over the whole display, whatever the bitmap's own size.
        canvas.drawBitmap(backdrop, null, new RectF(0, 0,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels), paint);
    }

    @Override
    public final BlurredBackgroundDrawable createDialog(QuickPanelView panel) {
        return new BlurredBackgroundDrawable(this, panel);
    }

    @Override
    public void quickContentReady(View panel) {
        // Installs the draw listener at most once: not after content was reported, and not while
        // one is still pending.
        if (!contentReported && pendingAction == null) {
            pageName = "quick_controls";
            pendingAction = QuietTvUtils.addDrawListener(panel,
                    new DispatchRunnable(this, panel, 29));
        }
    }


    @Override
    public final boolean isPrimaryPage() {
        // Reads the "chinese" extra, which defaults to true when absent.
        return getIntent().getBooleanExtra("chinese", true);
    }

    public final void updateSelection() {
        if (quickHeader == null) {
            return;
        }
        // The "control" button counts as selected only while control mode is active and its panel
        // is visible. The activated state separately marks the focused header index.
        boolean controlContent = "control".equals(toolMode)
                && quickPanel.getVisibility() == View.VISIBLE;
        for (int i = 0; i < quickHeader.homeButtons.size(); i++) {
            boolean selected = controlContent
                    && "control".equals(quickHeader.homeButtons.get(i));
            View action = quickHeader.buttonViews.get(i);
            action.setSelected(selected);
            action.setActivated(headerFocused && i == headerIndex);
        }
        quickHeader.updateFocusState();
    }

    /**
     * index must be a valid position in quickHeader.buttonViews; callers clamp it first.
     */
    public final void focusHeader(int index) {
        headerFocused = true;
        headerIndex = index;
        // Cancels any adjustment in progress before focus leaves the panel for the header.
        quickPanel.cancelAdjustments();
        updateSelection();
        quickHeader.buttonViews.get(index).requestFocusFromTouch();
    }

    @Override
    public final void clear() {
        // Drops header focus so the panel owns focus again. It refreshes only when the focus state
        // actually changes.
        if (headerFocused) {
            headerFocused = false;
            updateSelection();
        }
    }

    public final void confirmFocused() {
        // headerIndex is assumed valid here, because every path that sets it clamps it first.
        String key = quickHeader.homeButtons.get(headerIndex);
        if ("settings".equals(key)) {
            quickPanel.cancelAdjustments();
        }
        if ("control".equals(key)) {
            // Pressing confirm on "control" toggles the page: if the panel is visible, the page
            // closes and asks the caller to refocus control; otherwise the panel is shown.
            if (quickPanel.getVisibility() == View.VISIBLE) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("focus-button", "control"));
                finish();
            } else {
                quickPanel.setVisibility(View.VISIBLE);
                updateSelection();
            }
            return;
        }
        if ("settings".equals(key)) {
            // The result is set before the settings page starts and this page finishes, so the
            // caller refocuses the settings button when it returns.
            setResult(RESULT_OK, new Intent()
                    .putExtra("focus-button", key));
            startActivity(new Intent(this, DesktopSettingsActivity.class)
                    .putExtra("backdrop", backdrop)
                    .putExtra("home-network-icon", getIntent().getIntExtra(
                            "home-network-icon", R.drawable.nav_wifi_strength_off)));
            finish();
            return;
        }
        // Any other button closes the page and hands the key to the caller both as the button to
        // focus and as the action to run.
        setResult(RESULT_OK, new Intent()
                .putExtra("focus-button", key).putExtra("home-action", key));
        finish();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        if (quickNavigation) {
            HomeActivity home = HomeActivity.activeInstance.get();
            if (home != null && home.homeLayout != null) {
                home.homeLayout.appRow.setAlpha(1f);
            }
        }
        if (quickPanel != null) {
            quickPanel.release();
        }
        if (homeButtonTools != null) {
            // The flag is set and the worker stopped before the dialog closes. The dismiss
            // listener is removed first so that dismissing here does not run the sheet's normal
            // dismiss handling.
            homeButtonTools.dismissing = true;
            homeButtonTools.worker.shutdown();
            SheetDialog sheet = homeButtonTools.dialog;
            if (sheet != null) {
                sheet.dialog.setOnDismissListener(null);
                homeButtonTools.dialog.dialog.dismiss();
                homeButtonTools.dialog = null;
            }
        }
        if (memoTools != null) {
            memoTools.destroy();
        }
        if (fileTools != null) {
            fileTools.destroy();
        }
        if (bootTools != null) {
            bootTools.release();
        }
        if (sourceTools != null) {
            sourceTools.destroy();
        }
        executor.shutdown();
        super.onDestroy();
    }

    public final void refreshHeader() {
        if (quickHeader == null) {
            return;
        }
        // Remembers the selected key by name before refresh, because the button list may change.
        // For example, if "network" moves from index 2 to 1, headerIndex follows it to 1. A key
        // that is gone falls back to the index of "control", or to 0.
        String selected = headerIndex < quickHeader.homeButtons.size()
                ? quickHeader.homeButtons.get(headerIndex) : "control";
        quickHeader.refresh();
        quickHeader.getChildAt(0).setVisibility(View.GONE);
        int nextIndex = quickHeader.homeButtons.indexOf(selected);
        headerIndex = nextIndex < 0
                ? Math.max(0, quickHeader.homeButtons.indexOf("control")) : nextIndex;
        for (int i = 0; i < quickHeader.homeButtons.size(); i++) {
            if ("network".equals(quickHeader.homeButtons.get(i))) {
                quickHeader.setNetworkIcon(quickHeader.buttonViews.get(i), networkIconId());
            }
        }
        updateSelection();
        // Focus is requested only when the window has focus, so a background refresh does not move
        // focus.
        if (headerFocused && hasWindowFocus()) {
            focusHeader(headerIndex);
        }
    }

    public final int networkIconId() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null
                ? null : manager.getActiveNetworkInfo();
        // With no active connection, the "off" icon is used. A connected network uses the Wi-Fi
        // icon for TYPE_WIFI and the Ethernet icon for every other type.
        if (info == null || !info.isConnected()) {
            return R.drawable.nav_wifi_strength_off;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI
                ? R.drawable.nav_wifi_strength_4 : R.drawable.nav_ethernet;
    }

    @Override
    public final boolean isReady() {
        // Reports not ready only while the header is in use and holds focus.
        return !quickNavigation || !headerFocused;
    }

    public final boolean finishIfInlineOrigin() {
        if (!getIntent().getBooleanExtra("inline-quick-origin", false)) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    public final TimedList getPanel() {
        // Returns the shortcut list cached in the "quick-controls" file under the app's files
        // directory.
        return new ShortcutStore(new File(
                getFilesDir(), "quick-controls")).peekCached();
    }

    @Override
    public final void replaceContent(
            ResultConsumer latestRefresh,
            ResultConsumer latestReplacement) {
        executor.execute(new DispatchTask4(
                this, latestRefresh, latestReplacement, 13));
    }

    public final void launchManagement(int page, String selected, boolean background) {
        // For example, "wallpaper" always records origin "wallpaper", while an empty selection
        // records the panel's current focusKey.
        toolOrigin = background ? "wallpaper"
                : selected.isEmpty() ? quickPanel.focusKey : selected;
        quickPanel.cancelAdjustments();
        quickPanel.setVisibility(View.GONE);
        startActivityForResult(new Intent(
                        this, AppManagementActivity.class)
                        .putExtra("management-page", page)
                        .putExtra("quick-selected", selected)
                        .putExtra("desktop-background-entry", background)
                        .putExtra("desktop-clock-entry",
                                "clock".equals(toolOrigin))
                        .putExtra("backdrop", backdrop),
                7204);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Header navigation applies only in control mode with a header. In every other case, keys
        // go through normal dispatch.
        if (quickHeader != null && "control".equals(toolMode)) {
            int keyCode = event.getKeyCode();
            boolean confirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            // While the header has focus, confirm and all four D-pad keys are consumed, including
            // key-up and repeats, but only the first key-down acts. Up is consumed and does
            // nothing.
            if (quickHeader.hasFocus() && (confirm
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    if (confirm) {
                        confirmFocused();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Clamped movement: Left at index 0 stays at 0, and Right on the last
                        // button stays there.
                        int nextIndex = Math.max(0, Math.min(
                                quickHeader.homeButtons.size() - 1,
                                headerIndex + (keyCode
                                        == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                        // The panel's visibility is set before focusHeader, so updateSelection
                        // sees the new state.
                        quickPanel.setVisibility("control".equals(
                                quickHeader.homeButtons.get(nextIndex))
                                ? View.VISIBLE : View.GONE);
                        focusHeader(nextIndex);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down from "control" moves focus into the panel. Down from any other
                        // button closes the page and asks the caller to focus its dock.
                        if ("control".equals(quickHeader.homeButtons.get(headerIndex))) {
                            headerFocused = false;
                            quickPanel.setVisibility(View.VISIBLE);
                            updateSelection();
                            quickPanel.focusLater(null);
                        } else {
                            quickPanel.cancelAdjustments();
                            setResult(RESULT_OK,
                                    new Intent().putExtra("focus-dock", true));
                            finish();
                        }
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
