/*
 * Renders a live, scaled-down copy of the launcher home screen for a settings page. All children
 * are laid out on a fixed 960×540 canvas (scaledRoot), which onSizeChanged scales to the view's
 * real width. refreshPreview turns the current settings into a HomeStateKey and gets a matching
 * app model from the shared cache, from the running launcher, or from a load queued on the single
 * worker thread. bindModel installs that model, and updateViews rebuilds the wallpaper state,
 * dock, app grid and clock page from stored preferences plus the in-memory overrides map. The
 * generation counter is bumped whenever a model is installed, a load is queued or the preview
 * stops; pendingSpec and lastSpec stop the same key from being queued twice.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import compat.ViewFields;
import app.core.ScreenOffReceiver;

import home.quiet.tv.HomeActivity;

import java.util.Objects;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as a SharedPreferences listener; a preference change only schedules
 * prefsRefresh on the main handler and does no work in the callback.
 */
public final class HomePreview extends FrameLayout implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Preference files this view listens to; stopPreview unregisters from each of them by name.
     */
    public static final String[] PREF_NAMES = {"desktop-settings", "dock", "home-order", "child-mode", "boot-app"};
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued preview loads run one at a time in the order they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the 960×540 design canvas. Its pivot is set to the top-left corner so that scaling
     * keeps it anchored to this view's origin.
     */
    public final FrameLayout scaledRoot;
    /**
     * Covers the whole view at its real, unscaled size; stopPreview hides it.
     */
    public final View overlay;
    public final HomeClockView homeView;
    public final FrameLayout gridLayout;
    public final TextView titleView;
    public final FrameLayout dockLayout;
    public final String ownerId;
    public final boolean chineseUi;
    public final boolean clockVisible;
    public final ThumbnailCache settingsStore;
    public final WallpaperScreen previewController;
    public DockDrawable dockDrawable;
    public final RefreshTask2 prefsRefresh = new RefreshTask2(this, 0);
    public final PreDrawListener preDrawListener = new PreDrawListener(0, this);
    public String profileName;
    /**
     * Model last installed by bindModel. Its source key is compared with currentSpec to decide
     * whether a reload is needed.
     */
    public DiagnosticSnapshot currentModel;
    /**
     * Run after every dock and grid rebuild in updateViews, if set.
     */
    public HomeTask onDrawn;
    /**
     * pendingSpec is the key of a load already handed to the worker. When lastSpec equals the
     * current key, updateViews reports a load failure and refreshPreview will not queue that key
     * again.
     */
    public HomeStateKey pendingSpec, lastSpec;
    /**
     * The concatenated layout inputs from the last dock and grid rebuild. An empty value forces
     * the next updateViews to rebuild.
     */
    public String lastSignature = "";
    /**
     * Volatile so increments made on the main thread are visible to other threads. Each queued
     * load receives the value produced by its own increment.
     */
    public volatile int generation;
    public final DeviceSnapshot stateCache = new DeviceSnapshot();
    /**
     * These wallpaper choices replace the catalog's values only while profileName is non-null.
     */
    public boolean defaultVisible = true, overrideWeather, overrideDayNight = true;
    /**
     * When compactMode is true, the app grid replaces the clock page and dock, and the
     * second-screen wallpaper values are read instead of the home ones.
     */
    public boolean compactMode, magnify;
    /**
     * Unsaved setting values keyed by preference name. The typed getters use an entry only if it
     * is a String or an Integer respectively; otherwise they fall back to stored preferences.
     */
    public final HashMap overrides = new HashMap();
    public boolean attached, wallpaperReady, layoutReady;
    /** Set by the settings page when it tears the preview down on pause. */
    public boolean destroyed;
    /**
     * cachedKey, cachedCompact and cachedValue form one slot: getCachedInt returns cachedValue
     * only for this key and compact state.
     */
    public String cachedKey;
    public boolean cachedCompact;
    public int cachedValue;
    public final PollingTask refreshTask = new PollingTask(16, this);
    public final ScreenOffReceiver receiver = new ScreenOffReceiver(15, this);
    public HomeTask pendingCallback;

    /**
     * Builds the canvas children in a fixed order. Later additions draw above earlier ones, so the
     * grid sits over the dock, title and clock page. It then reuses the running launcher's
     * wallpaper when possible, requests a model and installs the pre-draw listener.
     */
    public HomePreview(HostActivity act, boolean chineseUi, boolean clockVisible) {
        super(act);
        this.ownerId = "";
        this.settingsStore = ThumbnailCache.getInstance(act);
        this.chineseUi = chineseUi;
        this.clockVisible = clockVisible;
        setTag("home-preview");
        setFocusable(false);
        setDescendantFocusability(393216);
        Field reflectedField = ViewFields.cachedField;
        setImportantForAccessibility(4);
        setClipChildren(true);
        scaledRoot = new FrameLayout(act);
        scaledRoot.setPivotX(0.0f);
        scaledRoot.setPivotY(0.0f);
        scaledRoot.setBackgroundColor(-16777216);
        // The canvas is always 960×540 design pixels; every margin below is in that space, and
        // only the scale applied in onSizeChanged adapts it to the screen.
        addView(scaledRoot, new LayoutParams(960, 540));
        overlay = new View(act);
        overlay.setBackgroundColor(-16777216);
        addView(overlay, new LayoutParams(-1, -1));
        previewController = new WallpaperScreen(act, scaledRoot, 1.0f, chineseUi, true);
        previewController.pendingCallback = new RefreshTask2(this, 1);
        FrameLayout previewHost = scaledRoot;
        float textScale = 1.0f;
        // The bundled font is used only for a non-Chinese UI on API 26 or later; otherwise the
        // system sans-serif is used.
        Typeface typeface = (!chineseUi && Build.VERSION.SDK_INT >= 26) ? Typeface.createFromAsset(act.getAssets(), "fonts/outfit.ttf") : Typeface.create("sans-serif", 0);
        homeView = new HomeClockView(act, textScale, chineseUi, typeface);
        FrameLayout.LayoutParams homeParams = new FrameLayout.LayoutParams(-1, -1);
        previewHost.addView(homeView, homeParams);
        homeView.bindFocusBackgrounds(new RedrawHost(this), previewHost);
        previewController.redrawCallback = new RefreshTask2(this, 2);
        titleView = new TextView(act);
        titleView.setTextColor(-1);
        titleView.setTextSize(0, 40.0f);
        titleView.setIncludeFontPadding(false);
        titleView.setGravity(16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Title slot at (50, 314), 56 high. updateViews moves it vertically when the title sits
        // top-left.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(820, 56);
        titleParams.leftMargin = 50;
        titleParams.topMargin = 314;
        previewHost.addView(titleView, titleParams);
        dockLayout = new FrameLayout(act);
        // Starting dock frame at (48, 386). updateViews replaces these margins and sizes on every
        // rebuild.
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(864, 114);
        dockParams.leftMargin = 48;
        dockParams.topMargin = 386;
        previewHost.addView(dockLayout, dockParams);
        gridLayout = new FrameLayout(act);
        // 864 wide leaves 48 on each side of the 960 canvas; the grid spans the full canvas
        // height.
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(864, 540);
        gridParams.leftMargin = 48;
        gridParams.topMargin = 0;
        previewHost.addView(gridLayout, gridParams);
        // Runs before any model exists, so only the wallpaper, visibility and clock parts apply;
        // the dock and grid wait for bindModel.
        updateViews();
        // Reuse the wallpaper the running launcher already shows instead of loading it again.
        HomeActivity home = (HomeActivity) HomeActivity.activeInstance.get();
        if (home != null && !home.closing) {
            if (!home.isDestroyed()) {
                WallpaperScreen source = home.launcherView;
                // Copying is attempted only in screensaver mode and only while the launcher's
                // screen is live and has neither a preview nor a picker open.
                if (previewController.screensaverMode
                        && source != null && !source.released && source.preview == null
                        && source.picker == null) {
                    String wallpaperId = previewController.settings.getCurrentWallpaper();
                    String cacheKey = previewController.settings.getCacheKey(wallpaperId);
                    if (previewController.isWeatherActive() && source.backdrop != null) {
                        // Takes the weather backdrop only if it was made for the launcher's
                        // current wallpaper key.
                        if (source.backdropWallpaper.equals(source.currentWallpaperKey())) {
                            Bitmap cover = source.backdrop;
                            previewController.backdrop = cover;
                            previewController.backdropWallpaper = source.backdropWallpaper;
                            previewController.backdropCached = source.backdropCached;
                            previewController.backdropView.setImageBitmap(cover);
                            previewController.showWeatherBackdrop();
                        }
                    }
                    // Reuses the launcher's cover only when the wallpaper id and its cache key
                    // both match, and the cover is a plain bitmap.
                    if (wallpaperId.equals(source.currentKey) && cacheKey.equals(source.currentRevision)
                            && (source.coverView.getDrawable() instanceof BitmapDrawable)) {
                        boolean isVideo = false;
                        ThemeInfo wallpaper = previewController.settings.getWallpaper(wallpaperId);
                        if (wallpaper != null && wallpaper.isVideo()) {
                            isVideo = true;
                        }
                        // Copied for video wallpapers, when a frame snapshot exists, or when glass
                        // is off; otherwise the controller loads the wallpaper itself.
                        if (isVideo || source.frameSnapshot != null || !previewController.appState.isGlassEnabled()) {
                            previewController.generation = previewController.generation + 1;
                            previewController.coverView.setImageBitmap(
                                    ((BitmapDrawable) source.coverView.getDrawable())
                                            .getBitmap());
                            // The frame snapshot is carried over only while glass is enabled, and
                            // is cleared otherwise.
                            previewController.frameSnapshot =
                                    previewController.appState.isGlassEnabled() ? source.frameSnapshot : null;
                            previewController.currentKey = wallpaperId;
                            previewController.currentRevision = cacheKey;
                            // Hides the ambient glow (INVISIBLE) and shows the shade, as needed
                            // for the copied cover.
                            previewController.ambientView.setVisibility(4);
                            previewController.shadeView.setVisibility(0);
                        }
                    }
                }
                // Both paths end with the same two calls; this one just returns early after them.
                refreshPreview();
                getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
                return;
            }
        }
        refreshPreview();
        getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
    }

    @Override
    public final void onSizeChanged(int width, int height, int i2, int i3) {
        // Uniform scale from the design width. For example, a 480-pixel-wide view gives 0.5, so
        // the 960×540 canvas draws as 480×270.
        float scale = ((float) width) / 960.0f;
        scaledRoot.setScaleX(scale);
        scaledRoot.setScaleY(scale);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        // Height always keeps the 16:9 canvas ratio. For example, width 1280 gives
        // round(1280·540/960) = 720, whatever height the parent offered.
        setMeasuredDimension(widthSize, Math.round(widthSize * 540.0f / 960.0f));
        // The canvas is always measured exactly at design size; only the overlay gets the real
        // measured size.
        int previewWidth = android.view.View.MeasureSpec.makeMeasureSpec(960, 1073741824);
        int previewHeight = android.view.View.MeasureSpec.makeMeasureSpec(540, 1073741824);
        scaledRoot.measure(previewWidth, previewHeight);
        int overlayWidth = android.view.View.MeasureSpec.makeMeasureSpec(widthSize, 1073741824);
        int overlayHeight = android.view.View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824);
        overlay.measure(overlayWidth, overlayHeight);
    }

    /**
     * Installs a loaded model. beta holds the dock labels and alpha the dock icons. It resets the
     * title and accent color, then forces a full dock and grid rebuild.
     */
    public final void bindModel(DiagnosticSnapshot model) {
        currentModel = model;
        dockLayout.removeAllViews();
        List labels = model.beta;
        List icons = model.alpha;
        // Shows the first dock label, or a localized prompt to add favorites when the dock is
        // empty.
        titleView.setText(labels.isEmpty() ? chineseUi ? "\u6dfb\u52a0\u5e38\u7528\u5e94\u7528" : "Add favorite apps"
                : (CharSequence) labels.get(0));
        // Accent is the dominant color of the first dock icon, or a fixed fallback when there are
        // none. The glow animates to it only while visible.
        int accent = icons.isEmpty() ? 1946157055 : HomeActivity.dominantColor((Bitmap) icons.get(0));
        WallpaperScreen wallpaper = previewController;
        wallpaper.backgroundColor = accent;
        GlowView ambient = wallpaper.ambientView;
        if (ambient.getVisibility() == 0) {
            ambient.animateTo(accent);
        }
        // Clearing the signature makes the following updateViews rebuild the dock and grid even if
        // no setting changed.
        lastSignature = "";
        updateViews();
        previewController.postDelayedUpdate(200);
    }

    /**
     * Picks a model for currentSpec in this order: keep the installed model if its key matches;
     * re-key a cached model with the same snapshot; build one from the running launcher; otherwise
     * queue a background load. A model installed here has source equal to spec, so the updateViews
     * it triggers ends its nested refreshPreview at the first check.
     */
    public final void refreshPreview() {
        HomeStateKey spec = currentSpec();
        Context appContext = getContext().getApplicationContext();
        QuizSettingsStore prefs = new QuizSettingsStore(appContext, 0);
        String target = ownerId;
        String iconSize = getStringSetting(prefs, "icon-size");
        String iconShape = getStringSetting(prefs, "icon-shape");
        int dockLimit = getIntSetting(prefs, "dock-limit");
        // True when home apps are hidden on the second screen and the effective dock limit differs
        // from the stored one. Cached or launcher data reflects the stored limit, so it is then
        // skipped.
        boolean dockLimitChanged = prefs.isHideHomeAppsOnSecondScreen() && dockLimit != prefs.getDockInt("dock-limit");
        DiagnosticSnapshot current = currentModel;
        // Nothing to do when the installed model already matches. Any pending load is made stale
        // by bumping generation and forgetting pendingSpec.
        if (current != null && current.source.equals(spec)) {
            if (pendingSpec == null) {
                return;
            }
            generation++;
            pendingSpec = null;
            return;
        }
        ThumbnailCache store = settingsStore;
        DiagnosticSnapshot entry;
        // The shared cache is read under its own lock.
        synchronized (store) {
            entry = store.cachedEntry;
        }
        // Prefers the installed model over the shared entry. When the snapshot matches, the data
        // is kept and only the key is replaced by spec.
        DiagnosticSnapshot cached = currentModel != null ? currentModel : entry;
        if (cached != null && cached.source.isSameSnapshot(spec)) {
            cached = new DiagnosticSnapshot(spec, cached.alpha, cached.beta, cached.gamma, cached.delta, cached.epsilon,
                    cached.zeta);
        } else if (dockLimitChanged) {
            cached = null;
        } else {
            HomeActivity home = (HomeActivity) HomeActivity.activeInstance.get();
            // The launcher's data is used only while it is alive, has loaded its catalog, and
            // reads from the primary settings provider.
            if (home != null && !home.closing && home.catalogLoaded && !home.isDestroyed()
                    && home.getSettingsProvider().equals(home.settings.primary)) {
                HomeStateKey runtime = HomeStateKey.create(home, home.chineseUi,
                        ThumbnailCache.getInstance(home).getOrderStamp());
                // Launcher data is used only if its app snapshot and display key match the
                // preview's; otherwise this falls through to a background load.
                if (spec.snapshot.equals(runtime.snapshot) && spec.displayKey.equals(runtime.displayKey)) {
                    java.util.Map orderedApps = home.appIndex;
                    java.util.ArrayList allIcons = new java.util.ArrayList();
                    java.util.ArrayList pageIcons = new java.util.ArrayList();
                    java.util.ArrayList allNames = new java.util.ArrayList();
                    java.util.ArrayList pageNames = new java.util.ArrayList();
                    java.util.ArrayList allIds = new java.util.ArrayList();
                    java.util.ArrayList pageIds = new java.util.ArrayList();
                    // Dock lists follow the snapshot's id order. Ids missing from the launcher's
                    // index are skipped, keeping icons, names and ids aligned.
                    for (String id : (List<String>) spec.snapshot.items) {
                        AppItem item = (AppItem) orderedApps.get(id);
                        if (item != null) {
                            allIcons.add(item.icon);
                            allNames.add(item.label);
                            allIds.add(id);
                        }
                    }
                    // The grid lists only the slice of drawer apps that pageSlice returns.
                    for (String id : (List<String>) pageSlice(HomeActivity.idsOf(home.drawerApps), target, iconSize,
                            iconShape)) {
                        AppItem item = (AppItem) orderedApps.get(id);
                        pageIcons.add(item.icon);
                        pageNames.add(item.label);
                        pageIds.add(id);
                    }
                    cached = new DiagnosticSnapshot(spec, allIcons, allNames, pageIcons, pageNames, allIds, pageIds);
                } else {
                    cached = null;
                }
            } else {
                cached = null;
            }
        }
        if (cached != null) {
            // Logs the cache hit only when the probe gate for this tag allows it.
            if (ProbeDiagnostics.tryAcquireProbe("preview.cache", 2000L)) {
                DiagnosticLog2.logInfo("preview.cache", "hit=true");
            }
            // Stales any queued load, clears the failure marker, stores the model in the shared
            // cache with its current generation, and installs it.
            generation++;
            pendingSpec = null;
            lastSpec = null;
            settingsStore.storeEntry(cached, settingsStore.getGeneration());
            bindModel(cached);
        } else if (!spec.equals(lastSpec) && !spec.equals(pendingSpec)) {
            // The task gets the freshly incremented generation plus the store generation read now,
            // along with every setting it needs.
            int taskId = ++generation;
            long storeGeneration = settingsStore.getGeneration();
            pendingSpec = spec;
            lastSpec = null;
            worker.execute(new PreviewLoadTask(this, taskId, appContext, dockLimit, prefs, target, iconSize, iconShape,
                    spec, storeGeneration));
        }
    }

    /**
     * The override wins when it is a String. Otherwise the three known keys map to their stored
     * getters, and any other key falls through to the icon-shape getter.
     */
    public final String getStringSetting(QuizSettingsStore prefs, String key) {
        Object override = overrides.get(key);
        if (override instanceof String) {
            return (String) override;
        }
        return "app-title-position".equals(key) ? prefs.getAppTitlePosition()
                : ("icon-size".equals(key) ? prefs.getIconSize() : prefs.getIconShape());
    }

    /**
     * The override wins only when it is an Integer; otherwise the stored dock value for the same
     * key is used.
     */
    public final int getIntSetting(QuizSettingsStore prefs, String key) {
        Object override = overrides.get(key);
        if (override instanceof Integer) {
            return ((Integer) override).intValue();
        }
        return prefs.getDockInt(key);
    }

    /**
     * Returns the single cached slot only when both the key and the compact state match. For
     * example, a value cached for "blur" in compact mode is ignored once compactMode becomes
     * false.
     */
    public final int getCachedInt(String key, int defaultValue) {
        return compactMode == cachedCompact && key.equals(cachedKey) ? cachedValue : defaultValue;
    }

    /**
     * Redraws only if something was actually removed, so removing an absent key costs nothing.
     */
    public final void removeOverride(String key) {
        if (overrides.remove(key) != null) {
            updateViews();
        }
    }

    /**
     * Pushes all current settings into the views. It covers wallpaper and blur, clock page versus
     * grid, the dock and grid (rebuilt only when their inputs change), clock widgets and the
     * network button. While attached and laid out, it also refreshes the model and reports load
     * and capture state to stateCache.
     */
    public final void updateViews() {
        QuizSettingsStore prefs = new QuizSettingsStore(getContext(), 0);
        String target = ownerId;
        // With a target, compact mode is used when home apps are hidden, the target is not in the
        // dock ids, or its index is at or past the dock limit.
        if (!target.isEmpty() && currentModel != null) {
            QuizSettingsStore uiPrefs = new QuizSettingsStore(getContext(), 0);
            int targetIndex = currentModel == null ? -1 : currentModel.epsilon.indexOf(target);
            boolean show = !uiPrefs.isShowHomeApps()
                    || targetIndex < 0
                    || targetIndex >= getIntSetting(uiPrefs, "dock-limit");
            if (compactMode != show) {
                compactMode = show;
                previewController.dimLayer.cancelAnimation();
            }
        }
        WallpaperStore library = WallpaperStore.getInstance(getContext());
        WallpaperCatalog catalog = library.copyCatalog();
        // A non-null profileName switches all three wallpaper choices from the catalog to the
        // override fields.
        String bg = profileName;
        String key = bg == null ? catalog.current : bg;
        boolean autoDim = bg == null ? catalog.weather : overrideWeather;
        boolean autoFrame = bg == null ? catalog.weatherDayNight : overrideDayNight;
        // From the catalog, this flag is true when sound is off or the wallpaper rotates or uses
        // weather.
        boolean autoTint = bg == null ? !catalog.sound || catalog.rotating || catalog.weather : defaultVisible;
        WallpaperStore store = previewController.settings;
        // This view only works with a controller in screensaver mode.
        if (!previewController.screensaverMode) {
            throw new IllegalStateException("Not a settings preview");
        } else {
            String fileKey = store.getCacheKey(key);
            // Compared before the fields below are overwritten, so it tells whether anything
            // differs from the last applied state.
            boolean unchanged = store.getRevision() == previewController.dayStamp && Objects.equals(previewController.screensaverWallpaper, key)
                    && Objects.equals(previewController.screensaverSource, fileKey) && previewController.screensaverWeather == autoDim
                    && previewController.screensaverCelsius == autoFrame;
            previewController.checkDayChange();
            previewController.screensaverWallpaper = key;
            previewController.screensaverSource = fileKey;
            previewController.screensaverWeather = autoDim;
            previewController.screensaverCelsius = autoFrame;
            previewController.screensaverMuted = autoTint;
            previewController.blurLayer.setSoundEnabled(previewController.shouldShowLiveCover());
            // On a change, any pending status is cleared, and the header's status only if it is
            // not focused. A reload happens only while the controller is active.
            if (!unchanged) {
                previewController.pendingStatus = "";
                DesktopSettings adapter = previewController.controls;
                if (adapter != null) {
                    DesktopSettings header = adapter;
                    if (!header.screensaverFocused) {
                        header.setStatusText("");
                    }
                }

                if (previewController.active) {
                    previewController.reloadWallpaper();
                    previewController.applyBlurConfig();
                    previewController.playbackController.refresh();
                }
            }

            Object blurMode = overrides.get("home-blur-mode");
            // Progressive blur applies only outside compact mode. An override for the mode wins
            // over the stored value.
            previewController.progressiveOverride = !compactMode
                    && "progressive".equals(blurMode == null ? prefs.getHomeBlurMode() : blurMode);
            previewController.applyBlurConfig();
            // Each of blur, brightness and fade prefers the single cached slot, then the
            // second-screen or home preference depending on compactMode.
            int blur = getCachedInt("blur", compactMode ? prefs.getSecondWallpaperBlur() : prefs.getHomeWallpaperBlur());
            int brightness = getCachedInt("brightness",
                    compactMode ? prefs.getSecondWallpaperBrightness() : prefs.getHomeWallpaperBrightness());
            int fade = getCachedInt("fade",
                    compactMode ? prefs.getSecondWallpaperFade() : prefs.getHomeWallpaperFade());
            previewController.wallpaperBlur = blur;
            previewController.secondBlur = blur;
            previewController.progress = 0.0f;
            previewController.renderBlur = Math.round(0 * 0.0F + blur);
            previewController.brightness = brightness;
            previewController.revealDelay = fade;
            previewController.applyBlurConfig();
            // Compact mode shows the grid and hides the clock page; the two visibilities are
            // always opposite.
            int homeVis = compactMode ? 8 : 0;
            HomeClockView homePage = homeView;
            homePage.setVisibility(homeVis);
            ArrayList tiles = homePage.homeButtons;
            int gridVis = compactMode ? 0 : 8;
            FrameLayout iconGrid = gridLayout;
            iconGrid.setVisibility(gridVis);

            // Index 1 of each grid cell is its name label, because the grid build below adds the
            // icon first and the label second.
            for (int index = 0; index < iconGrid.getChildCount(); index++) {
                ViewGroup cell = (ViewGroup) iconGrid.getChildAt(index);
                cell.getChildAt(1).setVisibility(prefs.isShowAllAppsNames() ? 0 : 8);
            }

            // The dock shows only outside compact mode and only when home apps are enabled.
            int dockVis = !compactMode && prefs.isShowHomeApps() ? 0 : 8;
            FrameLayout dockStrip = dockLayout;
            dockStrip.setVisibility(dockVis);
            DiagnosticSnapshot info = currentModel;
            if (info != null) {
                java.util.List labels = info.beta;
                QuizSettingsStore itemKeys = new QuizSettingsStore(getContext(), 0);
                SharedPreferences dockConfig = (SharedPreferences) itemKeys.primary;
                String iconSize = getStringSetting(itemKeys, "icon-size");
                String iconShape = getStringSetting(itemKeys, "icon-shape");
                int dockLimit = getIntSetting(itemKeys, "dock-limit");
                String titlePosition = getStringSetting(itemKeys, "app-title-position");
                boolean titleTopLeft;
                // A top-left title is only possible when there is at least one label to show.
                if ("top-left".equals(titlePosition) && !labels.isEmpty()) {
                    titleTopLeft = true;
                } else {
                    titleTopLeft = false;
                }

                boolean titleBelow = "below".equals(titlePosition);
                int labelsVis = !compactMode && itemKeys.isShowHomeApps() && titleTopLeft ? 0 : 8;
                TextView labelView = titleView;
                labelView.setVisibility(labelsVis);
                int dockScale = getIntSetting(itemKeys, "dock-scale");
                int dockMagnification = getIntSetting(itemKeys, "dock-magnification");
                boolean dockMagnify = itemKeys.isDockMagnify();
                boolean glass = GlassSettings.readGlassSetting(dockConfig);
                // Every input that shapes the dock or grid goes into one string. If it equals the
                // last one, the costly rebuild below is skipped.
                String viewSlot = iconSize + iconShape + dockLimit + titlePosition + dockScale + ":" + dockMagnification + ":" + dockMagnify + glass
                        + dockConfig.getBoolean("show-dock-background", true) + magnify + itemKeys.isShowAllAppsNames()
                        + itemKeys.isShowHomeApps();
                if (!viewSlot.equals(lastSignature)) {
                    lastSignature = viewSlot;
                    dockStrip.removeAllViews();
                    List images = info.alpha;
                    List all = info.gamma;
                    boolean empty = images.isEmpty();
                    // An empty dock still lays out one add tile. The magnified anchor is the
                    // middle item: for example 5 shown icons give anchor 2, and 4 give 1.
                    int shown = empty ? 1 : Math.min(images.size(), dockLimit);
                    int anchor = magnify && !empty ? (shown - 1) / 2 : -1;
                    LayoutMetrics dockLayout;
                    if (empty) {
                        dockLayout = LayoutMetrics.layoutSingle(-1, iconSize,
                                getIntSetting(itemKeys, "dock-scale"), itemKeys.isDockMagnify(),
                                getIntSetting(itemKeys, "dock-magnification"));
                    } else {
                        dockLayout = LayoutMetrics.layoutCarousel(shown, anchor, iconSize, iconShape,
                                getIntSetting(itemKeys, "dock-scale"), itemKeys.isDockMagnify(),
                                getIntSetting(itemKeys, "dock-magnification"), titlePosition);
                    }

                    float textSize = dockLayout.textSize;
                    float[] iconHeights = dockLayout.heights;
                    float dockLeft = dockLayout.left;
                    float dockTop = dockLayout.top;
                    // A second layout, anchored at index 0, supplies the top edge that bounds the
                    // clock page above the dock.
                    LayoutMetrics homeLayout;
                    if (empty) {
                        homeLayout = LayoutMetrics.layoutSingle(0, iconSize,
                                getIntSetting(itemKeys, "dock-scale"), itemKeys.isDockMagnify(),
                                getIntSetting(itemKeys, "dock-magnification"));
                    } else {
                        homeLayout = LayoutMetrics.layoutCarousel(shown, 0, iconSize, iconShape,
                                getIntSetting(itemKeys, "dock-scale"), itemKeys.isDockMagnify(),
                                getIntSetting(itemKeys, "dock-magnification"), titlePosition);
                    }

                    // Height left for the clock page: the full 540 when home apps are hidden. With
                    // a top-left title it is the dock top minus 64, capped at the title's default
                    // 314. For example, a top of 400 gives 314, and 360 gives 296.
                    float dockTrailing = homeLayout.top;
                    if (!itemKeys.isShowHomeApps()) {
                        dockTrailing = 540.0f;
                    } else if (titleTopLeft) {
                        dockTrailing = Math.min(314.0f, dockTrailing - 64.0f);
                    }

                    // The clock page refreshes only when its available height actually changes.
                    if (homePage.widthDp != dockTrailing) {
                        homePage.widthDp = dockTrailing;
                        homePage.refresh();
                    }

                    if (titleTopLeft) {
                        // The title names the magnified icon when there is one, otherwise the
                        // first dock icon.
                        labelView.setText((CharSequence) labels.get(anchor >= 0 ? anchor : 0));
                        FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labelView.getLayoutParams();
                        // Keeps the title 64 above the dock, but never lower than its default top
                        // of 314.
                        labelParams.topMargin = Math.round(Math.min(314.0f, dockTop - 64.0f));
                        labelView.setLayoutParams(labelParams);
                    }

                    // The strip is resized to the computed dock frame; icon positions below are
                    // relative to it.
                    FrameLayout.LayoutParams dockParams = (FrameLayout.LayoutParams) dockStrip.getLayoutParams();
                    dockParams.leftMargin = Math.round(dockLeft);
                    dockParams.topMargin = Math.round(dockTop);
                    dockParams.width = Math.round(dockLayout.width);
                    dockParams.height = Math.round(dockLayout.height);
                    dockStrip.setLayoutParams(dockParams);
                    FrameLayout layoutParent = scaledRoot;
                    FrameLayout parent = dockStrip;
                    dockDrawable = new DockDrawable(new RedrawHost(this), parent, layoutParent, 1.0f, false, 0);
                    float dockCorner = dockLayout.cornerRadius;
                    if (dockDrawable.cornerRadius != dockCorner) {
                        dockDrawable.cornerRadius = dockCorner;
                        dockDrawable.onBoundsChange(dockDrawable.getBounds());
                        dockDrawable.invalidateSelf();
                    }

                    // No strip background for the empty add tile, or when the dock background
                    // preference is off.
                    dockStrip.setBackgroundDrawable(
                            empty || !dockConfig.getBoolean("show-dock-background", true) ? null : dockDrawable);

                    for (int index = 0; index < shown; index++) {
                        ImageView uri;
                        if (empty) {
                            uri = new ImageView(getContext());
                            uri.setBackgroundDrawable(new DockDrawable(new RedrawHost(this), uri, layoutParent, 1.0f, true));
                            uri.setImageDrawable(new RoundedBitmapDrawable(
                                    QuietTvUtils.renderAddTile(chineseUi ? "\u6dfb\u52a0\u5e38\u7528\u5e94\u7528" : "Add favorite apps"),
                                    false, false));
                            uri.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            uri = createIcon((Bitmap) images.get(index), iconShape, (String) info.epsilon.get(index));
                        }

                        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                                Math.round(dockLayout.widths[index]), Math.round(iconHeights[index]));
                        // Layout coordinates are on the canvas, so the dock's own offset is
                        // subtracted to place each icon inside the strip.
                        iconParams.leftMargin = Math.round(dockLayout.xs[index] - dockLeft);
                        iconParams.topMargin = Math.round(dockLayout.ys[index] - dockTop);
                        dockStrip.addView(uri, iconParams);
                        // A label below each icon is 1.4 times the text size tall and starts one
                        // spacing step below the icon's bottom.
                        if (!empty && titleBelow) {
                            TextView title = createLabel((String) labels.get(index), textSize);
                            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(iconParams.width,
                                    Math.round(1.4F * textSize));
                            titleParams.leftMargin = iconParams.leftMargin;
                            titleParams.topMargin = Math.round(
                                    iconParams.topMargin + iconHeights[index] + dockLayout.spacing);
                            dockStrip.addView(title, titleParams);
                        }
                    }

                    // The grid pitch is 864 divided by the column count; icons are the pitch minus
                    // 16 wide and 16:9 when rectangular. For example, 6 columns give pitch 144,
                    // width 128, and height 128 for squares or 72 for rectangles.
                    iconGrid.removeAllViews();
                    int allApps = HomeActivity.columnsFor(iconSize, iconShape);
                    float springStiffness = 864.0F / (float) allApps;
                    float alpha = springStiffness - 16.0F;
                    float iconHeight = alpha
                            / ("rectangle".equals(iconShape) ? 1.7777778F : 1.0F);

                    for (int index = 0; index < all.size(); index++) {
                        ViewGroup page = new FrameLayout(getContext());
                        page.addView(createIcon((Bitmap) all.get(index), iconShape, (String) info.zeta.get(index)),
                                new FrameLayout.LayoutParams(Math.round(alpha), Math.round(iconHeight)));
                        View distance = createLabel((String) info.delta.get(index), 14.0F);
                        distance.setVisibility(itemKeys.isShowAllAppsNames() ? 0 : 8);
                        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-1, 20);
                        labelParams.topMargin = Math.round(iconHeight + (float) 6);
                        page.addView(distance, labelParams);
                        float labelHeight = iconHeight + (float) 26;
                        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(Math.round(alpha), Math.round(labelHeight));
                        // Row-major placement. The cell height is the icon height plus 26 for a
                        // 6-pixel gap and 20-pixel label, and rows are 16 apart. With 6 columns
                        // and square icons, index 7 lands at left 152 and top 194.
                        pageParams.leftMargin = Math.round((float) (index % allApps) * springStiffness + (float) 8);
                        pageParams.topMargin = Math.round((float) (index / allApps) * (labelHeight + (float) 16) + (float) 24);
                        iconGrid.addView(page, pageParams);
                    }

                    // The callback fires only after an actual rebuild, not on every updateViews.
                    HomeTask handler = onDrawn;
                    if (handler != null) {
                        handler.run();
                    }
                }
            }

            HomeClockView clockView = homePage;
            // The clock page takes its quick-control and clock-style values only from overrides; a
            // null entry is passed through as is.
            clockView.focusTag = (String) overrides.get("quick-control-visibility");
            clockView.updateFocusState();
            clockView.clockStyle = (String) overrides.get("clock-style");
            clockView.updateGreeting(clockVisible);
            HomePrefs homePrefs = new HomePrefs(getContext(), 3);
            WeatherReport weather;
            // Weather is shown only when enabled and the cached report is still fresh at the
            // current time.
            if (homePrefs.isWeatherEnabled()) {
                weather = homePrefs.getCachedWeather(chineseUi);
            } else {
                weather = null;
            }

            clockView.setWeather(weather == null ? null : weather.isFresh(System.currentTimeMillis()) ? weather : null);
            clockView.setMovie(previewController.findMovieDailyArt());
            ConnectivityManager connectivity = (ConnectivityManager) getContext()
                    .getSystemService("connectivity");
            NetworkInfo networkInfo;
            if (connectivity == null) {
                networkInfo = null;
            } else {
                networkInfo = connectivity.getActiveNetworkInfo();
            }

            TextView networkButton = null;

            // Finds the network button by its tile tag. If the tag appeared more than once, the
            // last match would win.
            for (int index = 0; index < tiles.size(); index++) {
                if ("network".equals(tiles.get(index))) {
                    networkButton = (TextView) clockView.buttonViews.get(index);
                }
            }

            if (networkButton != null) {
                boolean wifiConnected = networkInfo != null && networkInfo.isConnected();
                String wifiLabel = chineseUi ? "Wi-Fi \u672a\u8fde\u63a5" : "Wi-Fi offline";
                // Starts from the offline label and its paired icon; a connected network below
                // replaces both.
                int iconRes = 2131099701;
                if (wifiConnected) {
                    // Network type 9 is reported with the Ethernet label and icon; any other
                    // connected type is treated as Wi-Fi.
                    if (networkInfo.getType() == 9) {
                        wifiLabel = chineseUi ? "\u6709\u7ebf\u7f51\u7edc" : "Ethernet";
                        iconRes = 2131099675;
                    } else {
                        wifiLabel = chineseUi ? "Wi-Fi \u5df2\u8fde\u63a5" : "Wi-Fi connected";
                        iconRes = 2131099700;

                        try {
                            WifiManager wifiManager = (WifiManager) getContext()
                                    .getApplicationContext()
                                    .getSystemService("wifi");
                            // Uses the SSID without its surrounding quotes, skipping the
                            // platform's placeholder for an unknown SSID; a denied permission
                            // keeps the generic label.
                            String ssid = wifiManager != null ? wifiManager.getConnectionInfo().getSSID() : null;
                            if (ssid != null && !"<unknown ssid>".equals(ssid)) {
                                wifiLabel = ssid.replace("\"", "");
                            }
                        } catch (SecurityException ex) {
                            // Best effort only; keep the generic connected label.
                        }
                    }
                }

                networkButton.setContentDescription(wifiLabel);
                clockView.setNetworkIcon(networkButton, iconRes);
            }

            // This runs only once the view is attached and has a width, because the capture key
            // includes the width.
            if (attached && getWidth() > 0) {
                refreshPreview();
                HashMap prefState = new HashMap(
                        getContext().getSharedPreferences("desktop-settings", 0).getAll());
                // These keys are removed because the list below supplies them through the
                // override-aware getters; a stored value must not mask an unsaved one.
                prefState.remove("icon-size");
                prefState.remove("icon-shape");
                prefState.remove("dock-scale");
                prefState.remove("dock-limit");
                prefState.remove("dock-magnification");
                prefState.remove("home-blur-mode");
                prefState.remove("home-wallpaper-blur");
                prefState.remove("home-wallpaper-brightness");
                prefState.remove("home-wallpaper-fade");
                prefState.remove("second-wallpaper-blur");
                prefState.remove("second-wallpaper-brightness");
                prefState.remove("second-wallpaper-fade");
                prefState.remove("key-sounds");
                prefState.remove("key-sound-theme");
                HomeStateKey sessionKey = currentSpec();
                Integer viewWidth = getWidth();
                Boolean compactState = compactMode;
                Object clockStyle = overrides.get("clock-style");
                Object quickControl = overrides.get("quick-control-visibility");
                String currentIconSize = getStringSetting(prefs, "icon-size");
                String currentIconShape = getStringSetting(prefs, "icon-shape");
                Integer currentDockLimit = getIntSetting(prefs, "dock-limit");
                Integer currentDockScale = getIntSetting(prefs, "dock-scale");
                Integer currentDockMagnification = getIntSetting(prefs, "dock-magnification");
                Object currentBlurMode = overrides.containsKey("home-blur-mode")
                        ? overrides.get("home-blur-mode")
                        : prefs.getHomeBlurMode();
                Integer currentBlur = getCachedInt("blur",
                        compactMode ? prefs.getSecondWallpaperBlur() : prefs.getHomeWallpaperBlur());
                Integer currentBrightness = getCachedInt("brightness",
                        compactMode ? prefs.getSecondWallpaperBrightness() : prefs.getHomeWallpaperBrightness());
                Integer currentFade = getCachedInt("fade",
                        compactMode ? prefs.getSecondWallpaperFade() : prefs.getHomeWallpaperFade());
                String selectedProfile = profileName == null ? catalog.current : profileName;
                boolean selectedWeather = profileName == null ? catalog.weather : overrideWeather;
                boolean selectedDayNight = profileName == null ? catalog.weatherDayNight : overrideDayNight;
                SharedPreferences weatherConfig = getContext().getSharedPreferences("weather", 0);
                boolean weatherEnabled = weatherConfig.getBoolean("enabled", true);
                // The state key is every input that can change the rendered preview. A different
                // list produces a new version from stateCache.
                List cacheKeyParts = Arrays.asList(sessionKey, viewWidth, compactState, prefState, clockStyle,
                        quickControl, currentIconSize, currentIconShape, currentDockLimit, currentDockScale,
                        currentDockMagnification, currentBlurMode, currentBlur, currentBrightness, currentFade,
                        selectedProfile, selectedWeather, selectedDayNight, weatherEnabled);
                DeviceSnapshot cache = stateCache;
                long previousVersion = cache.version;
                // A new version starts a fresh capture request on the controller and may clear a
                // stale status first.
                long cacheVersion = cache.beginLoad(3, cacheKeyParts);
                if (previousVersion != cacheVersion) {
                    RedrawHost redrawHost = new RedrawHost(this);
                    previewController.resetCapture();
                    if (!previewController.pendingKey.isEmpty() && !previewController.isWeatherActive()) {
                        if (!previewController.progressive() || previewController.wallpaperBlur <= 0) {
                            previewController.pendingStatus = "";
                        }
                    }

                    previewController.captureRequest = cacheVersion;
                    previewController.backend = redrawHost;
                    previewController.reportStatus();
                }

                // A failed load for the current key is reported with a localized message.
                // Otherwise, part 1 is marked ready once the installed model matches the key.
                HomeStateKey failedKey = lastSpec;
                if (failedKey != null && failedKey.equals(currentSpec())) {
                    DeviceSnapshot loadState = cache;
                    String message = chineseUi ? "\u684c\u9762\u9884\u89c8\u65e0\u6cd5\u8bfb\u53d6" : "Unable to load desktop preview";
                    loadState.failLoad(message, cacheVersion);
                } else {
                    DiagnosticSnapshot model = currentModel;
                    if (model != null && model.source.equals(currentSpec())) {
                        cache.markPartReady(1, cacheVersion);
                    }
                }
            }
        }
    }

    /**
     * Extends the base key with a suffix only when a target or a dock-limit override must separate
     * cached models. With an empty target and no such override, the base key is returned
     * unchanged.
     */
    public final HomeStateKey currentSpec() {
        Context context = getContext();
        long orderStamp = settingsStore.getOrderStamp();
        HomeStateKey spec = HomeStateKey.create(context, chineseUi, orderStamp);
        QuizSettingsStore prefs = new QuizSettingsStore(getContext(), 0);
        String target = ownerId;
        String suffix;
        if (target.isEmpty()) {
            suffix = "";
        } else {
            suffix = TagKeys.join(target, ":").append(getStringSetting(prefs, "icon-size")).append(":")
                    .append(getStringSetting(prefs, "icon-shape")).toString();
        }
        // The dock-limit override enters the key only when home apps are hidden on the second
        // screen, the same case refreshPreview treats as a limit change.
        if (prefs.isHideHomeAppsOnSecondScreen() && overrides.containsKey("dock-limit")) {
            suffix = TagKeys.join(suffix, ":dock-limit:").append(getIntSetting(prefs, "dock-limit")).toString();
        }
        if (suffix.isEmpty()) {
            return spec;
        }
        return new HomeStateKey(spec.snapshot, spec.homeKey, spec.displayKey, suffix);
    }

    /**
     * Label in canvas pixels (TypedValue unit 0), centred on one line and ellipsized at the end.
     */
    public final TextView createLabel(String text, float sizePx) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(-1);
        label.setTextSize(0, sizePx);
        label.setGravity(17);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setIncludeFontPadding(false);
        return label;
    }

    /**
     * The drawable is circular only for the "circle" shape, and uses contain-fit when the cover
     * store marks this key.
     */
    public final ImageView createIcon(Bitmap source, String iconShape, String key) {
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(
                new RoundedBitmapDrawable(source, "circle".equals(iconShape), CoverStore.getInstance(getContext()).hasContainFitCover(key)));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        return image;
    }

    /**
     * Returns the part of ids that fits on one grid page, using the same pitch as updateViews plus
     * 42 per row for label and gap. For example, 6 square columns give min(20, 6·3) = 18 ids when
     * a target is set. A target at index 25 starts at row 4 − 1, so the slice covers ids 18 to 35.
     * Without a target, the first 20 ids are returned.
     */
    public static List pageSlice(ArrayList ids, String targetId, String iconSize, String iconShape) {
        int columns = HomeActivity.columnsFor(iconSize, iconShape);
        int rows = Math.max(1, (int) (532.0f / ((864.0f / (float) columns - 16.0f)
                / ("rectangle".equals(iconShape) ? 1.7777778f : 1.0f) + 42.0f)));
        int limit = targetId.isEmpty() ? 20 : Math.min(20, columns * rows);
        int index = ids.indexOf(targetId);
        int start = index >= limit ? Math.max(0, index / columns - rows / 2) * columns : 0;
        return ids.subList(start, Math.min(ids.size(), start + limit));
    }

    /**
     * Prefers the launcher's already-loaded icon when the launcher's revisions agree, the icon was
     * built from this app's current cover, and it has not been recycled. Otherwise the icon is
     * loaded again from the app's resolve info.
     */
    public static Bitmap loadCover(Context context, LaunchTarget entry) {
        String id = entry.key;
        HomeActivity home = (HomeActivity) HomeActivity.activeInstance.get();
        Bitmap source = null;
        if (home != null && home.pendingRevision == home.appliedRevision
                && !home.isDestroyed()) {
            AppItem item = (AppItem) home.appIndex.get(id);
            if (item != null && item.cacheKey.endsWith(
                    ":cover:" + CoverStore.getInstance(context).getCoverName(id))
                    && !item.icon.isRecycled()) {
                source = item.icon;
            }
        }
        return source != null ? source : ComponentChecker.loadIcon(context, entry.resolveInfo);
    }

    /**
     * Hides the overlay and drops the pairing observer on every call. The remaining teardown runs
     * only while attached, so repeated calls do not unregister the receiver twice.
     */
    public final void stopPreview() {
        overlay.setVisibility(8);
        PairingManager.getInstance(getContext()).removeObserver(prefsRefresh);
        if (attached) {
            attached = false;
            homeView.setActive(false);
            stateCache.cancel();
            previewController.pause();
            previewController.resetCapture();
            previewController.dimLayer.cancelAnimation();
            // Stales any queued load and clears both key markers, so a later attach starts fresh.
            generation++;
            pendingSpec = null;
            lastSpec = null;
            getContext().unregisterReceiver(receiver);
            ThumbnailCache store = settingsStore;
            RefreshTask2 observer = prefsRefresh;
            synchronized (store) {
                store.innerSet.remove(observer);
            }

            for (String name : PREF_NAMES) {
                getContext().getSharedPreferences(name, 0).unregisterOnSharedPreferenceChangeListener(this);
            }

            mainHandler.removeCallbacks(refreshTask);
            mainHandler.removeCallbacks(prefsRefresh);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        mainHandler.removeCallbacks(prefsRefresh);
        mainHandler.post(prefsRefresh);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        HomeClockView screen = homeView;
        if (screen != null) {
            screen.setActive(attached && hasWindowFocus);
        }

        WallpaperScreen wallpaper = previewController;
        if (wallpaper != null && attached) {
            if (hasWindowFocus) {
                wallpaper.resume();
                updateViews();
            } else {
                stateCache.cancel();
                wallpaper.pause();
                wallpaper.resetCapture();
            }
        }
    }
}
