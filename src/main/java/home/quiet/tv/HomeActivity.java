package home.quiet.tv;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.action.DeferredTask;
import app.ui.AppEntry;
import app.ui.AppItem;
import app.ui.BackKeyPopupWindow;
import app.ui.BackgroundTask;
import app.ui.BitmapCallback2;
import app.ui.BoundsAnimationListener;
import app.ui.CanvasDiagnosticView;
import app.ui.ChildModeStore;
import app.ui.DeviceProfile;
import app.ui.DeviceRules;
import app.ui.DiagnosticLog2;
import app.ui.DispatchTask4;
import app.ui.DockLayout;
import app.ui.EaseOutInterpolator;
import app.ui.HomeActivityTask;
import app.ui.HomeCallbacks;
import app.ui.HomeClockView;
import app.ui.HomeDiffCallback;
import app.ui.HomeEventReceiver;
import app.ui.HomeRootLayout;
import app.ui.HomeRowAdapter;
import app.ui.HomeSettingsTask;
import app.ui.HomeSpanLookup;
import app.ui.KeyEventHandler;
import app.ui.KeyTracker;
import app.ui.LayoutMetrics;
import app.ui.LoadTracker;
import app.ui.NetworkChangeCallback;
import app.ui.OverlayView;
import app.ui.QuickControlsPresenter;
import app.ui.QuietTvBridge;
import app.ui.QuizSettingsStore;
import app.ui.RunOnBackCallback;
import app.ui.ScreensaverController;
import app.ui.SerialTaskRunner;
import app.ui.ShortcutStore;
import app.ui.SoundEffects;
import app.ui.Toaster;
import app.ui.TvGridLayoutManager;
import app.ui.WallpaperCommand;
import app.ui.WallpaperScreen;
import app.ui.WeatherRefresher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher's main screen (MAIN with HOME, DEFAULT and LEANBACK_LAUNCHER). It lists the
 * launchable apps, places the first ones on the dock and the rest in the drawer, moves focus with
 * the D-pad, launches the focused app on OK and opens HomeAppActionsActivity on a long press.
 * It holds the state that the home classes (HomeRowAdapter, CatalogApplyTask, HomeActivityTask,
 * ScreensaverController, QuickControlsPresenter ...) read and write, and applies the results of
 * HomeAppActionsActivity and HomeToolsActivity.
 */
public class HomeActivity extends ComponentActivity {

    /** Request code of HomeAppActionsActivity (the per-app long-press menu). */
    public static final int REQUEST_APP_ACTIONS = 7202;
    /** Request code of HomeToolsActivity (the quick-controls page). */
    public static final int REQUEST_HOME_TOOLS = 7204;
    /** Key of the placeholder item shown on an enabled but empty dock. */
    public static final String ADD_DOCK_KEY = "quiet:add-dock";

    /** The live home screen, or an empty reference while none exists. */
    public static WeakReference<HomeActivity> activeInstance = new WeakReference<>(null);

    /** Last key seen by the home screen: key code -1 means none is pending. */
    public static final class PendingKey {
        public int keyCode = -1;
        public long downTime;
        public boolean longPress;
    }

    /** Watches a launch that has been started until the target answers or the user returns. */
    public static final class LaunchWatchdog {
        public String key = "";
        public long startedAt;

        public void start(String key) {
            this.key = key;
            startedAt = SystemClock.uptimeMillis();
        }

        public void reset() {
            key = "";
            startedAt = 0L;
        }
    }

    /** Entries of the quick menu, in the order shown; a reset also closes the input popup. */
    public final class Menu {
        public final ArrayList entries = new ArrayList();

        public void reset() {
            entries.clear();
            if (inputMenu != null && inputMenu.isShowing()) inputMenu.dismissSilently();
            inputMenu = null;
        }
    }

    // ----- scale, language, settings -----
    public float density = 1.0f;
    public boolean chineseUi = true;
    public QuizSettingsStore settings;
    public Map appliedSettings = Collections.emptyMap();
    public int columns = 4;
    public String locationKey = "";
    public String weatherSignature = "";
    public String wallpaperSignature = "";
    public String catalogSignature = "";
    public int gradientMode;
    public boolean diagnosticsEnabled;
    public int layoutRevision;
    public int brightness = 100;
    public int homeBlur;
    public int dockScale = 100;
    public int dockMagnification = 100;
    public String expectedState = "";

    // ----- threads -----
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SerialTaskRunner workerQueue = new SerialTaskRunner();

    // ----- lifecycle flags -----
    public boolean resumed;
    public boolean started;
    public boolean stopping;
    public boolean closing;
    public boolean foregroundReady;
    public boolean firstDrawPending = true;
    public boolean locked;
    public boolean uiSuspended;
    public boolean inputBlocked;
    public HomeActivityTask foregroundTask;

    // ----- views -----
    public HomeRootLayout rootView;
    public CanvasDiagnosticView contentRoot;
    public FrameLayout homeContent;
    public WallpaperScreen launcherView;
    public HomeClockView homeLayout;
    public RecyclerView tileGrid;
    public HomeRowAdapter rowAdapter;
    public DockLayout dockView;
    public TextView titleLabel;
    public View anchorView;
    public BackKeyPopupWindow popup;
    public BackKeyPopupWindow inputMenu;
    public final Menu menu = new Menu();
    public final ArrayList navItems = new ArrayList();
    public int selectedNavIndex;
    public int focusedButtonIndex;
    public final ArrayList openDialogs = new ArrayList();
    public final ArrayList activeOverlays = new ArrayList();
    public final ArrayList overlayViews = new ArrayList();
    public int overlayLockCount;
    public ValueAnimator focusAnimator;
    /** The tile grid's focus-follow scroll (AnimationUpdateListener 0); the screensaver stops it. */
    public ValueAnimator screensaverAnimator;

    // ----- catalog and grid -----
    public final LoadTracker catalogLoad = new LoadTracker();
    public boolean catalogLoaded;
    public int catalogVersion;
    public int appliedCatalogVersion = -1;
    public int catalogRequest;
    public int appliedRevision;
    public int pendingRevision;
    public int packageChanges;
    public Map appIndex = Collections.emptyMap();
    public final ArrayList homeApps = new ArrayList();
    public final ArrayList drawerApps = new ArrayList();
    public final ArrayList dockNames = new ArrayList();
    public final HashMap cardCache = new HashMap();
    public final ArrayList dockTiles = new ArrayList();
    public final HashMap tilesByLabel = new HashMap();
    public final HashMap<String, OverlayView> tileViews = new HashMap<>();
    public boolean dockEnabled = true;
    public String filterText = "";
    public int pageOffset;
    public int visibleCount;
    public int maxVisible = 120;

    // ----- focus -----
    public String focusId = "";
    public int focusRow;
    public int focusColumn;
    public int focusedIndex;
    public int dockFocusIndex = -2;
    public OverlayView focusedTile;
    public LayoutMetrics focusedRow;
    public String pendingFocusId = "";
    public String pendingFocusKey = "";
    public boolean focusPending;
    public boolean keepFocusPosition;
    public final PendingKey pendingKey = new PendingKey();
    public String pendingLaunchKey = "";
    public boolean launchStarted;
    public final LaunchWatchdog launchWatchdog = new LaunchWatchdog();
    public String pendingMaintenanceKind = "";
    public boolean pendingFlag;

    // ----- move mode -----
    public final LinkedHashSet moveSelection = new LinkedHashSet();
    public String movingKey = "";
    public String movedItemKey = "";
    public AppItem movedItem;
    public ArrayList savedOrder;
    public ArrayList savedDock;
    public boolean savingOrder;

    // ----- input switching -----
    public String pendingInput = "";
    public String pendingInputRequestId = "";
    public boolean awaitingInput;
    public boolean inputSwitchPending;
    public int bootSequence;
    /** The home screen's input switch: a source the computer asked for (maintenance input_open). */
    public final app.ui.InputSwitchController inputSwitcher = new app.ui.InputSwitchController(this);
    public int inputRequest;
    public final ArrayList afterInput = new ArrayList();

    // ----- quick controls, screensaver, wallpaper -----
    public QuickControlsPresenter inlineControls;
    public boolean launchingQuickControls;
    public boolean quickControlsBusy;
    public boolean openingDesktopSettings;
    public boolean switchingOriginalDesktop;
    public ScreensaverController remoteKeys;
    public int wallpaperExitToken;
    public boolean dockOpenState = true;
    public boolean gridOpenState = true;
    public boolean headerOpenState = true;
    public boolean tabOpenState;
    public boolean footerOpenState;
    public boolean savedDockOpenState;
    public boolean savedGridOpenState;
    public boolean savedHeaderOpenState;
    public boolean savedTabOpenState;
    public boolean savedFooterOpenState;

    // ----- receivers -----
    public HomeEventReceiver unlockReceiver;
    public HomeEventReceiver screenReceiver;
    public HomeEventReceiver packageReceiver;
    /** Mode 0: the dream, and the screen going off on home (the boot app's sleep and wake). */
    public app.ui.SystemEventReceiver sleepReceiver;
    public NetworkChangeCallback networkCallback;
    /** Feeds the header's weather line and the screensaver's (HomeCallbacks.onStatus). */
    public WeatherRefresher weatherRefresher;
    public final ArrayList pendingAfterClosing = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = new WeakReference<>(this);
        density = getResources().getDisplayMetrics().widthPixels / 960.0f;
        chineseUi = Locale.getDefault().getLanguage().startsWith("zh");
        settings = new QuizSettingsStore(this, 0);
        loadSettings(true);
        foregroundTask = new HomeActivityTask(this, 20);

        // rootView holds the home content and, above it, the screensaver clock; contentRoot holds
        // the wallpaper layers (added by WallpaperScreen) under homeContent, the app rows.
        rootView = new HomeRootLayout(this);
        rootView.setBackgroundColor(0xFF101418);
        contentRoot = new CanvasDiagnosticView(this, this);
        contentRoot.setClipChildren(false);
        rootView.addView(contentRoot, new FrameLayout.LayoutParams(-1, -1));
        launcherView = new WallpaperScreen(this, contentRoot, density, chineseUi, false);
        homeContent = new FrameLayout(this);
        homeContent.setClipChildren(false);
        contentRoot.addView(homeContent, new FrameLayout.LayoutParams(-1, -1));
        homeLayout = new HomeClockView(this, density, chineseUi, Typeface.create("sans-serif", Typeface.NORMAL));
        for (int index = 0; index < homeLayout.buttonViews.size(); index++) {
            homeLayout.buttonViews.get(index).setOnLongClickListener(new app.ui.ShortcutLongClick(this, index));
        }

        tileGrid = new RecyclerView(this);
        tileGrid.setClipChildren(false);
        // The hero row reaches past the side padding (HomeRowAdapter's negative margins).
        tileGrid.setClipToPadding(false);
        TvGridLayoutManager layoutManager = new TvGridLayoutManager(this, columns);
        layoutManager.setSpanSizeLookup(new HomeSpanLookup(this));
        tileGrid.setLayoutManager(layoutManager);
        rowAdapter = new HomeRowAdapter(this);
        tileGrid.setAdapter(rowAdapter);
        tileGrid.setPadding(toPx(48), 0, toPx(48), toPx(24));
        homeContent.addView(tileGrid, new FrameLayout.LayoutParams(-1, -1));
        // After each layout of the grid, a tile bound anew for the focused app takes the focus.
        tileGrid.addOnLayoutChangeListener(new app.ui.LayoutChangeListener2(2, this));
        setContentView(rootView);
        // Back goes to HomeActivityTask 5: quick controls, screensaver, selection, popup, page.
        getOnBackPressedDispatcher().addCallback(this, new RunOnBackCallback(new HomeActivityTask(this, 5), this));

        remoteKeys = new ScreensaverController(this, rootView, launcherView, density, true, new DeviceRules(12, this));
        weatherRefresher = new WeatherRefresher(this, chineseUi, new HomeCallbacks(this));
        // Home toasts blur the wallpaper behind them and keep clear of the home overlay.
        Toaster toaster = Toaster.forActivity(this);
        toaster.overlayHost = new WallpaperCommand(launcherView, 0);
        toaster.homeHost = new HomeCallbacks(this);
        SoundEffects.init(this);
        registerReceivers();
        loadCatalog("create");
        mainHandler.post(new HomeActivityTask(this, 0));
    }

    /** Registers the unlock, screen/time, sleep, package and network listeners. */
    public final void registerReceivers() {
        unlockReceiver = new HomeEventReceiver(this, 0);
        registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        screenReceiver = new HomeEventReceiver(this, 1);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_TIME_TICK);
        screen.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(screenReceiver, screen);
        sleepReceiver = new app.ui.SystemEventReceiver(0);
        IntentFilter sleep = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        sleep.addAction(Intent.ACTION_DREAMING_STOPPED);
        sleep.addAction(Intent.ACTION_SCREEN_OFF);
        sleep.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(sleepReceiver, sleep);
        packageReceiver = new HomeEventReceiver(this, 2);
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packages.addDataScheme("package");
        registerReceiver(packageReceiver, packages);
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            networkCallback = new NetworkChangeCallback(this);
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException error) {
                networkCallback = null;
                DiagnosticLog2.logFailure("home.network.callback", error);
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        mainHandler.post(new HomeActivityTask(this, 19));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        app.ui.InputEventLogger.logHomeIntent(this, intent.hasCategory(Intent.CATEGORY_HOME), "new_intent");
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        stopping = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        activeInstance = new WeakReference<>(this);
        resumed = true;
        HomeGuardService.homeResumed = true;
        HomeGuardService.topologyOverride = true;
        launchStarted = false;
        launchingQuickControls = false;
        launchWatchdog.reset();
        startPendingInput();
        if (!catalogSignature().equals(catalogSignature)) {
            loadCatalog("resume");
        }
        homeLayout.setActive(true);
        launcherView.resume();
        refreshChrome();
        weatherRefresher.start();
        if (remoteKeys != null) {
            remoteKeys.paused = false;
            remoteKeys.refresh();
        }
        if (inlineControls != null) inlineControls.restoreFocus();
        contentRoot.post(new HomeActivityTask(this, 7));
        // Settings, weather, wallpaper and screensaver changes made on other pages are applied on
        // return (HomeActivityTask 19 compares each with what was applied last).
        mainHandler.post(new HomeActivityTask(this, 19));
        mainHandler.postDelayed(new HomeActivityTask(this, 2), 1000L);
    }

    @Override
    public void onPause() {
        resumed = false;
        HomeGuardService.homeResumed = false;
        HomeGuardService.topologyOverride = false;
        cancelLongPress();
        homeLayout.setActive(false);
        launcherView.pause();
        weatherRefresher.stop();
        if (remoteKeys != null) {
            remoteKeys.paused = true;
            remoteKeys.refresh();
        }
        if (inlineControls != null) inlineControls.controls.detachListeners();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        launcherView.onFocusChanged(hasFocus);
    }

    @Override
    public void onStop() {
        stopping = true;
        started = false;
        commitMoveMode();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        closing = true;
        safeUnregister(unlockReceiver);
        safeUnregister(screenReceiver);
        safeUnregister(sleepReceiver);
        safeUnregister(packageReceiver);
        if (networkCallback != null) {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        if (inlineControls != null) inlineControls.hide();
        launcherView.release();
        executor.shutdown();
        mainHandler.removeCallbacksAndMessages(null);
        if (activeInstance.get() == this) activeInstance = new WeakReference<>(null);
        super.onDestroy();
    }

    public final void safeUnregister(android.content.BroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // never registered
        }
    }

    // ===== scale and small views =====

    public final int toPx(float value) {
        return Math.round(value * density);
    }

    public final int toPx(int value) {
        return Math.round(value * density);
    }

    /** A single-line label at a size in 960-wide units. */
    public static TextView createLabel(HomeActivity activity, String text, float size, int color) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(0, activity.toPx(size) * 0.75f);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    /** Adds child to parent at (left, top) with the given size, all in 960-wide units. */
    public static void addPositioned(HomeActivity activity, FrameLayout parent, View child, float width, float height, float left, float top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.toPx(width), activity.toPx(height));
        params.leftMargin = activity.toPx(left);
        params.topMargin = activity.toPx(top);
        parent.addView(child, params);
    }

    /** Scales and lifts a tile; duration 0 sets the values at once. */
    public static void animateTile(View tile, float scale, float lift, boolean elevate, int duration) {
        tile.animate().cancel();
        tile.setTranslationZ(elevate ? lift : 0.0f);
        if (duration <= 0) {
            tile.setScaleX(scale);
            tile.setScaleY(scale);
            tile.setTranslationY(-lift);
            return;
        }
        tile.animate().scaleX(scale).scaleY(scale).translationY(-lift).setDuration(duration).start();
    }

    /** Makes tile the focused tile and gives it view focus. */
    public static void focusTile(HomeActivity activity, OverlayView tile) {
        OverlayView previous = activity.focusedTile;
        if (previous != null && previous != tile) animateTile(previous, 1.0f, 0.0f, false, 120);
        activity.focusedTile = tile;
        if (tile.item != null) {
            activity.focusId = tile.item.id;
            int dockIndex = activity.homeApps.indexOf(tile.item);
            int drawerIndex = activity.drawerApps.indexOf(tile.item);
            // A tile on the dock is row 0; a drawer tile's row and column follow its index.
            if (dockIndex >= 0 && !tile.compact) {
                activity.focusRow = 0;
                activity.focusColumn = dockIndex;
            } else if (drawerIndex >= 0) {
                activity.focusRow = drawerIndex / activity.columns + 1;
                activity.focusColumn = drawerIndex % activity.columns;
            }
        }
        activity.focusedIndex = activity.focusRow == 0 ? -1 : activity.indexOfKey(activity.focusId);
        tile.requestFocus();
        animateTile(tile, 1.08f, activity.toPx(4.0f), true, 120);
        if (activity.dockFocusIndex != activity.magnifiedDockIndex()) activity.animateDock(true);
        activity.updateDockLabel();
    }

    /** Average colour of a bitmap, sampled on a coarse grid; transparent pixels are skipped. */
    public static int dominantColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return 0x73FFFFFF;
        long r = 0, g = 0, b = 0, count = 0;
        int stepX = Math.max(1, bitmap.getWidth() / 16);
        int stepY = Math.max(1, bitmap.getHeight() / 16);
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 128) continue;
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) return 0x73FFFFFF;
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    public static int dominantColor(Drawable drawable) {
        if (drawable == null) return 0x73FFFFFF;
        if (drawable instanceof BitmapDrawable) return dominantColor(((BitmapDrawable) drawable).getBitmap());
        int width = Math.max(1, Math.min(64, drawable.getIntrinsicWidth()));
        int height = Math.max(1, Math.min(64, drawable.getIntrinsicHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
        copy.setBounds(0, 0, width, height);
        copy.draw(new Canvas(bitmap));
        int color = dominantColor(bitmap);
        bitmap.recycle();
        return color;
    }

    /** The ids of a list of tiles, in order. */
    public static ArrayList idsOf(ArrayList items) {
        ArrayList ids = new ArrayList();
        for (Object item : items) ids.add(item instanceof AppItem ? ((AppItem) item).id : String.valueOf(item));
        return ids;
    }

    /** Drawer columns for an icon size and shape: rectangles are wider, so fewer fit. */
    public static int columnsFor(String iconSize, String iconShape) {
        int columns = "small".equals(iconSize) ? 6 : ("large".equals(iconSize) ? 4 : 5);
        if ("rectangle".equals(iconShape)) columns--;
        return columns;
    }

    /** True when both lists hold the same tiles in the same order with the same contents. */
    public static boolean sameItems(ArrayList first, ArrayList second) {
        if (first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            if (!hasSameContents((AppItem) first.get(index), (AppItem) second.get(index))) return false;
        }
        return true;
    }

    /** Same id, label, bitmap, colour and pin: the tile would draw the same. */
    public static boolean hasSameContents(AppItem first, AppItem second) {
        return first.id.equals(second.id) && first.label.equals(second.label) && first.icon == second.icon
                && first.color == second.color && first.pinned == second.pinned && first.monogram.equals(second.monogram);
    }

    /**
     * Previews a quick-control adjustment (brightness, homeBlur, dockScale, dockMagnification) on
     * the live home screen while its slider moves; null puts back the stored value. DispatchTask4
     * kind 6 applies it on the main thread.
     */
    public static void postFeedback(String key, Integer value) {
        HomeActivity home = activeInstance.get();
        if (home == null || home.isDestroyed()) return;
        Integer shown = value != null ? value : ShortcutStore.readAdjustment(home.settings, key);
        home.mainHandler.post(new DispatchTask4(home, key, shown, 6));
    }

    /** Runs task on the main thread. */
    public static void postToUi(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Hands callback a copy of the current wallpaper as drawn on the home screen (960 wide), or
     * null when no home screen is shown. Runs on the main thread.
     */
    public static void postToUi(BitmapCallback2 callback) {
        postToUi(() -> {
            Bitmap copy = null;
            HomeActivity home = activeInstance.get();
            if (home != null && !home.isDestroyed() && home.launcherView != null && home.rootView != null
                    && home.rootView.getWidth() > 0 && home.rootView.getHeight() > 0) {
                int width = 960;
                int height = Math.max(1, Math.round(960.0f * home.rootView.getHeight() / home.rootView.getWidth()));
                copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(copy);
                canvas.scale((float) width / home.rootView.getWidth(), (float) height / home.rootView.getHeight());
                home.launcherView.drawFrame(canvas, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            callback.onBitmapReady(copy);
        });
    }

    /**
     * Asks the live home screen to open target ("app:&lt;package&gt;", "screensaver" or an entry
     * key). False when no home screen can take it.
     */
    public static boolean requestHomeEntry(Context context, String target, Object callback) {
        HomeActivity home = activeInstance.get();
        if (home == null || home.isFinishing() || home.isDestroyed() || target == null) return false;
        postToUi(() -> home.openEntry(target));
        return true;
    }

    /** Key dispatch after the screensaver had its turn: D-pad focus, OK and long press. */
    public static boolean handleKeyEvent(HomeActivity activity, KeyEvent event) {
        return activity.onHomeKey(event);
    }

    public static void runDeferredCheck(HomeActivity activity) {
        if (activity.resumed && !activity.isFinishing()) activity.checkDefaultHome();
    }

    public static void runDeferredRestore(HomeActivity activity) {
        if (activity.isDestroyed()) return;
        activity.restoreOrder();
        activity.updateFocus(false);
    }

    // ===== settings =====

    public final void loadSettings(boolean initial) {
        appliedSettings = new HashMap(getSharedPreferences("desktop-settings", 0).getAll());
        columns = columnsFor(settings.getIconSize(), settings.getIconShape());
        dockEnabled = settings.isShowHomeApps();
        dockScale = settings.getDockInt("dock-scale");
        dockMagnification = settings.getDockInt("dock-magnification");
        brightness = settings.getHomeWallpaperBrightness();
        homeBlur = settings.getHomeWallpaperBlur();
        diagnosticsEnabled = getSharedPreferences("desktop-settings", 0).getBoolean("layout-diagnostics", false);
        if (!initial) layoutRevision++;
    }

    public final void applySettings() {
        if (tileGrid != null && tileGrid.getLayoutManager() instanceof TvGridLayoutManager) {
            ((TvGridLayoutManager) tileGrid.getLayoutManager()).setSpanCount(columns);
        }
    }

    public final void refreshLayout() {
        layoutRevision++;
        refreshRows(new ArrayList(drawerApps));
        refreshNetworkStatus();
    }

    /** Greeting, clock and date of the header (each time tick, and on resume). */
    public final void refreshChrome() {
        if (homeLayout != null) homeLayout.updateGreeting(false);
    }

    /**
     * The "network" home button shows Wi-Fi (with its name when readable), Ethernet or offline,
     * as the desktop preview does.
     */
    public final void refreshNetworkStatus() {
        if (homeLayout == null) return;
        homeLayout.refresh();
        int index = homeLayout.homeButtons.lastIndexOf("network");
        if (index < 0 || index >= homeLayout.buttonViews.size()) return;
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        String label = chineseUi ? "Wi-Fi 未连接" : "Wi-Fi offline";
        int icon = R.drawable.nav_wifi_strength_off;
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                label = chineseUi ? "有线网络" : "Ethernet";
                icon = R.drawable.nav_ethernet;
            } else {
                label = chineseUi ? "Wi-Fi 已连接" : "Wi-Fi connected";
                icon = R.drawable.nav_wifi_strength_4;
                try {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String ssid = wifi == null ? null : wifi.getConnectionInfo().getSSID();
                    if (ssid != null && !"<unknown ssid>".equals(ssid)) label = ssid.replace("\"", "");
                } catch (SecurityException ignored) {
                    // the generic connected label stays
                }
            }
        }
        TextView button = homeLayout.buttonViews.get(index);
        button.setContentDescription(label);
        homeLayout.setNetworkIcon(button, icon);
    }

    public final void refreshTile(String key) {
        OverlayView tile = tileViews.get(key);
        if (tile != null) tile.invalidate();
    }

    public final void refreshGrid(boolean reload) {
        if (reload) {
            reloadApps();
            return;
        }
        refreshRows(new ArrayList(drawerApps));
        updateFocus(false);
    }

    /**
     * Refreshes the hero row (dock) and applies the drawer changes since oldDrawer through the
     * adapter, as CatalogApplyTask does; an unchanged drawer is rebound as a whole.
     */
    public final void refreshRows(ArrayList oldDrawer) {
        if (rowAdapter == null) return;
        rowAdapter.notifyRowChanged(0);
        if (oldDrawer.equals(drawerApps)) {
            rowAdapter.observable.notifyRangeChanged(2, drawerApps.size(), null);
            return;
        }
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new HomeDiffCallback(oldDrawer, new ArrayList(drawerApps))).dispatchUpdatesTo(new QuietTvBridge(8, this));
    }

    public final void onCatalogApplied() {
        catalogLoad.activeTask = null;
        appliedRevision = pendingRevision;
        updateDockVisibility();
        updateDockLabel();
        // The rows are bound at the next layout; focus then finds the focused tile's view.
        if (tileGrid != null) tileGrid.post(() -> updateFocus(false));
    }

    public final void noteChange(String reason) {
        pendingRevision++;
        DiagnosticLog2.logInfo("home.catalog.change", "reason=" + reason);
    }

    public final void trace(String event, String detail) {
        DiagnosticLog2.logInfo(event, detail);
    }

    public final void logEvent(String event) {
        DiagnosticLog2.logInfo("home." + event, "resumed=" + resumed);
    }

    public final void recordEvent(String event) {
        logEvent(event);
    }

    public final void recordDispatch(boolean dispatched, boolean fromKey) {
        DiagnosticLog2.logInfo("home.dispatch", "dispatched=" + dispatched + " key=" + fromKey);
    }

    public final Object getSettingsProvider() {
        return settings.primary;
    }

    /** The dock and drawer order on screen; a move is saved only while it is unchanged. */
    public final String currentState() {
        return idsOf(homeApps) + "|" + idsOf(drawerApps);
    }

    // ===== catalog =====

    /** Reloads the app tiles (HomeActivityTask 6 and 21). */
    public final void reloadApps() {
        loadCatalog("reload");
    }

    /**
     * Starts a catalog load on the worker: BackgroundTask kind 2 reads the launchable apps, builds
     * their tiles and posts CatalogApplyTask, which applies them only while the signature recorded
     * here is still the current one.
     */
    public final void loadCatalog(String reason) {
        if (isDestroyed()) return;
        String signature = catalogSignature();
        catalogSignature = signature;
        catalogLoad.pending = signature;
        ArrayList dockPackages;
        try {
            dockPackages = new ChildModeStore(this, 2).loadDockPackages();
        } catch (IllegalStateException error) {
            DiagnosticLog2.logFailure("home.dock.unreadable", error);
            dockPackages = new ArrayList();
        }
        int request = ++catalogRequest;
        catalogVersion++;
        BackgroundTask task = new BackgroundTask(this, dockPackages, request, SystemClock.uptimeMillis(), 2);
        catalogLoad.activeTask = task;
        DiagnosticLog2.logInfo("home.catalog.load", "request=" + request + " reason=" + reason);
        executor.execute(task);
    }

    public final void reloadCatalog(String reason) {
        loadCatalog(reason);
    }

    /**
     * What the catalog depends on: the desktop settings, the dock, the home order, the package
     * changes seen and the language. A load whose signature differs when it ends is stale.
     */
    public final String catalogSignature() {
        StringBuilder signature = new StringBuilder();
        for (String name : new String[]{"desktop-settings", "dock", "home-order"}) {
            signature.append(name).append('=').append(new TreeMap(getSharedPreferences(name, 0).getAll())).append(';');
        }
        signature.append("packages=").append(packageChanges).append(";zh=").append(chineseUi);
        return signature.toString();
    }

    // ===== focus =====

    /** Row 0 is the dock; rows from 1 on are drawer rows of `columns` apps. */
    public final int lastRow() {
        if (drawerApps.isEmpty()) return 0;
        return (drawerApps.size() - 1) / columns + 1;
    }

    public final int lastColumn(int row) {
        if (row == 0) return Math.max(0, homeApps.size() - 1);
        int start = (row - 1) * columns;
        return Math.max(0, Math.min(columns, drawerApps.size() - start) - 1);
    }

    /** The tile at (row, column), or null. */
    public final AppItem entryAt(int row, int column) {
        if (row == 0) return column >= 0 && column < homeApps.size() ? (AppItem) homeApps.get(column) : null;
        int index = (row - 1) * columns + column;
        return index >= 0 && index < drawerApps.size() && column < columns ? (AppItem) drawerApps.get(index) : null;
    }

    public final int indexOfKey(String key) {
        for (int index = 0; index < drawerApps.size(); index++) {
            if (((AppItem) drawerApps.get(index)).id.equals(key)) return index;
        }
        return -1;
    }

    public final AppItem focusedApp() {
        return entryAt(focusRow, focusColumn);
    }

    public final String focusKey() {
        AppItem app = focusedApp();
        return app == null ? "" : app.id;
    }

    /** The focused app as a launchable entry, or null when focus is on no app. */
    public final AppEntry focusedEntry() {
        AppItem app = focusedApp();
        if (app == null) return null;
        ResolveInfo info = null;
        if (app.component != null) {
            info = new ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = app.component.getPackageName();
            info.activityInfo.name = app.component.getClassName();
        }
        return new AppEntry(app.id, app.label, info);
    }

    public final String focusedButtonId() {
        List keys = homeLayout == null ? Collections.emptyList() : homeLayout.homeButtons;
        return focusedButtonIndex >= 0 && focusedButtonIndex < keys.size() ? String.valueOf(keys.get(focusedButtonIndex)) : "";
    }

    /** Moves focus to focusId (when it is still there) and clamps the position to the rows. */
    public final void updateFocus(boolean animate) {
        if (!focusId.isEmpty() && !keepFocusPosition) {
            for (int index = 0; index < homeApps.size(); index++) {
                if (focusId.equals(((AppItem) homeApps.get(index)).id) && focusRow == 0) {
                    focusColumn = index;
                }
            }
            if (focusRow > 0) {
                int index = indexOfKey(focusId);
                if (index >= 0) {
                    focusRow = index / columns + 1;
                    focusColumn = index % columns;
                }
            }
        }
        if (homeApps.isEmpty() && focusRow == 0 && !drawerApps.isEmpty()) focusRow = 1;
        focusRow = Math.max(0, Math.min(focusRow, lastRow()));
        focusColumn = Math.max(0, Math.min(focusColumn, lastColumn(focusRow)));
        focusId = focusKey();
        focusedIndex = focusRow == 0 ? -1 : (focusRow - 1) * columns + focusColumn;
        OverlayView tile = focusTarget();
        if (tile != null) {
            focusTile(this, tile);
            // The dock's row (the hero, with the header) scrolls to the top, a drawer tile into view.
            scrollIntoView(tile.compact ? tile : (View) homeLayout.getParent(), animate);
        } else if (tileGrid != null) {
            // The focused row is not bound: the next layout shows it, and updateScrollState focuses it.
            tileGrid.scrollToPosition(focusRow > 0 ? focusedIndex + 2 : 0);
        }
        keepFocusPosition = false;
    }

    /** The shown tile of the focused app: its dock tile on row 0, else its drawer tile; null while not bound. */
    public final OverlayView focusTarget() {
        OverlayView tile = focusRow == 0 ? (focusColumn < dockTiles.size() ? (OverlayView) dockTiles.get(focusColumn) : null) : tileViews.get(focusId);
        return tile != null && tile.compact == (focusRow > 0) && tile.isAttachedToWindow() ? tile : null;
    }

    /** Scrolls the grid by the least amount that shows row (a child of the grid), easing over 180 ms when animate. */
    public final void scrollIntoView(View row, boolean animate) {
        if (screensaverAnimator != null) screensaverAnimator.cancel();
        if (row == null || row.getParent() != tileGrid) return;
        int top = row.getTop() - tileGrid.getPaddingTop();
        int dy = top < 0 ? top : Math.max(0, Math.min(row.getBottom() - tileGrid.getHeight() + tileGrid.getPaddingBottom(), top));
        if (dy == 0) return;
        ValueAnimator animator = ValueAnimator.ofInt(0, dy);
        animator.addUpdateListener(new app.ui.AnimationUpdateListener(this, new int[1], 0));
        animator.setInterpolator(new EaseOutInterpolator());
        animator.setDuration(animate ? 180L : 0L);
        screensaverAnimator = animator;
        animator.start();
    }

    public final void updateFocusState() {
        updateFocus(false);
    }

    /** Moves focus by one step in a D-pad direction; false at an edge. */
    public final boolean moveFocus(int keyCode) {
        if (pageOffset < 0) return moveHeaderFocus(keyCode);
        int row = focusRow;
        int column = focusColumn;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                column--;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                column++;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                row--;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                row++;
                break;
            default:
                return false;
        }
        if (row < 0 && moveSelection.isEmpty() && homeLayout != null && !homeLayout.homeButtons.isEmpty()) {
            // Up from the dock goes to the header's home buttons, starting at the rightmost.
            pageOffset = -1;
            setHeaderFocus(homeLayout.homeButtons.size() - 1);
            SoundEffects.playSound(0);
            return true;
        }
        if (row < 0 || row > lastRow() || (row == 0 && homeApps.isEmpty())) return false;
        if (column < 0 || column > lastColumn(row)) {
            if (row != focusRow) column = lastColumn(row);
            else return false;
        }
        String movedKey = focusKey();
        focusRow = row;
        focusColumn = column;
        focusId = focusKey();
        if (!moveSelection.isEmpty()) {
            moveSelected(movedKey, focusId);
        }
        updateFocus(true);
        SoundEffects.playSound(0);
        return true;
    }

    /** D-pad on the header buttons: left and right move along them, down returns to the dock. */
    public final boolean moveHeaderFocus(int keyCode) {
        int count = homeLayout == null ? 0 : homeLayout.homeButtons.size();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusedButtonIndex <= 0) return false;
                setHeaderFocus(focusedButtonIndex - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusedButtonIndex >= count - 1) return false;
                setHeaderFocus(focusedButtonIndex + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pageOffset = 0;
                setHeaderFocus(-1);
                updateFocus(true);
                break;
            default:
                return false;
        }
        SoundEffects.playSound(0);
        return true;
    }

    /** Marks the header button at index as focused (-1: none). */
    public final void setHeaderFocus(int index) {
        focusedButtonIndex = index;
        if (homeLayout == null) return;
        for (int button = 0; button < homeLayout.buttonViews.size(); button++) {
            homeLayout.buttonViews.get(button).setSelected(button == index);
        }
        if (index >= 0) {
            OverlayView previous = focusedTile;
            if (previous != null) animateTile(previous, 1.0f, 0.0f, false, 120);
            focusedTile = null;
        }
        if (dockFocusIndex != magnifiedDockIndex()) animateDock(true);
        updateDockLabel();
    }

    public final void updateScrollState() {
        if (tileGrid != null) tileGrid.invalidate();
        OverlayView tile = pageOffset < 0 ? null : focusTarget();
        if (tile != null && tile != focusedTile) focusTile(this, tile);
    }

    public final void animateSelection(boolean selected) {
        if (focusedTile != null) animateTile(focusedTile, selected ? 1.08f : 1.0f, selected ? toPx(4.0f) : 0.0f, selected, 120);
    }

    public final void cancelFocusPass(String reason) {
        focusPending = false;
        DiagnosticLog2.logInfo("home.focus.cancel", "reason=" + reason);
    }

    public final void clearPendingKeys() {
        pendingKey.keyCode = -1;
        pendingKey.longPress = false;
        pendingLaunchKey = "";
        pendingFocusKey = "";
    }

    public final void cancelLongPress() {
        pendingKey.longPress = false;
        if (focusedTile != null) focusedTile.setPressed(false);
    }

    public final void setEntryPressed(boolean pressed) {
        if (focusedTile != null) focusedTile.setPressed(pressed);
    }

    public final boolean isHomeForeground() {
        return resumed && hasWindowFocus();
    }

    public final boolean isInteractive() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    public final boolean isKeyActionAllowed() {
        return inlineControls == null && !launchingQuickControls && openDialogs.isEmpty() && !savingOrder;
    }

    public final boolean isScreenActive() {
        return resumed && !uiSuspended;
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean canUpdateUi() {
        return !isFinishing() && !isDestroyed();
    }

    public final boolean canLaunch() {
        return resumed && !savingOrder && inlineControls == null && moveSelection.isEmpty();
    }

    // ===== keys =====

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return new KeyEventHandler(this, event, 0).check() || super.dispatchKeyEvent(event);
    }

    /** D-pad moves focus; OK launches the focused app (or ends a move); a long OK opens its menu. */
    public final boolean onHomeKey(KeyEvent event) {
        if (inputBlocked) return true;
        // The quick-controls panel and its header buttons take the keys through view focus.
        if (inlineControls != null) return false;
        int keyCode = event.getKeyCode();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyTracker.isDirectionKey(keyCode)) {
                moveFocus(keyCode);
                return true;
            }
            if (ok) {
                if (event.getRepeatCount() == 0) {
                    pendingKey.keyCode = keyCode;
                    pendingKey.downTime = event.getDownTime();
                    pendingKey.longPress = false;
                    setEntryPressed(true);
                } else if (event.isLongPress() || event.getEventTime() - pendingKey.downTime >= 500L) {
                    if (!pendingKey.longPress) {
                        setEntryPressed(false);
                        AppItem app = pageOffset < 0 ? null : focusedApp();
                        if (app != null && moveSelection.isEmpty()) openAppActions(app);
                        // A held OK on a header button runs its long click (ShortcutLongClick).
                        if (pageOffset < 0) homeLayout.buttonViews.get(focusedButtonIndex).performLongClick();
                        // Set after openAppActions (which cancels a long press), so the key-up
                        // that ends this press launches nothing.
                        pendingKey.longPress = true;
                    }
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                AppItem app = pageOffset < 0 ? null : focusedApp();
                if (app != null) openAppActions(app);
                // On a header button (no app tile) MENU opens the wallpaper picker.
                else if (pageOffset < 0) launcherView.showPicker();
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (ok && pendingKey.keyCode == keyCode) {
                boolean longPress = pendingKey.longPress;
                pendingKey.keyCode = -1;
                setEntryPressed(false);
                if (!longPress) {
                    SoundEffects.playSound(1);
                    if (pageOffset < 0) {
                        String buttonId = focusedButtonId();
                        if ("settings".equals(buttonId)) {
                            openButton(buttonId, true);
                        } else if (!buttonId.isEmpty()) {
                            pendingLaunchKey = "button:" + buttonId;
                            launchStarted = false;
                            mainHandler.post(new HomeActivityTask(this, 1));
                        }
                    } else if (!moveSelection.isEmpty()) {
                        moveItem();
                    } else {
                        AppItem app = focusedApp();
                        if (app != null && ADD_DOCK_KEY.equals(app.id)) {
                            openAppActions(app);
                        } else if (app != null) {
                            // The launch runs from HomeActivityTask 1, which checks that the key
                            // still names the focused app and that nothing launched meanwhile.
                            pendingLaunchKey = app.id;
                            launchStarted = false;
                            mainHandler.post(new HomeActivityTask(this, 1));
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** OK on the focused app: ends a move, or launches it. */
    public final void activateFocused() {
        if (!moveSelection.isEmpty()) {
            moveItem();
            return;
        }
        AppEntry entry = focusedEntry();
        if (entry == null) return;
        if (ADD_DOCK_KEY.equals(entry.packageName)) {
            openAppActions(focusedApp());
            return;
        }
        launchStarted = true;
        launchEntry(entry);
    }

    // ===== launching =====

    /** The intent that opens an app: its TV launcher entry, else its ordinary launcher entry. */
    public final Intent launchIntentFor(String packageName, String activityName) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null && activityName != null && !activityName.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(packageName, activityName));
        }
        if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    public final void launchEntry(AppEntry entry) {
        if ("quiet:watch-tv".equals(entry.packageName)) {
            startActivity(intentFor(WatchTvActivity.class));
            onEntryLaunchResult(true, false);
            return;
        }
        if (entry.packageName.startsWith("quiet:")) {
            startActivity(settingsIntent(DesktopSettingsActivity.class));
            onEntryLaunchResult(true, false);
            return;
        }
        String activityName = entry.resolveInfo != null && entry.resolveInfo.activityInfo != null ? entry.resolveInfo.activityInfo.name : null;
        Intent intent = launchIntentFor(entry.packageName, activityName);
        boolean started = false;
        if (intent != null) {
            try {
                launchWatchdog.start(entry.packageName);
                startActivity(intent);
                started = true;
            } catch (ActivityNotFoundException | SecurityException error) {
                DiagnosticLog2.logFailure("home.launch.failed", error);
            }
        }
        onEntryLaunchResult(started, false);
    }

    public final void onEntryLaunchResult(boolean started, boolean fromKey) {
        if (!started) {
            launchWatchdog.reset();
            launchStarted = false;
            Toaster.forActivity(this).enqueue(chineseUi ? "应用暂不可用" : "App unavailable", 2);
        }
        recordDispatch(started, fromKey);
    }

    /** Opens an entry by key: "app:&lt;package&gt;", "screensaver", a home button, or an app key. */
    public final void openEntry(String key) {
        if (key == null || key.isEmpty()) return;
        if (key.startsWith("app:")) {
            String packageName = key.substring(4);
            launchEntry(new AppEntry(packageName, packageName, null));
        } else if ("screensaver".equals(key)) {
            if (remoteKeys != null) remoteKeys.startScreensaver();
        } else if (key.startsWith("button:")) {
            openButton(key.substring(7), true);
        } else {
            AppItem app = (AppItem) appIndex.get(key);
            if (app != null) {
                launchEntry(new AppEntry(app.id, app.label, null));
            } else {
                openButton(key, true);
            }
        }
    }

    /**
     * A home button: Wi-Fi, Bluetooth and the system settings open their settings screens
     * (HomeSettingsTask 1), "control" shows the quick controls, "source" the input picker, and the
     * other quick-control keys open their sheet on the tools page (HomeSettingsTask 2).
     */
    public final void openButton(String key, boolean fromKey) {
        if (key == null || key.isEmpty()) return;
        switch (key) {
            case "network":
            case "bluetooth":
            case "settings":
            case "systemSettings":
                new HomeSettingsTask(this, key, 1).run();
                return;
            case "control":
                setQuickControlsVisible(true);
                break;
            case "source":
                openSourcePicker();
                break;
            case "screensaver":
                if (remoteKeys != null) remoteKeys.startScreensaver();
                break;
            default:
                new HomeSettingsTask(this, key, 2).run();
                break;
        }
        recordDispatch(true, fromKey);
    }

    public final Intent intentFor(Class<?> target) {
        return new Intent(this, target).putExtra("chinese", chineseUi);
    }

    public final Intent settingsIntent(Class<?> target) {
        return intentFor(target);
    }

    /** Opens the per-app menu next to the focused tile. */
    public final void openAppActions(AppItem app) {
        if (app == null) return;
        cancelLongPress();
        boolean add = ADD_DOCK_KEY.equals(app.id);
        Intent intent = new Intent(this, HomeAppActionsActivity.class)
                .putExtra("package", add ? "" : app.id)
                .putExtra("dock", homeApps.contains(app))
                .putExtra("add", add);
        View anchor = focusedTile != null ? focusedTile : tileGrid;
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            intent.putExtra("anchor-x", location[0] + anchor.getWidth() / 2)
                    .putExtra("anchor-y", location[1])
                    .putExtra("anchor-bottom", location[1] + anchor.getHeight());
        }
        startActivityForResult(intent, REQUEST_APP_ACTIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_APP_ACTIONS) {
            applyAppActionsResult(data);
        } else if (requestCode == REQUEST_HOME_TOOLS) {
            applyHomeToolsResult(data);
        } else if (requestCode == 7301) {
            // The picker's import from files (WallpaperFilesActivity): the picker reopens on it.
            mainHandler.post(new app.ui.HomeIntentRunnable(this, data, 0));
        }
    }

    /**
     * "changed" reloads the rows and keeps focus on the package; "move" starts moving the package
     * (on the dock when "dock" is set); feedback is shown as a toast.
     */
    public final void applyAppActionsResult(Intent data) {
        if ("move".equals(data.getStringExtra("action"))) {
            startMove(data.getStringExtra("package"), data.getBooleanExtra("dock", false));
        }
        if ("changed".equals(data.getStringExtra("action"))) {
            String packageName = data.getStringExtra("package");
            if (packageName != null) {
                pendingFocusId = packageName;
            }
            loadCatalog("app_actions");
        }
        String feedback = data.getStringExtra("feedback");
        if (feedback != null && !feedback.isEmpty()) {
            Toaster.forActivity(this).enqueue(feedback, data.getBooleanExtra("feedback-success", true) ? 1 : 2);
        }
    }

    /**
     * "home-action" runs that home button; "focus-button" moves header focus to it; "focus-dock"
     * brings focus back to the dock.
     */
    public final void applyHomeToolsResult(Intent data) {
        String action = data.getStringExtra("home-action");
        String focus = data.getStringExtra("focus-button");
        if (focus != null && homeLayout != null) {
            int index = homeLayout.homeButtons.indexOf(focus);
            if (index >= 0) {
                pageOffset = -1;
                setHeaderFocus(index);
            }
        }
        if (data.getBooleanExtra("focus-dock", false)) {
            pageOffset = 0;
            setHeaderFocus(-1);
            updateFocus(false);
        }
        if (action != null && !action.isEmpty() && !"control".equals(action)) {
            // A result arrives before onResume; the button runs once home is resumed (the
            // screensaver, for one, does not start while home is paused).
            boolean quickOrigin = data.getBooleanExtra("quick-origin", false);
            mainHandler.post(() -> openButton(action, quickOrigin));
        }
    }

    // ===== move mode =====

    /** Focuses packageName on the dock (dock) or in the drawer and starts moving it. */
    public final void startMove(String packageName, boolean dock) {
        if (packageName == null) return;
        ArrayList list = dock ? homeApps : drawerApps;
        for (int index = 0; index < list.size(); index++) {
            if (!packageName.equals(((AppItem) list.get(index)).id)) continue;
            pageOffset = 0;
            setHeaderFocus(-1);
            focusRow = dock ? 0 : index / columns + 1;
            focusColumn = dock ? index : index % columns;
            focusId = packageName;
            moveSelection.clear();
            moveItem();
            updateFocus(false);
            return;
        }
    }

    /** Starts moving the focused app, or drops it where it is now. */
    public final void moveItem() {
        AppItem app = focusedApp();
        if (app == null || ADD_DOCK_KEY.equals(app.id)) return;
        String key = app.id;
        if (moveSelection.isEmpty()) {
            savedOrder = new ArrayList(drawerApps);
            savedDock = new ArrayList(homeApps);
            moveSelection.add(key);
            movingKey = key;
            movedItemKey = key;
            movedItem = app;
            refreshTile(key);
        } else {
            commitMoveMode();
        }
    }

    /** While moving, the moved app follows focus to the slot of target. */
    public final void moveSelected(String movedKey, String targetKey) {
        ArrayList list = focusRow == 0 ? homeApps : drawerApps;
        int from = -1;
        for (int index = 0; index < list.size(); index++) if (((AppItem) list.get(index)).id.equals(movedKey)) from = index;
        int to = focusRow == 0 ? focusColumn : (focusRow - 1) * columns + focusColumn;
        if (from < 0 || to < 0 || to >= list.size() || from == to) return;
        ArrayList oldDrawer = new ArrayList(drawerApps);
        Object moved = list.remove(from);
        list.add(to, moved);
        focusId = movedKey;
        refreshRows(oldDrawer);
    }

    /**
     * Ends move mode and saves the new order on the worker (DeferredTask 1): the dock order when
     * a dock tile was moved, else the home order. DeferredUiTask 1 then keeps or restores it.
     */
    public final void commitMoveMode() {
        if (moveSelection.isEmpty()) return;
        boolean dock = movedItem != null && homeApps.contains(movedItem);
        moveSelection.clear();
        movingKey = "";
        ArrayList merged = new ArrayList();
        for (Object item : dock ? homeApps : drawerApps) {
            if (!ADD_DOCK_KEY.equals(((AppItem) item).id)) merged.add(((AppItem) item).id);
        }
        ArrayList previous = new ArrayList();
        ArrayList before = dock ? savedDock : savedOrder;
        for (Object item : before == null ? merged : before) {
            previous.add(item instanceof AppItem ? ((AppItem) item).id : item);
        }
        previous.remove(ADD_DOCK_KEY);
        savingOrder = true;
        expectedState = currentState();
        executor.execute(new DeferredTask(1, this, merged, previous, dock));
    }

    /** Puts back the order from before the move. */
    public final void restoreOrder() {
        ArrayList oldDrawer = new ArrayList(drawerApps);
        if (savedOrder != null) {
            drawerApps.clear();
            drawerApps.addAll(savedOrder);
        }
        if (savedDock != null) {
            homeApps.clear();
            homeApps.addAll(savedDock);
        }
        savedOrder = null;
        savedDock = null;
        movedItemKey = "";
        movedItem = null;
        refreshRows(oldDrawer);
    }

    public final void clearSelection() {
        if (!moveSelection.isEmpty()) {
            moveSelection.clear();
            movingKey = "";
            restoreOrder();
        }
    }

    // ===== dock =====

    /** Dock geometry for the current dock apps; activeIndex -1 means no tile is enlarged. */
    public final LayoutMetrics dockLayout(int activeIndex) {
        return LayoutMetrics.layoutCarousel(homeApps.size(), activeIndex, settings.getIconSize(), settings.getIconShape(),
                dockScale, settings.isDockMagnify(), dockMagnification, settings.getAppTitlePosition());
    }

    public final void updateDockVisibility() {
        if (dockView != null) dockView.setVisibility(dockEnabled && !homeApps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void updateDockLabel() {
        if (titleLabel == null) return;
        AppItem app = focusRow == 0 && pageOffset >= 0 && "top-left".equals(settings.getAppTitlePosition()) ? focusedApp() : null;
        titleLabel.setText(app == null ? "" : app.label);
        titleLabel.setVisibility(app == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The dock tile that magnify enlarges: the focused one when magnify is on, else -1. The empty
     * dock's placeholder is not enlarged, as in the page-7 preview.
     */
    public final int magnifiedDockIndex() {
        AppItem app = settings.isDockMagnify() && focusRow == 0 && pageOffset >= 0 ? focusedApp() : null;
        return app == null || ADD_DOCK_KEY.equals(app.id) ? -1 : focusColumn;
    }

    /**
     * Lays the dock out for magnifiedDockIndex: the tiles move to their places at once, and the
     * background's bounds and radius ease there (or are set at once when animate is false).
     */
    public final void animateDock(boolean animate) {
        if (dockView == null) return;
        if (focusAnimator != null) focusAnimator.cancel();
        dockFocusIndex = magnifiedDockIndex();
        LayoutMetrics metrics = dockLayout(dockFocusIndex);
        focusedRow = metrics;
        // The dock sits 48 in from the hero row, as HomeRowAdapter places it and its tiles.
        for (int index = 0; index < Math.min(dockTiles.size(), metrics.xs.length); index++) {
            View tile = (View) dockTiles.get(index);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tile.getLayoutParams();
            params.width = toPx(metrics.widths[index]);
            params.height = toPx(metrics.heights[index] + metrics.spacing + metrics.textSize * 1.4f);
            params.leftMargin = toPx(metrics.xs[index] - 48.0f);
            params.topMargin = toPx(metrics.ys[index]);
            tile.setLayoutParams(params);
        }
        RectF end = new RectF((metrics.left - 48.0f) * density, metrics.top * density,
                (metrics.left - 48.0f + metrics.width) * density, (metrics.top + metrics.height) * density);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new BoundsAnimationListener(dockView, new RectF(dockView.bounds), end,
                dockView.offset, metrics.cornerRadius * density));
        animator.setInterpolator(new EaseOutInterpolator());
        animator.setDuration(animate ? 180L : 0L);
        focusAnimator = dockView.animator = animator;
        animator.start();
    }

    // ===== pages, menus, overlays =====

    public final int countForPage(int page) {
        return Math.max(0, drawerApps.size() - page * maxVisible);
    }

    public final void rebuildPage(boolean keepFocus) {
        keepFocusPosition = keepFocus;
        refreshRows(new ArrayList(drawerApps));
        updateFocus(false);
    }

    public final void closeMenus(boolean animate) {
        menu.reset();
        if (popup != null && popup.isShowing()) popup.dismissSilently();
        popup = null;
    }

    public final void resetTransient(boolean refresh) {
        closeMenus(false);
        cancelLongPress();
        clearPendingKeys();
        if (refresh) refreshChrome();
    }

    public final void showAppDrawer() {
        if (drawerApps.isEmpty()) return;
        focusRow = 1;
        focusColumn = 0;
        updateFocus(true);
    }

    /** Opens the quick-controls page; its result comes back under REQUEST_HOME_TOOLS. */
    public final void showQuickMenu() {
        launchingQuickControls = true;
        try {
            startActivityForResult(intentFor(HomeToolsActivity.class).putExtra("mode", "control"), REQUEST_HOME_TOOLS);
        } catch (RuntimeException error) {
            launchingQuickControls = false;
            throw error;
        }
    }

    /**
     * Shows or hides the quick-controls panel over the home screen (QuickControlsPresenter). While
     * it is shown the header buttons take focus; hiding hands focus back.
     */
    public final void setQuickControlsVisible(boolean visible) {
        if (!visible) {
            closeQuickControls(false);
            return;
        }
        if (inlineControls != null || isFinishing() || isDestroyed()) return;
        inlineControls = new QuickControlsPresenter(this, contentRoot, tileGrid, homeLayout, density, chineseUi,
                new WallpaperCommand(launcherView, 0), null);
        inlineControls.restoreFocus();
    }

    public final void closeQuickControls(boolean animate) {
        QuickControlsPresenter presenter = inlineControls;
        inlineControls = null;
        if (presenter != null) presenter.hide();
        runPendingAfterClosing();
    }

    /** Runs task once quick controls are closed (at once when none are open). */
    public final void runAfterClosing(Runnable task) {
        if (inlineControls == null) {
            mainHandler.post(task);
            return;
        }
        pendingAfterClosing.add(task);
        closeQuickControls(true);
    }

    public final void runPendingAfterClosing() {
        ArrayList tasks = new ArrayList(pendingAfterClosing);
        pendingAfterClosing.clear();
        for (Object task : tasks) mainHandler.post((Runnable) task);
    }

    public final void runAction(String reason, Runnable action) {
        DiagnosticLog2.logInfo("home.action", "reason=" + reason);
        mainHandler.post(action);
    }

    public final void requestNavigation(String reason, Runnable action) {
        runAfterClosing(action);
    }

    public final void showErrorDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(chineseUi ? "知道了" : "OK", null).create();
        openDialogs.add(dialog);
        dialog.setOnDismissListener(d -> openDialogs.remove(d));
        dialog.show();
    }

    // ===== input switching =====

    /**
     * The input popup under the "source" button: SettingsTask2 6 reads the inputs on the worker
     * queue and CallbackAdapter lists them (InputSwitchController rows), or opens a lone panel.
     */
    public final void openSourcePicker() {
        int index = homeLayout == null ? -1 : homeLayout.homeButtons.indexOf("source");
        anchorView = index >= 0 && index < homeLayout.buttonViews.size() ? homeLayout.buttonViews.get(index) : null;
        workerQueue.schedule(new app.ui.SettingsTask2(getApplicationContext(), 6), new app.action.CallbackAdapter(++inputRequest, 6, inputSwitcher));
    }

    /** The channel permission asked for by InputSwitchController (102): the switch goes on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) mainHandler.post(new app.ui.HomeStartupTask(inputSwitcher, 0));
    }

    public final boolean isCurrentInputRequest(int request) {
        return request == inputRequest;
    }

    public final boolean isCurrentRequest(int request) {
        return request == inputRequest;
    }

    /** Runs action after the pending input switch settles (at once when none is pending). */
    public final void runAfterInput(String reason, Runnable action) {
        if (!awaitingInput) {
            runAction(reason, action);
            return;
        }
        afterInput.add(action);
    }

    /**
     * Takes the source the computer asked for (maintenance input_open); otherwise, once per boot
     * and once per unhandled wake (ChildModeStore.recordWake), starts the boot target: the tested
     * input (TaskRunnable 3, HdmiBootCallback) or the boot app (DispatchTask 9).
     */
    public final void startPendingInput() {
        app.ui.StringPair source = app.ui.DeviceInputProfile.takePendingResult();
        if (!source.first.isEmpty()) {
            inputSwitcher.startSwitch(source.first, source.second, false);
            return;
        }
        ChildModeStore boot = new ChildModeStore(this, 0);
        String bootId = ChildModeStore.bootId(this);
        if (bootId.isEmpty()) return;
        String reason = "boot";
        if (bootId.equals(boot.prefs.getString("handled-boot", ""))) {
            // setBootHdmi drops a wake by clearing wake-at alone.
            if (boot.prefs.getLong("wake-at", -1L) < 0L
                    || boot.prefs.getLong("handled-wake", 0L) >= boot.prefs.getLong("wake-generation", 0L)) return;
            reason = "wake";
            boot.cancelWake(reason);
        } else {
            boot.prefs.edit().putString("handled-boot", bootId).commit();
        }
        if (boot.isHdmiBoot()) {
            awaitingInput = true;
            mainHandler.post(new app.ui.TaskRunnable(++bootSequence, this, boot.getWatchHdmi(), true));
        } else if (!boot.getBootPackage().isEmpty()) {
            mainHandler.post(new app.dialog.DispatchTask(this, boot, boot.getBootPackage(), reason, 9));
        }
    }

    public final void onInputPrepared(DeviceProfile previous, Exception error, boolean bootMode) {
        if (error == null && previous != null) {
            // The prepared input is launched on the worker queue; HomeCheckCallback ends the switch.
            workerQueue.schedule(new app.ui.ContextTask(previous, getApplicationContext(), 0),
                    new app.ui.HomeCheckCallback(this, previous, bootMode));
            return;
        }
        if (error == null) {
            // The saved input is gone.
            finishInputSwitch(false, null, bootMode);
            return;
        }
        awaitingInput = false;
        inputSwitchPending = false;
        if (error != null) {
            showInputProblem(chineseUi ? "信号源切换未完成" : "Input switch incomplete", String.valueOf(error.getMessage()));
            afterInput.clear();
            return;
        }
        ArrayList tasks = new ArrayList(afterInput);
        afterInput.clear();
        for (Object task : tasks) mainHandler.post((Runnable) task);
    }

    /**
     * Result of an input launch checked on the worker queue (HomeCheckCallback): ends the wait,
     * records the dispatch and, when nothing was started, shows the input problem.
     */
    public final void finishInputSwitch(boolean dispatched, DeviceProfile provider, boolean bootMode) {
        awaitingInput = false;
        inputSwitchPending = false;
        recordDispatch(dispatched, bootMode);
        ArrayList tasks = new ArrayList(afterInput);
        afterInput.clear();
        for (Object task : tasks) mainHandler.post((Runnable) task);
        if (!dispatched) {
            HomeGuardService.clearInputTransition();
            launcherView.resume();
            showInputProblem(chineseUi ? "信号源切换未完成" : "Input switch incomplete",
                    chineseUi ? "信号源暂不可用，请重新检测或使用电视遥控器信号源键。" : "Input unavailable; detect again or use the TV remote input key.");
        }
    }

    /** The input-problem dialog: input settings (page 9), quick controls, or close. */
    public final void showInputProblem(String title, String message) {
        inputRequest++;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(chineseUi ? "信号源设置" : "Input settings", new app.ui.DialogClickHandler(1, this))
                .setNeutralButton(chineseUi ? "快捷控制" : "Quick controls", new app.ui.DialogClickHandler(0, this))
                .setNegativeButton(chineseUi ? "知道了" : "OK", new app.ui.HomeDialogClickListener()).create();
        openDialogs.add(dialog);
        dialog.setOnDismissListener(d -> openDialogs.remove(d));
        dialog.show();
    }

    // ===== default home and unlock =====

    /**
     * Offers to make this the default home when another app holds HOME. A resumed home screen
     * also starts the pending wake target here (SCREEN_ON posts HomeActivityTask 9).
     */
    public final void checkDefaultHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo current = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isDefault = current != null && current.activityInfo != null && getPackageName().equals(current.activityInfo.packageName);
        DiagnosticLog2.logInfo("home.default.check", "default=" + isDefault);
        if (resumed) startPendingInput();
    }

    /** Rebuilds the screen once the user is unlocked (stores are then readable). */
    public final void recreateIfUnlocked() {
        UserManager users = (UserManager) getSystemService(Context.USER_SERVICE);
        if (users == null || users.isUserUnlocked()) {
            SoundEffects.init(this);
            recreate();
        }
    }

    /** Deferred start-up work posted from onCreate. */
    public final void runStartupWork() {
        if (isDestroyed()) return;
        mainHandler.post(new HomeActivityTask(this, 3));
        refreshNetworkStatus();
        updateFocus(false);
    }
}
