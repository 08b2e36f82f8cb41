/*
 * Runs the wallpaper behind the home screen. A scaled video layer in the container stacks a cover
 * image, an incoming image, a weather backdrop, an optional GPU effect view, a shade and an
 * ambient glow. Each wallpaper key is shown as the built-in default, a still or daily image, or a
 * video, with blur, dimming and sound kept in step. Decoding and disk writes run on one
 * single-thread worker, and tasks receive the generation or transitionId value of their request,
 * which cacheKey and revealCover compare with current values. The same object builds the picker
 * dialog, and the host drives resume, pause and finally release.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.action.WorkTask;
import app.components.ComponentManager;
import app.core.StatusCodes;
import app.io.AtomicFile2;
import app.dialog.ActionTask;
import app.text.TextJoin;

/**
 * Registered with appState in the constructor and removed again in release; onEvent is the
 * callback that interface requires.
 */
public final class WallpaperScreen implements Listener2 {
	/**
	 * Reveal length in milliseconds used while temporary media or the picker is showing; the plain
	 * desktop uses revealDelay instead.
	 */
	private static final int ANIM_MS = 200;
	public TransitionRunnable frameCommitCallback;
	public DeferredRefresh pendingAction;
	public ViewTreeObserver observer;
	public TaskRunnable2 observerRemover;
	public String screensaverWallpaper;
	/**
	 * Token of the current transition. runTransition and playVideo increment it, and revealCover
	 * ignores any request whose token no longer matches, so an older animation cannot uncover a
	 * newer wallpaper.
	 */
	public int transitionId;
	public String screensaverSource;
	/**
	 * Set by playVideo when the video should also be saved as the wallpaper; a repeated playVideo
	 * for the same source keeps it set, and applyVideoWallpaper runs once blurLayer has rendered.
	 */
	public boolean applyWhenReady;
	public boolean transitioning;
	public long nextUpdateTime;
	public boolean released;
	public boolean reloadOnFocus;
	public boolean screensaverWeather;
	/**
	 * Rotation slot used by applyVideoWallpaper: above zero the key is stored in that rotation
	 * slot, zero stores it as the fixed wallpaper.
	 */
	public int applySlot;
	public PopupWindow popup;
	public boolean effectActive;
	/** Set while the weather component is being removed, so its teardown runs once. */
	public boolean removeActive;
	/** Cleared when the wallpaper picker is dismissed. */
	public boolean pickerOpen;
	public boolean videoMode;
	public boolean weatherPreviewing;
	public WallpaperTextureView preview;
	public boolean previewPaused;
	/**
	 * Part of the signature destroy compares, so changing it forces the GPU preview to recapture
	 * even when the cover and incoming views look unchanged.
	 */
	public int effectRevision;
	public Bitmap frameSnapshot;
	public Bitmap capturedFrame;
	public Runnable pendingCallback;
	public Runnable redrawCallback;
	public boolean needsRedraw;
	/**
	 * Volatile so a read on another thread sees the latest increment. showWallpaper, pause,
	 * onEvent and release increment it, and it is the first part of cacheKey().
	 */
	public volatile int generation;
	public int pendingFrames;
	public int pickerIndex;
	public Bitmap cachedPoster;
	public DesktopSettings controls;
	public boolean backdropCached;
	public String pickerSelected;
	public RedrawHost backend;
	public boolean captureScheduled;
	/**
	 * Identifier of the current screensaver capture; render and reportStatus only act for the
	 * request that still equals this value.
	 */
	public long captureRequest;
	public boolean capturing;
	public long lastFrameTime;
	public boolean active;
	public boolean captureStarted;
	public PickerDialog picker;
	public boolean statusSent;
	/**
	 * When null, progressive() follows the home blur-mode setting; a non-null value forces
	 * progressive mode on or off, still only where OpenGL ES 3 is supported.
	 */
	public Boolean progressiveOverride;
	public KeyAwareDialog deleteDialog;
	public TaskRunnable2 drawCallbackRemover;
	public FrameLayout pickerRoot;
	public LinearLayout pickerRow;
	public LinearLayout detailRow;
	public HorizontalScrollView pickerScroll;
	public View pickerFocusedView;
	public TextView titleView;
	public TextView subtitleView;
	public String temporaryMedia;
	public PressTextView rotateButton;
	public boolean temporaryReady;
	public PressTextView uploadButton;
	public boolean temporaryLocked;
	public PressTextView stillButton;
	public boolean temporaryCelsius;
	public PressTextView videoButton;
	/**
	 * Above zero, together with a texture-backed or not yet created video surface, it makes
	 * applyBlurConfig draw the video layer at scale 2.
	 */
	public int renderBlur;
	public PressTextView enableVideoButton;
	/**
	 * Configured first blur pass. It also sets the effect level as (1 - progress) * wallpaperBlur,
	 * so progress 0.25 with a blur of 40 gives 30.
	 */
	public int wallpaperBlur;
	public String pressedKey;
	public PressTextView soundButton;
	public int secondBlur;
	public PressTextView filesButton;
	public long pressStart;
	public PressTextView setSaverButton;
	/**
	 * Blur fade position: 0 applies all of wallpaperBlur, 1 none, and destroy keeps the
	 * progressive image effect only while it is below 1.
	 */
	public float progress;
	public boolean longPressed;
	public PressTextView timeButton;
	public PressTextView weatherButton;
	public ValueAnimator fadeAnimator;
	public boolean fadeInPending;
	public ValueAnimator revealAnimator;
	public boolean fadedIn;
	public TransitionRunnable coverCallback;
	/**
	 * Last screensaver status text; reportStatus resends it first whenever it is non-empty.
	 */
	public String pendingStatus = "";
	/**
	 * Maps idle minutes to their option button in IDLE_MINUTE_OPTIONS order, which
	 * collectFocusTargets uses for left and right focus.
	 */
	public final LinkedHashMap saverOptions = new LinkedHashMap<>();
	/**
	 * Effect kind, "weather" or "image", whose capture threw; destroy does not start that kind
	 * again and reportStatus reports it as unavailable.
	 */
	public String failedEffect = "";
	public String activeEffect = "";
	/**
	 * Signature of the last image sent to the GPU preview, built from drawable identities, alphas
	 * and effectRevision, so destroy skips recapturing an unchanged picture.
	 */
	public String effectSignature = "";
	public boolean screensaverCelsius = true;
	public boolean screensaverMuted = true;
	public final StateUpdater configListener = new StateUpdater(2, this);
	/**
	 * Value of cacheKey() when capturedFrame was stored; drawFrame paints the frame only while the
	 * two still match.
	 */
	public String capturedFrameKey = "";
	public String backdropWallpaper = "";
	public String cachedPosterKey = "";
	public String weatherKey = "";
	/**
	 * Posted from drawFrame when a video capture is due and removed by pause and onEvent;
	 * captureScheduled tracks whether it is queued.
	 */
	public final PostTask2 hideTask = new PostTask2(this, 8);
	public final PollingTask capture = new PollingTask(22, this);
	public final Handler handler;
	public final ExecutorService worker;
	public String lastTrace;
	/**
	 * Dim level in percent; applyBlurConfig clamps it to 20..100 and uses 100 while an overlay
	 * shows.
	 */
	public int brightness;
	/**
	 * Milliseconds for the desktop cover reveal and the dim fade-in; zero makes revealCover drop
	 * the cover in one step.
	 */
	public int revealDelay;
	/**
	 * Video key playVideo is preparing. runTransition clears it, and a repeated request for it
	 * with the same source only merges the apply flag.
	 */
	public String pendingKey;
	/**
	 * Video key whose playback state is described by highlightState: reloadWallpaper takes the
	 * poster path for it instead of playVideo, and reportStatus and the picker subtitle show the
	 * StatusCodes text. Cleared on a day change and by playVideo.
	 */
	public String liveKey;
	/**
	 * Emptied whenever checkDayChange sees a new store revision.
	 */
	public final HashSet failedKeys;
	/**
	 * Starts at -1 so the first checkDayChange resets failedKeys and liveKey, unless the store
	 * revision is itself -1.
	 */
	public long dayStamp;
	/**
	 * Code handed to StatusCodes.buildErrorMessage; resume clears liveKey when it is 8 and the
	 * screen was inactive.
	 */
	public int highlightState;
	/**
	 * Picker thumbnails keyed by settings.getCacheKey; emptied in release.
	 */
	public final BitmapLruCache snapshotCache;
	/**
	 * Tile view per catalog key in insertion order, so focus lists and delete navigation follow
	 * the order of the picker row.
	 */
	public final LinkedHashMap tileViews;
	/**
	 * Visibility of each container child after the first, saved by showPicker before it hides
	 * them.
	 */
	public final LinkedHashMap pickerOriginalState;
	public final RectF drawRect;
	public int backgroundColor;
	public int pressTicks;
	public final PostTask2 clearHighlightTask;
	public final PostTask2 rotationTask;
	public final Activity activity;
	public final FrameLayout container;
	/**
	 * Layout scale used by dp() and UiFactory, derived from the device density in the constructor.
	 */
	public final float density;
	public final UiFactory ui;
	public final boolean chinese;
	public final boolean screensaverMode;
	public final WallpaperStore settings;
	public final CatalogStore screensaverStore;
	public final WallpaperUploadController mediaStore;
	public final QuizSettingsStore homeSettings;
	public final GlassSettings appState;
	public final QuietTvBridge backdropCache;
	public final DailyWallpaperController playbackController;
	/**
	 * Becomes child 0 of the container, the one child showPicker leaves visible.
	 */
	public final ScaledFrameLayout videoLayer;
	public final VideoWallpaper blurLayer;
	public final ImageView coverView;
	public final ImageView incomingView;
	public final ImageView backdropView;
	public Bitmap backdrop;
	public final View shadeView;
	public final GlowView ambientView;
	public final BlurController blurRenderer;
	public final FadeOverlay dimLayer;
	public Bitmap restoredPoster;
	public Bitmap coverSource;
	public String currentKey;
	public String currentRevision;
	public TaskRunnable2 windowBackgroundRemover;

	/**
	 * Builds the view stack in z-order, restores a cached cover when one matches the current
	 * wallpaper and screen size, then shows the current wallpaper and registers for settings and
	 * component changes.
	 */
	public WallpaperScreen(ComponentActivity activity, FrameLayout container, float density, boolean chinese, boolean screensaverMode) {
		Looper mainLooper = Looper.getMainLooper();
		// Handler on the main looper, so posted work touches views on the UI thread.
		handler = new Handler(mainLooper);
		// One worker thread, so decode, thumbnail and cache tasks run one at a time in submission
		// order.
		worker = Executors.newSingleThreadExecutor();
		lastTrace = "";
		brightness = 100;
		revealDelay = 600;
		pendingKey = "";
		liveKey = "";
		failedKeys = new HashSet<>();
		dayStamp = -1L;
		highlightState = 7;
		snapshotCache = new BitmapLruCache(6144, 2);
		tileViews = new LinkedHashMap<>();
		pickerOriginalState = new LinkedHashMap<>();
		drawRect = new RectF();
		// Ambient glow color; createPlaceholderArt uses the same blue at lower alpha.
		backgroundColor = 0xFF557EAC;
		pressTicks = 0;
		clearHighlightTask = new PostTask2(this, 9);
		rotationTask = new PostTask2(this, 10);
		this.activity = activity;
		this.container = container;
		// With a device density of 2.0 this gives about 1.846, so dp(5) rounds 9.23 to 9.
		this.density = 960f * density / 1040f;
		ui = new UiFactory(activity, this.density);
		this.chinese = chinese;
		this.screensaverMode = screensaverMode;
		settings = WallpaperStore.getInstance(activity);
		screensaverStore = CatalogStore.getInstance(activity);
		mediaStore = new WallpaperUploadController(activity, chinese);
		homeSettings = new QuizSettingsStore(activity, 0);
		appState = GlassSettings.getInstance(activity);
		backdropCache = new QuietTvBridge(activity);
		playbackController = new DailyWallpaperController(activity, settings, chinese, new PostTask2(this, 11));
		videoLayer = new ScaledFrameLayout(activity);
		// Pivot at the top-left, so the scale-2 mode of applyBlurConfig enlarges the layer toward
		// the right and bottom.
		videoLayer.setPivotX(0f);
		videoLayer.setPivotY(0f);
		// Added first, making it child 0, which showPicker skips when hiding the other children.
		container.addView(videoLayer, new FrameLayout.LayoutParams(-1, -1));
		blurLayer = new VideoWallpaper(activity, videoLayer);
		coverView = createImageView();
		coverView.setBackgroundColor(0xFF000000);
		// Starts transparent above the cover; showCover and applyPoster reset it to empty and
		// alpha 0.
		incomingView = createImageView();
		incomingView.setAlpha(0f);
		videoLayer.addView(coverView, new FrameLayout.LayoutParams(-1, -1));
		videoLayer.addView(incomingView, new FrameLayout.LayoutParams(-1, -1));
		// Stays hidden until showWeatherBackdrop makes it visible; destroy hides it again whenever
		// weather is not in effect.
		backdropView = createImageView();
		backdropView.setVisibility(View.GONE);
		videoLayer.addView(backdropView, new FrameLayout.LayoutParams(-1, -1));
		// Only a screensaver with weather enabled takes a backdrop bitmap, from HostActivity when
		// the activity is one, otherwise from the intent's "backdrop" extra.
		if (screensaverMode && settings.copyCatalog().weather) {
			Bitmap bitmap;
			if (activity instanceof HostActivity) {
				bitmap = ((HostActivity) activity).loadIntentBackdrop();
			} else {
				bitmap = (Bitmap) activity.getIntent().getParcelableExtra("backdrop");
			}
			backdrop = bitmap;
			if (bitmap != null) {
				backdropView.setImageBitmap(bitmap);
			}
		}
		// The GPU effect view needs OpenGL ES 3; without it preview stays null, and destroy and
		// hidePreview return early.
		if (QuietTvUtils.supportsOpenGlEs3(activity)) addPreview();
		shadeView = new View(activity);
		// Shade variant 0 is the desktop look; showPicker swaps in variant 1 and
		// clearTemporaryMedia puts variant 0 back.
		shadeView.setBackgroundDrawable(new ShadeDrawable(0));
		videoLayer.addView(shadeView, new FrameLayout.LayoutParams(-1, -1));
		ambientView = new GlowView(activity, density);
		ambientView.onReady = new PostTask2(this, 12);
		// Glow sits on top of the stack and shows until a cover, video or backdrop replaces it.
		videoLayer.addView(ambientView, new FrameLayout.LayoutParams(-1, -1));
		ambientView.animateTo(backgroundColor);
		ambientView.setVisibility(View.VISIBLE);
		blurRenderer = new BlurController(videoLayer, new WallpaperCommand(this, 1));
		blurLayer.source = new PostTask2(this, 13);
		dimLayer = new FadeOverlay(videoLayer, new PostTask2(this, 14));
		String current = settings.copyCatalog().current;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The key combines the wallpaper and the screen size, so a cover stored for another
		// resolution is not reused.
		String cacheKey = QuietTvBridge.buildCacheKey(settings, current, metrics.widthPixels, metrics.heightPixels);
		// The built-in default has no cover, so nothing is looked up for it.
		CachedPair cover = "default".equals(current) ? null : QuietTvBridge.getCachedBackdrop(cacheKey);
		// The disk copy is read only when memory had nothing and the screen is not a screensaver.
		if (cover == null && !"default".equals(current) && !screensaverMode) {
			boolean glassEnabled = appState.isGlassEnabled();
			// The cover file is shared with other screens, so reads are serialized on the bridge class.
			synchronized (QuietTvBridge.class) {
				try (DataInputStream in = new DataInputStream(((AtomicFile2) backdropCache.target).openRead())) {
					// The file begins with the key it was written for; a different key means the
					// stored cover belongs to another wallpaper and is ignored.
					if (cacheKey.equals(in.readUTF())) {
						Bitmap poster = QuietTvBridge.readCover(in, 960);
						// The second image is read only while glass is enabled; otherwise the pair
						// holds no snapshot.
						Bitmap snapshot = glassEnabled ? QuietTvBridge.readCover(in, 320) : null;
						cover = new CachedPair(poster, snapshot, false);
					}
				} catch (FileNotFoundException e) {
					// No cover has been cached yet.
				} catch (IOException | RuntimeException | OutOfMemoryError e) {
					// Any read or decode failure, including running out of memory, leaves cover
					// null so startup goes on without a restored cover.
					cover = null;
					DiagnosticLog2.logInfo("wallpaper.backdrop.unavailable", "cached cover unreadable");
				}
			}
		}
		if (cover != null) {
			// Remembered only when the pair is not marked ready; cacheCover skips this exact
			// bitmap so the restored cover is not written back as it is.
			restoredPoster = cover.ready ? null : (Bitmap) cover.first;
			coverView.setImageBitmap((Bitmap) cover.first);
			coverSource = appState.isGlassEnabled() ? (Bitmap) cover.second : null;
			currentKey = current;
			// The restored cover replaces the glow at once.
			ambientView.setVisibility(View.INVISIBLE);
			ThemeInfo entry = settings.copyCatalog().findEntry(current);
			if (entry != null && entry.isVideo()) {
				// For a video wallpaper, setting currentRevision lets showWallpaper treat this
				// poster as a poster cache hit.
				currentRevision = settings.getCacheKey(current);
			}
			Resources resources = activity.getResources();
			BitmapDrawable drawable = new BitmapDrawable(resources, (Bitmap) cover.first);
			drawable.setGravity(Gravity.FILL);
			Window window = activity.getWindow();
			Drawable[] layers = {drawable, new ShadeDrawable(0)};
			// The same poster plus the shade becomes the window background;
			// windowBackgroundRemover keeps the draw-listener removal that release runs before
			// clearing that background.
			window.setBackgroundDrawable(new LayerDrawable(layers));
			windowBackgroundRemover = QuietTvUtils.addDrawListener(container, new TaskRunnable2(this, container, 25));
			DiagnosticLog2.logInfo("wallpaper.backdrop.restored", "prepared cover");
		}
		// Runs whether or not a cover was restored, so the current wallpaper is loaded through the
		// normal path in both cases.
		showWallpaper(null, current, false);
		appState.addListener(this);
		ComponentManager features = ComponentManager.getInstance(activity);
		StateUpdater listener = configListener;
		features.listeners.add(listener);
		// Invoked once directly so the current component state takes effect without waiting for
		// the first change.
		listener.onChanged();
	}

	/**
	 * Each call creates a new 360x203 bitmap: black, with a radial glow of backgroundColor's blue
	 * at falling alpha, centered at (116, 59) with radius 232. Video tiles, the default and
	 * undownloaded daily tiles each get their own copy.
	 */
	public static Bitmap createPlaceholderArt() {
		var b = Bitmap.createBitmap(360, 203, Bitmap.Config.ARGB_8888);
		var c = new Canvas(b);
		c.drawColor(0xFF000000);
		var p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setShader(new RadialGradient(116, 59, 232, new int[]{0xAC557EAC, 0x40557EAC, 0x00000000}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
		c.drawRect(0, 0, 360, 203, p);
		return b;
	}

	/**
	 * Keys of tiles that accept focus, in picker order; confirmDelete keeps this list and the
	 * deleted key's index in it.
	 */
	public final ArrayList getFocusableKeys() {
		ArrayList keys = new ArrayList<>();
		for (Map.Entry entry : (Set<Map.Entry>) tileViews.entrySet()) {
			if (((View) entry.getValue()).isFocusable()) {
				keys.add((String) entry.getKey());
			}
		}
		return keys;
	}

	/**
	 * Fixed-width gap: a view one pixel high and dp wide.
	 */
	public final void addSpacer(LinearLayout row, int dp) {
		row.addView(new View(activity), new LinearLayout.LayoutParams(dp(dp), 1));
	}

	/**
	 * If the weather preview was what showed, the static backdrop is put back before the preview
	 * hides, so the screen does not fall back to the glow; then a new transition starts.
	 */
	public final void resetEffect() {
		if (weatherPreviewing && "weather".equals(activeEffect)) {
			showWeatherBackdrop();
		}
		hidePreview();
		runTransition(null);
	}

	/**
	 * Deactivates, hides and zeroes the effect view or its container. After a weather preview the
	 * glow returns only when nothing else would paint: no cover drawable, no rendered video and no
	 * visible backdrop.
	 */
	public final void hidePreview() {
		if (preview == null) return;
		preview.setWindowActive(false);
		(preview.container != null ? preview.container : preview).setVisibility(View.GONE);
		(preview.container != null ? preview.container : preview).setAlpha(0f);
		if (weatherPreviewing) {
			weatherPreviewing = false;
			var empty = coverView.getDrawable() == null && !blurLayer.rendered
					&& backdropView.getVisibility() != View.VISIBLE;
			ambientView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
			if (empty)
				shadeView.setVisibility(View.INVISIBLE);
		}
		updateBlurState();
	}

	public final ImageView createImageView() {
		var img = new ImageView(activity);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return img;
	}

	/**
	 * Records the earliest time of the next capture, which drawFrame honours, and while the
	 * weather effect shows posts a ViewTask with the same delay to the renderer's handler.
	 */
	public final void postDelayedUpdate(int delay) {
		nextUpdateTime = SystemClock.uptimeMillis() + delay;
		blurRenderer.refreshRenderEffect();
		if (preview != null && isWeatherActive()) {
			QuietWallpaperRenderer renderer = preview.renderer;
			renderer.handler.post(new ViewTask(renderer, delay, 0));
		}
	}

	/**
	 * Common tail after the visible wallpaper changes: refresh the GPU effect, report screensaver
	 * status, run the pending callback, reschedule blur and finish a waiting redraw, in that
	 * order.
	 */
	public final void resetState() {
		destroy();
		reportStatus();
		Runnable callback = pendingCallback;
		if (callback != null) callback.run();
		BlurController o0 = blurRenderer;
		if (o0 != null) o0.scheduleBlur();
		maybeFinishRedraw();
	}

	/**
	 * True only when active, not released, shown with window focus and glass enabled, and either
	 * the weather preview is live or a rendered video shows with the cover already partly faded. A
	 * rendered video with cover alpha 1 gives false; at alpha 0.9 during the reveal it gives true.
	 */
	public final boolean canRenderVideo() {
		if (active && !released) {
			View root = container;
			if (root.isShown() && root.hasWindowFocus() && appState.isGlassEnabled()) {
				if (!weatherPreviewing || !isWeatherActive()) {
					if (!blurLayer.isShowing() || !blurLayer.rendered || !(coverView.getAlpha() < 1f)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * In screensaver mode a non-empty message also goes to the capture backend. With a settings
	 * bar, the bar shows the text unless its screensaver item has focus, in which case nothing is
	 * shown locally; without a bar only non-empty messages become toasts.
	 */
	public final void showStatus(String message, int type) {
		if (screensaverMode && !message.isEmpty()) {
			statusState(message);
		}
		if (controls != null) {
			DesktopSettings bar = controls;
			if (!bar.screensaverFocused) {
				bar.setStatusText(message);
				return;
			}
		} else if (!message.isEmpty()) {
			Toaster.forActivity(activity).enqueue(message, type);
		}
	}

	/**
	 * Stops all work tied to being on screen: sound, capture, animations, playback refresh,
	 * rotation and open dialogs. Ending fadeAnimator jumps it to its final value instead of
	 * leaving it halfway.
	 */
	public final void pause() {
		blurLayer.setSoundEnabled(false);
		resetCapture();
		logPhase("before_pause");
		active = false;
		handler.removeCallbacks(hideTask);
		captureScheduled = false;
		if (preview != null)
			preview.setWindowActive(false);
		handler.removeCallbacks(capture);
		fadeInPending = false;
		blurRenderer.setActive(false);
		dimLayer.cancelAnimation();
		transitioning = false;
		// Changes cacheKey(), so frames captured before the pause no longer match in drawFrame or
		// cacheFrame.
		generation++;
		cancelCoverWait();
		pendingAction = null;
		cancelRevealAnimator();
		playbackController.stop();
		cancelLongPress();
		handler.removeCallbacks(rotationTask);
		mediaStore.closeDialog();
		if (deleteDialog != null)
			deleteDialog.dismiss();
		if (picker != null)
			picker.dismiss();
		if (fadeAnimator != null)
			fadeAnimator.end();
	}

	/**
	 * Returns a width x height copy of the weather poster, preferring cachedPoster and falling
	 * back to the intent backdrop, each only when its stored key equals the current
	 * weatherSignature(); null when neither matches.
	 */
	public final Bitmap scaledPoster(int width, int height) {
		var key = weatherSignature();
		var source = cachedPoster != null && cachedPosterKey.equals(key) ? cachedPoster
				: backdrop != null && backdropCached && backdropWallpaper.equals(key) ? backdrop : null;
		if (source == null) return null;
		var scaled = Bitmap.createScaledBitmap(source, width, height, true);
		// createScaledBitmap may return the source itself when the size already matches, so that
		// case is copied and the caller never holds the shared bitmap.
		return scaled == source ? scaled.copy(Bitmap.Config.ARGB_8888, false) : scaled;
	}

	/**
	 * Takes ownership of frame. When it was captured for the current cacheKey() and video can
	 * still render, a BackdropFilterTask on the worker receives it; otherwise it is recycled here
	 * and capturing is cleared so drawFrame can schedule a new capture.
	 */
	public final void cacheFrame(Bitmap frame, String key, String caption, boolean progressive) {
		if (frame != null && canRenderVideo() && key.equals(cacheKey())) {
			var forProgressive = weatherPreviewing && isWeatherActive();
			worker.execute(new BackdropFilterTask(this, key, frame, forProgressive, caption, progressive));
			return;
		}
		if (frame != null) frame.recycle();
		capturing = false;
	}

	/**
	 * Puts a ready cover in place at full opacity and clears the incoming image. currentRevision
	 * is kept only for progressive covers, so showWallpaper will not count a non-progressive cover
	 * as a cache hit.
	 */
	public final void showCover(String key, String revision, Bitmap poster, Bitmap snapshot, boolean forProgressive, Runnable callback) {
		blurRenderer.onSourceChanged();
		ambientView.setVisibility(View.INVISIBLE);
		shadeView.setVisibility(View.VISIBLE);
		coverView.setImageBitmap(poster);
		coverView.setAlpha(1f);
		coverSource = appState.isGlassEnabled() ? snapshot : null;
		frameSnapshot = null;
		incomingView.setImageDrawable(null);
		incomingView.setAlpha(0f);
		currentKey = key;
		currentRevision = forProgressive ? revision : null;
		resetState();
		maybeRotate(false);
		requestRedraw();
		runTransition(callback);
	}

	/**
	 * Screensaver capture step: adds a draw listener for this request and invalidates the
	 * container to force that draw. Skipped when the backend left, the request is stale, status
	 * was already sent or the screen is inactive.
	 */
	public final void render(long request) {
		if (backend != null && captureRequest == request && !statusSent && active) {
			var task = new DeferredAction4(this, request, 0);
			View root = container;
			drawCallbackRemover = QuietTvUtils.addDrawListener(root, task);
			root.invalidate();
		}
	}

	/**
	 * Stores the message for reportStatus in every case; it is sent, and statusSent set, only with
	 * a connected backend and non-empty text, after which reportStatus stays quiet for this
	 * request.
	 */
	public final void statusState(String message) {
		pendingStatus = message;
		if (backend != null && !message.isEmpty()) {
			statusSent = true;
			RedrawHost channel = backend;
			if (message.isEmpty()) {
				channel.sendCode(2, captureRequest);
				return;
			}
			channel.sendMessage(message, captureRequest);
		}
	}

	/**
	 * Progressive blur needs OpenGL ES 3; then progressiveOverride decides, or when it is null the
	 * home blur mode must equal "progressive".
	 */
	public final boolean progressive() {
		if (QuietTvUtils.supportsOpenGlEs3(activity)) {
			Boolean override = progressiveOverride;
			if (override == null ? "progressive".equals(homeSettings.getHomeBlurMode()) : override.booleanValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With density 1.846, dp(18) is 33.2 and rounds to 33.
	 */
	public final int dp(float value) {
		return Math.round(value * density);
	}

	/**
	 * Logs layer state only while a video is showing; the line is diagnostic and changes no state.
	 */
	public final void logPhase(String phase) {
		if (!blurLayer.isShowing()) return;
		blurLayer.logState(phase);
		FadeOverlay dim = dimLayer;
		View dimView = dim.overlay;
		DiagnosticLog2.logInfo("wallpaper.video.layers",
				"transition=" + transitionId
						+ " outputGeneration=" + blurLayer.requestEpoch
						+ " phase=" + phase
						+ " active=" + active
						+ " temporary=" + (temporaryMedia != null)
						+ " picker=" + (picker != null)
						+ " coverPending=" + (coverCallback != null)
						+ " coverVisible=" + (coverView.getVisibility() == View.VISIBLE)
						+ " coverAlpha=" + coverView.getAlpha()
						+ " poster=" + (coverView.getDrawable() != null)
						+ " incomingAlpha=" + incomingView.getAlpha()
						+ " ambientVisible=" + (ambientView.getVisibility() == View.VISIBLE)
						+ " shadeVisible=" + (shadeView.getVisibility() == View.VISIBLE)
						+ " " + blurRenderer.describeState() + " "
						+ "brightness=" + dim.dimPercent
						+ " opacity=" + dim.dimScale
						+ " dimVisible=" + (dimView.getVisibility() == View.VISIBLE)
						+ " dimAlpha=" + dimView.getAlpha()
						+ " evidence=layer_state_not_presentation");
	}

	/**
	 * Rebuilds every tile for the current mode, picks the selection and shows it behind the
	 * dialog. The selection stays selectedKey when it is listed, otherwise falls to the first
	 * entry, or to null when the mode has no entries.
	 */
	public final void rebuildPicker(String selectedKey, boolean focusSelection) {
		if (picker == null) return;
		cancelLongPress();
		pickerFocusedView = null;
		// Each build gets a new pass number, which thumbnail tasks receive together with their
		// target view.
		var pass = ++pickerIndex;
		var catalog = settings.copyCatalog();
		LinkedHashMap images = catalog.dailyImages;
		ArrayList entries = new ArrayList<>();
		ArrayList all = catalog.allEntries();
		for (int index = 0; index < all.size(); index++) {
			ThemeInfo item = (ThemeInfo) all.get(index);
			// The built-in default never gets a tile, and only entries whose video flag equals
			// videoMode are listed.
			if (!"default".equals(item.themeId) && item.isVideo() == videoMode)
				entries.add(item);
		}
		boolean found = false;
		for (Object entry : entries)
			if (((ThemeInfo) entry).themeId.equals(selectedKey)) found = true;
		pickerSelected = found ? selectedKey
				: entries.isEmpty() ? null
				: ((ThemeInfo) entries.get(0)).themeId;
		// tileViews is cleared together with the row, so no key keeps pointing at a detached tile.
		pickerRow.removeAllViews();
		tileViews.clear();
		for (Object entry : entries) {
			var item = (ThemeInfo) entry;
			var key = item.themeId;
			var tile = new FrameLayout(activity);
			tile.setId(View.generateViewId());
			tile.setFocusable(true);
			tile.setContentDescription(item.getDisplayName(chinese));
			tile.setPadding(dp(5), dp(5), dp(5), dp(5));
			tile.setBackgroundDrawable(badgeBackground(false));
			var params = new LinearLayout.LayoutParams(dp(184), dp(147));
			params.rightMargin = dp(14);
			pickerRow.addView(tile, params);
			tileViews.put(key, tile);
			ImageView preview = new RoundedImageView2(ui, ui.context, ui.dp(5f));
			tile.addView(preview, new FrameLayout.LayoutParams(-1, dp(95)));
			// Video tiles show placeholder art with a play icon; a topMargin of (dp(95) - dp(18))
			// / 2 centers the 18 dp icon over the 95 dp preview.
			if (item.isVideo()) {
				preview.setImageBitmap(createPlaceholderArt());
				var icon = new ImageView(activity);
				var iconShape = new VectorIcon("play");
				iconShape.setColor(0xFFFFFFFF);
				icon.setImageDrawable(iconShape);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				var iconParams = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				iconParams.topMargin = (dp(95) - dp(18)) / 2;
				tile.addView(icon, iconParams);
			}
			if ("default".equals(key)) preview.setImageBitmap(createPlaceholderArt());
			else {
				// Thumbnails come from snapshotCache when present; otherwise a WorkTask on the
				// worker loads one, except for a daily entry whose image is not downloaded yet.
				var snapshotKey = settings.getCacheKey(key);
				var cachedPreview = (Bitmap) snapshotCache.get(snapshotKey);
				if (cachedPreview != null)
					preview.setImageBitmap(cachedPreview);
				else if (!"daily".equals(key) || settings.isDailyCached((WallpaperEntry) images.get(catalog.dailySource)))
					worker.execute(new WorkTask(this, item, snapshotKey, pass,
							preview, 10));
			}
			// Daily tile: placeholder art while the image is not downloaded, plus a corner badge
			// with the daily icon.
			if ("daily".equals(key)) {
				if (!settings.isDailyCached((WallpaperEntry) images.get(catalog.dailySource)))
					preview.setImageBitmap(createPlaceholderArt());
				var dailyCorner = new ImageView(activity);
				Drawable dailyIcon = new IconDrawable2(2);
				float iconSize = 18;
				dailyIcon.setBounds(0, 0, ui.dp(iconSize), ui.dp(iconSize));
				dailyCorner.setImageDrawable(dailyIcon);
				dailyCorner.setPadding(dp(7), dp(7), dp(7), dp(7));
				dailyCorner.setBackgroundDrawable(ui.createRoundedBackground(0xCC000000, 0, 100f, 0f));
				dailyCorner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				var cornerParams = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.RIGHT);
				cornerParams.setMargins(0, dp(7), dp(7), 0);
				tile.addView(dailyCorner, cornerParams);
			}
			var labelRow = createRow();
			var labelParams = new FrameLayout.LayoutParams(-1, dp(34), Gravity.BOTTOM);
			labelParams.leftMargin = dp(4);
			labelParams.rightMargin = dp(4);
			tile.addView(labelRow, labelParams);
			var label = ui.createTextView(item.getDisplayName(chinese), 12);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			labelRow.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
			// Badges mark the tile used as wallpaper and the tile used as screensaver.
			if (key.equals(catalog.current)) addBadge(labelRow, chinese ? "壁纸" : "Wall");
			// Loaded again for each tile; a null result from a read failure only means no saver
			// badge.
			var saver = loadScreensaver();
			if (saver != null && key.equals(saver.mediaId)) addBadge(labelRow, chinese ? "屏保" : "Saver");
			tile.setOnFocusChangeListener(new FocusChangeListener2(this, key, item, tile));
			tile.setOnClickListener(new ClickDispatcher(this, key, 14));
			tile.setOnLongClickListener(new LongClickAction(this, key, 1));
			tile.setOnKeyListener(new TileKeyListener(this, key, 1));
		}
		// With no entries a hint appears and catalog.lastFixed is shown behind the dialog.
		// Otherwise pickerSelected came from the list, so findEntry finds it: a video plays
		// without being applied and a still is shown animated.
		if (entries.isEmpty()) {
			var hint = ui.createTextView(chinese ? "\u4e0a\u4f20\u89c6\u9891\u4f5c\u4e3a\u52a8\u6001\u58c1\u7eb8" : "Upload a video wallpaper", 16);
			hint.setTextColor(0xB3FFFFFF);
			pickerRow.addView(hint);
			showWallpaper(null, settings.copyCatalog().lastFixed, false);
		} else if (catalog.findEntry(pickerSelected).isVideo()) {
			playVideo(pickerSelected, false, 0, null);
		} else showWallpaper(null, pickerSelected, true);
		updatePickerUi();
		if (focusSelection) focusSelected(pickerSelected);
	}

	/**
	 * Compares the store revision with the last one seen; on a change failedKeys is emptied and
	 * liveKey cleared.
	 */
	public final void checkDayChange() {
		var revision = settings.getRevision();
		if (revision != dayStamp) {
			dayStamp = revision;
			failedKeys.clear();
			liveKey = "";
		}
	}

	/**
	 * A video wallpaper is played unless it equals liveKey; in that case, as for stills,
	 * showWallpaper takes over.
	 */
	public final void reloadWallpaper() {
		var current = currentWallpaperKey();
		var entry = settings.getWallpaper(current);
		if (entry != null && entry.isVideo() && !current.equals(liveKey)) {
			playVideo(current, false, 0, null);
			return;
		}
		showWallpaper(null, current, false);
	}

	/**
	 * Order matters: the blur renderer wakes before applyBlurConfig, sound is chosen after active
	 * is set because shouldShowLiveCover requires it, capture restarts at once, and a cover still
	 * lying over a rendered video is revealed.
	 */
	public final void resume() {
		checkDayChange();
		// A video left with state 8 while the screen was inactive is cleared from liveKey, so
		// reloadWallpaper plays it again.
		if (!active && !liveKey.isEmpty() && highlightState == 8) {
			DiagnosticLog2.logInfo("wallpaper.video.recover",
					"wallpaper=" + Diagnostics.sanitizeProfileId(liveKey)
							+ " reason=interrupted_on_resume");
			liveKey = "";
		}
		// The first resume on the desktop arms the dim fade-in that maybeRotate performs.
		if (!active && !fadedIn && !screensaverMode) fadeInPending = true;
		active = true;
		blurRenderer.setSuspended(false);
		blurRenderer.refreshRenderEffect();
		blurRenderer.setActive(true);
		applyBlurConfig();
		reloadOnFocus = false;
		var playSound = shouldShowLiveCover();
		blurLayer.setSoundEnabled(playSound);
		transitioning = false;
		blurRenderer.setSuspended(false);
		reloadWallpaper();
		handler.removeCallbacks(capture);
		capture.run();
		if (blurLayer.rendered && revealAnimator == null && coverView.getAlpha() > 0f)
			revealCover(transitionId);
		playbackController.active = true;
		playbackController.refresh();
		playbackController.scheduleRefresh();
		scheduleRotation();
		logPhase("resume");
	}

	/**
	 * Runs the dim fade-in once, when armed by resume or when forced, and only on the plain
	 * desktop with no temporary media and no picker.
	 */
	public final void maybeRotate(boolean force) {
		if (active && temporaryMedia == null && picker == null
				&& (fadeInPending || force)) {
			fadeInPending = false;
			fadedIn = true;
			dimLayer.fadeIn(revealDelay);
		}
	}

	/**
	 * Fades the cover out over the video. Stale tokens, an unrendered video, an inactive, released
	 * or hidden screen return early; without window focus it goes on only while the picker dialog
	 * shows, since that dialog holds the focus then.
	 */
	public final void revealCover(int requestId) {
		if (requestId != transitionId || !blurLayer.rendered || !active
				|| released || !container.isShown()) return;
		if (!container.hasWindowFocus()
				&& (picker == null || !picker.isShowing())) return;
		DiagnosticLog2.logInfo("wallpaper.video.cover",
				"transition=" + requestId
						+ " phase=reveal_requested evidence=ready_callbacks_only");
		cancelRevealAnimator();
		var revealDuration = temporaryMedia == null && picker == null ? revealDelay : ANIM_MS;
		// A zero duration drops the cover in one step, but only when no frame wait is pending.
		if (revealDuration == 0) {
			if (coverCallback == null) {
				coverView.setAlpha(0f);
				blurRenderer.scheduleBlur();
				logPhase("reveal_complete");
			}
			return;
		}
		revealAnimator = ValueAnimator.ofFloat(coverView.getAlpha(), 0f);
		revealAnimator.setDuration(revealDuration);
		revealAnimator.addUpdateListener(new RevealAnimationListener(this, requestId));
		revealAnimator.start();
	}

	/**
	 * 15 gives "15 min" in English; 0 and 60 have their own wording.
	 */
	public final String formatMinutes(int minutes) {
		if (minutes == 0) return chinese ? "关闭" : "Off";
		if (minutes == 60) return chinese ? "1 小时" : "1 hour";
		return minutes + (chinese ? " 分钟" : " min");
	}

	public final LinearLayout createRow() {
		var pageRow = new LinearLayout(activity);
		pageRow.setOrientation(LinearLayout.HORIZONTAL);
		pageRow.setGravity(Gravity.CENTER_VERTICAL);
		return pageRow;
	}

	public final void addBadge(LinearLayout row, String text) {
		var label = ui.createTextView(text, 9);
		label.setTextColor(0xE6000000);
		label.setPadding(dp(4), dp(1), dp(4), dp(1));
		label.setBackgroundDrawable(ui.createRoundedBackground(
				0xE6FFFFFF, 0, 100f, 0f));
		var params = new LinearLayout.LayoutParams(-2, -2);
		params.leftMargin = dp(3);
		row.addView(label, params);
	}

	/**
	 * On success a rebuild updates the tile badges, or only the saver buttons are refreshed. On
	 * IOException the buttons are redrawn from what loadScreensaver returns and an error status is
	 * shown.
	 */
	public final void saveScreensaver(ScreensaverSettings settings, boolean refreshPicker) {
		try {
			screensaverStore.saveSettings(settings);
			if (refreshPicker) rebuildPicker(pickerSelected, false);
			else updateSaverButtons();
		} catch (IOException e) {
			updateSaverButtons();
			showStatus(chinese ? "\u5c4f\u4fdd\u8bbe\u7f6e\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4"
					: "Unable to save screensaver settings. Check storage.", 2);
		}
	}

	/**
	 * Decides whether video sound plays: only while active, then from the temporary media state,
	 * the screensaver mute flag, or on the desktop the sound setting when neither weather nor
	 * rotation is on.
	 */
	public final boolean shouldShowLiveCover() {
		var catalog = settings.copyCatalog();
		return active && (temporaryMedia != null ? temporaryReady && !temporaryLocked
				: screensaverMode ? !screensaverMuted
				: !catalog.weather && !catalog.rotating && catalog.sound);
	}

	/**
	 * Focus order of the screensaver row: set-saver button, each idle option, time, weather.
	 */
	public final ArrayList collectFocusTargets() {
		var targets = new ArrayList<>();
		targets.add(setSaverButton);
		targets.addAll(saverOptions.values());
		targets.add(timeButton);
		targets.add(weatherButton);
		return targets;
	}

	/**
	 * Example "3:7:2:false" means generation 3, transition 7, video epoch 2, no weather preview. A
	 * change in any part makes captured frames stored under the old value unusable.
	 */
	public final String cacheKey() {
		return generation + ":" + transitionId + ":" + blurLayer.requestEpoch
				+ ":" + (weatherPreviewing && isWeatherActive());
	}

	/**
	 * Null on a read failure; callers then hide saver badges and disable the saver controls.
	 */
	public final ScreensaverSettings loadScreensaver() {
		try {
			return screensaverStore.getSettingsFor(settings.copyCatalog());
		} catch (IOException e) {
			DiagnosticLog2.logFailure("screensaver.load.failed", e);
			return null;
		}
	}

	/**
	 * Marks a redraw as wanted; it completes at once only when maybeFinishRedraw's conditions
	 * hold, otherwise a later maybeFinishRedraw call completes it.
	 */
	public final void requestRedraw() {
		needsRedraw = true;
		maybeFinishRedraw();
	}

	/**
	 * The queued rotation is removed first, so at most one is pending. 15 minutes posts after 15 *
	 * 60 * 1000 = 900000 ms.
	 */
	public final void scheduleRotation() {
		handler.removeCallbacks(rotationTask);
		var catalog = settings.copyCatalog();
		if (active && !screensaverMode && temporaryMedia == null && catalog.rotating
				&& picker == null)
			handler.postDelayed(rotationTask,
					catalog.rotationMinutes * 60 * 1000L);
	}

	/**
	 * Source for the blur pass. With a video frame, the frame is composited with the cover,
	 * incoming, shade and glow views; otherwise the cover bitmap with shade and glow, or null when
	 * the cover holds no bitmap.
	 */
	public final Bitmap blurSnapshot(int width, int height, Bitmap override) {
		if (ProbeDiagnostics.tryAcquireProbe("wallpaper.frame_source", 1000L))
			DiagnosticLog2.logInfo("wallpaper.blur.source",
					"source=" + (override != null ? "video_snapshot" : "poster_fallback")
							+ " frame=" + (override != null ? "present" : "null")
							+ " outputGeneration=" + blurLayer.requestEpoch
							+ " preview=" + (picker != null)
							+ " wallpaper=" + Diagnostics.sanitizeProfileId(currentKey));
		if (override != null)
			return BlurController.captureBitmap(width, height, override,
					coverView, incomingView, shadeView, ambientView);
		var poster = coverView.getDrawable() instanceof BitmapDrawable drawable
				? drawable.getBitmap()
				: null;
		return poster == null ? null : BlurController.captureBitmap(width, height,
				poster, shadeView, ambientView);
	}

	/**
	 * In screensaver mode a set screensaverWallpaper takes precedence over the store's current
	 * wallpaper.
	 */
	public final String currentWallpaperKey() {
		return screensaverMode && screensaverWallpaper != null ? screensaverWallpaper : settings.getCurrentWallpaper();
	}

	/**
	 * Selected tiles get an opaque white border; the corner radius is dp(16) - dp(2) / 2.
	 */
	public final RoundedGradientDrawable badgeBackground(boolean selected) {
		var borderColor = selected ? 0xFFFFFFFF : 0x30FFFFFF;
		var drawable = ui.createRoundedBackground(
				0xE6000000, borderColor, 0f, 2f);
		drawable.setCornerRadius(dp(16) - dp(2) / 2f);
		return drawable;
	}

	/**
	 * Full restart: the effect and sound are refreshed first; when active the wallpaper reloads
	 * and the daily refresh and rotation restart, otherwise only the current wallpaper is shown.
	 */
	public final void restartPlayback() {
		if (released) return;
		checkDayChange();
		destroy();
		blurLayer.setSoundEnabled(shouldShowLiveCover());
		if (active) {
			reloadWallpaper();
			playbackController.active = true;
			playbackController.refresh();
			playbackController.scheduleRefresh();
			scheduleRotation();
			return;
		}
		showWallpaper(null, currentWallpaperKey(), false);
	}

	/**
	 * Writes the current cover to the shared cache on the worker. Skips when glass is off, a
	 * bitmap is missing, the poster is the one restored at startup, the key is not the current
	 * wallpaper, or it is the displayed key at an outdated revision.
	 */
	public final void cacheCover(String key, Bitmap poster, Bitmap snapshot) {
		if (!appState.isGlassEnabled() || poster == null || snapshot == null
				|| poster == restoredPoster
				|| !key.equals(settings.copyCatalog().current)
				|| key.equals(currentKey)
				&& !settings.getCacheKey(key).equals(currentRevision)) return;
		restoredPoster = null;
		var metrics = activity.getResources().getDisplayMetrics();
		var width = metrics.widthPixels;
		var height = metrics.heightPixels;
		var cacheKey = QuietTvBridge.buildCacheKey(
				settings, key, width, height);
		// The appState generation at call time goes along with the task.
		var generation = appState.generation;
		worker.execute(new BackdropTask(this, generation, key,
				cacheKey, width, height, poster, snapshot));
	}

	/**
	 * Builds and shows the picker dialog; does nothing while a picker exists or a transition is
	 * running.
	 */
	public final void showPicker() {
		if (picker != null || transitioning) return;
		runTransition(null);
		handler.removeCallbacks(rotationTask);
		pickerSelected = settings.copyCatalog().current;
		videoMode = settings.copyCatalog().isVideoCurrent();
		pickerOriginalState.clear();
		// Starts at 1 so videoLayer, child 0, stays visible behind the transparent dialog.
		for (var i = 1; i < container.getChildCount(); i++) {
			var child = container.getChildAt(i);
			pickerOriginalState.put(child, child.getVisibility());
			child.setVisibility(View.INVISIBLE);
		}
		picker = new PickerDialog(this, activity);
		// With picker set, applyBlurConfig treats this as an overlay: no blur, full brightness and
		// no fade-in.
		applyBlurConfig();
		picker.getOnBackPressedDispatcher().addCallback(picker,
				new DismissDialogCallback(this));
		picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pickerRoot = new FrameLayout(activity);
		var panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(36), dp(32), dp(36), dp(32));
		pickerRoot.addView(panel, new FrameLayout.LayoutParams(-1, -1));
		var header = createRow();
		var back = ui.createButton("", new PostTask2(this, 0));
		back.setPadding(dp(9), dp(9), dp(9), dp(9));
		back.setCompoundDrawables(ui.createIconDrawable(18, 0xFFFFFFFF, "arrow-left"), null, null, null);
		back.setBackgroundDrawable(RoundedButtonDrawable.create(0xA6000000, 0x38FFFFFF, ui.density, 100f));
		back.setContentDescription(chinese ? "\u8fd4\u56de\u684c\u9762" : "Back to home");
		header.addView(back, new LinearLayout.LayoutParams(dp(37), dp(37)));
		addSpacer(header, 13);
		var title = ui.createTextView(chinese ? "\u66f4\u6362\u58c1\u7eb8" : "Wallpaper Settings", 28);
		header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		var mediaMode = createRow();
		var selectorPadding = dp(4);
		mediaMode.setPadding(selectorPadding, selectorPadding, selectorPadding, selectorPadding);
		mediaMode.setBackgroundDrawable(ui.createRoundedBackground(
				0xE6000000, 0x38FFFFFF, 100f, 1f));
		stillButton = ui.createButton(chinese ? "\u9759\u6001\u58c1\u7eb8" : "Static", new PostTask2(this, 1));
		stillButton.setMinHeight(0);
		stillButton.setPadding(ui.dp(10f), 0, ui.dp(10f), 0);
		RoundedButtonDrawable.applyToTextView(stillButton, ui.density, 100f, 0, 0);
		videoButton = ui.createButton(chinese ? "\u52a8\u6001\u58c1\u7eb8" : "Video", new PostTask2(this, 2));
		videoButton.setMinHeight(0);
		videoButton.setPadding(ui.dp(10f), 0, ui.dp(10f), 0);
		RoundedButtonDrawable.applyToTextView(videoButton, ui.density, 100f, 0, 0);
		mediaMode.addView(stillButton, new LinearLayout.LayoutParams(dp(78), dp(30)));
		addSpacer(mediaMode, 4);
		mediaMode.addView(videoButton, new LinearLayout.LayoutParams(dp(78), dp(30)));
		// Explicit focus links keep D-pad movement between back and the two mode buttons.
		stillButton.setNextFocusLeftId(back.getId());
		stillButton.setNextFocusRightId(videoButton.getId());
		videoButton.setNextFocusLeftId(stillButton.getId());
		back.setNextFocusRightId(stillButton.getId());
		header.addView(mediaMode);
		addSpacer(header, 8);
		rotateButton = ui.createButton("", new PostTask2(this, 3));
		header.addView(rotateButton);
		enableVideoButton = ui.createButton("", new PostTask2(this, 4));
		header.addView(enableVideoButton);
		soundButton = ui.createButton("", new PostTask2(this, 5));
		header.addView(soundButton);
		filesButton = ui.createButton(chinese ? "\u672c\u5730 / U\u76d8" : "Files / USB", new PostTask2(this, 6));
		header.addView(filesButton);
		addSpacer(header, 8);
		uploadButton = ui.createButton(chinese ? "\u4e0a\u4f20\u58c1\u7eb8" : "Upload", new PostTask2(this, 7));
		uploadButton.setCompoundDrawables(
				ui.createIconDrawable(12, uploadButton.getCurrentTextColor(), "upload"),
				null, null, null);
		uploadButton.setCompoundDrawablePadding(ui.dp(7f));
		header.addView(uploadButton);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		for (var target : new TextView[]{rotateButton, enableVideoButton, soundButton, filesButton, uploadButton}) {
			// Height is 30 dp plus 4 dp above and below, matching the mode switch with its
			// padding.
			target.setLayoutParams(new LinearLayout.LayoutParams(-2, ui.dp(4f) * 2 + ui.dp(30f)));
			target.setBackgroundDrawable(new RoundedButtonDrawable(ui.density,
					100f, 0f, 0xFF000000, 0x38FFFFFF, false, false));
			target.setSingleLine(true);
			target.setMinHeight(0);
			target.setPadding(ui.dp(16f), 0, ui.dp(16f), 0);
			target.setCompoundDrawablePadding(ui.dp(4f));
		}
		panel.addView(header);
		panel.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
		detailRow = createRow();
		var info = new LinearLayout(activity);
		info.setOrientation(LinearLayout.VERTICAL);
		titleView = ui.createTextView("", 27);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		info.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
		subtitleView = ui.createTextView("", 12);
		subtitleView.setTextColor(0xB3FFFFFF);
		subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		subtitleView.setPadding(0, dp(7), 0, 0);
		info.addView(subtitleView, new LinearLayout.LayoutParams(-1, -2));
		detailRow.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
		var detailParams = new LinearLayout.LayoutParams(-1, -2);
		detailParams.setMargins(dp(4), 0, dp(4), dp(16));
		panel.addView(detailRow, detailParams);
		pickerScroll = new HorizontalScrollView(activity);
		pickerScroll.setHorizontalScrollBarEnabled(false);
		pickerScroll.setClipToPadding(false);
		pickerScroll.setClipChildren(false);
		pickerScroll.setFillViewport(false);
		pickerRow = createRow();
		pickerRow.setClipToPadding(false);
		pickerRow.setClipChildren(false);
		pickerRow.setGravity(Gravity.BOTTOM);
		pickerRow.setPadding(dp(4), dp(7), dp(4), 0);
		pickerScroll.addView(pickerRow);
		panel.addView(pickerScroll, new LinearLayout.LayoutParams(-1, dp(154)));
		var screensaver = createRow();
		screensaver.setPadding(dp(14), dp(4), dp(14), dp(4));
		screensaver.setBackgroundDrawable(ui.createRoundedBackground(
				0xD9000000, 0x28FFFFFF, 100f, .7f));
		setSaverButton = ui.createSmallButton(chinese ? "\u8bbe\u4e3a\u5c4f\u4fdd" : "Set saver",
				new PostTask2(this, 17));
		screensaver.addView(setSaverButton,
				new LinearLayout.LayoutParams(dp(chinese ? 88 : 95), dp(27)));
		addSpacer(screensaver, 16);
		var idle = ui.createTextView(chinese ? "\u81ea\u52a8\u8fdb\u5165" : "Idle", 11);
		idle.setTextColor(0xB3FFFFFF);
		idle.setSingleLine(true);
		screensaver.addView(idle);
		addSpacer(screensaver, 8);
		var idleSpeed = createRow();
		idleSpeed.setPadding(dp(2), dp(2), dp(2), dp(2));
		idleSpeed.setBackgroundDrawable(ui.createRoundedBackground(
				0x66000000, 0x00000000, 100f, 0f));
		saverOptions.clear();
		// Seven idle options; the "Off" button is wider than the minute buttons.
		for (var index = 0; index < 7; index++) {
			var minutes = ScreensaverSettings.IDLE_MINUTE_OPTIONS[index];
			var label = minutes == 0 ? (chinese ? "\u5173\u95ed" : "Off") : String.valueOf(minutes);
			// ActionTask carries the minute value of its option.
			var button = ui.createSmallButton(label, new ActionTask(minutes, 17, this));
			button.setContentDescription(minutes == 0 ? chinese ? "\u5173\u95ed\u81ea\u52a8\u8fdb\u5165\u5c4f\u4fdd" : "Disable automatic screensaver"
					: chinese ? minutes + " \u5206\u949f\u540e\u8fdb\u5165\u5c4f\u4fdd" : "Screensaver after " + minutes + " minutes");
			RoundedButtonDrawable.applyToTextView(button, density, 100f, 0, 0);
			saverOptions.put(minutes, button);
			button.setPadding(dp(9.6f), 0, dp(9.6f), 0);
			idleSpeed.addView(button,
					new LinearLayout.LayoutParams(dp(minutes == 0 ? 60 : 50), dp(23)));
		}
		screensaver.addView(idleSpeed);
		addSpacer(screensaver, 8);
		var minuteUnit = ui.createTextView(chinese ? "\u5206\u949f" : "min", 10);
		minuteUnit.setTextColor(0xB3FFFFFF);
		minuteUnit.setSingleLine(true);
		screensaver.addView(minuteUnit);
		addSpacer(screensaver, 16);
		timeButton = ui.createSmallButton(chinese ? "\u65f6\u95f4" : "Time", new PostTask2(this, 18));
		weatherButton = ui.createSmallButton(chinese ? "\u5929\u6c14" : "Weather", new PostTask2(this, 19));
		for (var target : new TextView[]{timeButton, weatherButton}) {
			target.setPadding(dp(9.6f), 0, dp(9.6f), 0);
			target.setBackgroundDrawable(RoundedButtonDrawable.create(
					0, 0, density, 100f));
			screensaver.addView(target, new LinearLayout.LayoutParams(-2, dp(27)));
			if (target == timeButton) addSpacer(screensaver, 12);
		}
		var controls = collectFocusTargets();
		// Left and right stop at the ends through the clamped indexes, and down points to the
		// button itself, so this row is the bottom edge.
		for (var i = 0; i < controls.size(); i++) {
			var target = (TextView) controls.get(i);
			target.setNextFocusLeftId(((TextView) controls.get(Math.max(0, i - 1))).getId());
			target.setNextFocusRightId(((TextView) controls.get(Math.min(controls.size() - 1, i + 1))).getId());
			target.setNextFocusDownId(target.getId());
		}
		var screensaverParams = new LinearLayout.LayoutParams(-2, -2);
		screensaverParams.gravity = Gravity.CENTER_HORIZONTAL;
		screensaverParams.topMargin = dp(16);
		panel.addView(screensaver, screensaverParams);
		picker.setContentView(pickerRoot);
		picker.setOnDismissListener(new DismissHandler3(15, this));
		var window = picker.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(0x00000000));
			// Immersive flags let the dialog cover the whole screen, including the navigation
			// area.
			window.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			// No window dim, so the wallpaper behind keeps its brightness.
			window.setDimAmount(0);
		}
		shadeView.setBackgroundDrawable(new ShadeDrawable(1));
		picker.show();
		// Layout is set after show, once the dialog window is up.
		if (window != null) window.setLayout(-1, -1);
		// Tiles are built last, with the dialog showing, and focus goes to the selected tile.
		rebuildPicker(pickerSelected, true);
	}

	/**
	 * Called on appState changes: ends any fade, bumps generation so old captures stop matching,
	 * drops the captured frame and snapshots, then reloads when active and reports status.
	 */
	@Override
	public final void onEvent() {
		if (released) return;
		ValueAnimator animator = fadeAnimator;
		if (animator != null) {
			animator.end();
			fadeAnimator = null;
		}
		generation++;
		handler.removeCallbacks(hideTask);
		captureScheduled = false;
		frameSnapshot = null;
		coverSource = null;
		Bitmap bitmap = capturedFrame;
		if (bitmap != null) {
			bitmap.recycle();
			capturedFrame = null;
		}
		capturedFrameKey = "";
		if (active)
			reloadWallpaper();
		if (pendingCallback != null) pendingCallback.run();
		reportStatus();
	}

	/**
	 * Installs a decoded poster. changed is false only when snapshot, key and revision all equal
	 * what is shown, so re-applying the same poster skips requestRedraw. Without a poster and with
	 * an empty cover the glow returns. A callback, when given, replaces the default runTransition.
	 */
	public final void applyPoster(String key, Bitmap poster, Bitmap snapshot, String revision, Runnable callback) {
		var changed = !(coverSource == snapshot && key.equals(currentKey) && revision.equals(currentRevision));
		if (poster != null) {
			coverView.setImageBitmap(poster);
			coverSource = appState.isGlassEnabled() ? snapshot : null;
			ambientView.setVisibility(View.INVISIBLE);
			shadeView.setVisibility(View.VISIBLE);
		} else if (coverView.getDrawable() == null) {
			ambientView.setVisibility(View.VISIBLE);
			ambientView.animateTo(backgroundColor);
			shadeView.setVisibility(View.INVISIBLE);
		}
		incomingView.setImageDrawable(null);
		incomingView.setAlpha(0f);
		frameSnapshot = null;
		currentKey = key;
		currentRevision = revision;
		blurRenderer.onSourceChanged();
		resetState();
		maybeRotate(false);
		if (changed) requestRedraw();
		cacheCover(key, poster, snapshot);
		if (callback != null) {
			callback.run();
			return;
		}
		runTransition(null);
	}

	/**
	 * Removes the press highlight of the held tile and resets the long-press counters.
	 */
	public final void cancelLongPress() {
		handler.removeCallbacks(clearHighlightTask);
		View view = (View) tileViews.get(pressedKey);
		if (view != null) view.setPressed(false);
		pressedKey = null;
		pressTicks = 0;
		longPressed = false;
	}

	/**
	 * Acts only with a backdrop and weather active; the glow hides and the shade shows over the
	 * backdrop.
	 */
	public final void showWeatherBackdrop() {
		if (backdrop != null && isWeatherActive()) {
			backdropView.setVisibility(View.VISIBLE);
			ambientView.setVisibility(View.INVISIBLE);
			shadeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes whichever frame wait waitForFrame registered: the draw-listener remover or, from
	 * Build.VERSION_CODES.Q on, the frame-commit callback. Removal is skipped on a dead observer,
	 * but the fields are cleared either way.
	 */
	public final void cancelCoverWait() {
		coverCallback = null;
		ViewTreeObserver treeObserver = observer;
		if (treeObserver != null && treeObserver.isAlive()) {
			TaskRunnable2 remover = observerRemover;
			if (remover != null) remover.run();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				TransitionRunnable callback = frameCommitCallback;
				if (callback != null) observer.unregisterFrameCommitCallback(callback);
			}
		}
		observer = null;
		observerRemover = null;
		frameCommitCallback = null;
	}

	/**
	 * Plays a video key, ignoring missing or non-video entries and calls while inactive or
	 * transitioning. A repeat for the pending key with the same source only merges the apply flag;
	 * otherwise a new transitionId is taken and showWallpaper receives a WorkTask carrying it.
	 */
	public final void playVideo(String key, boolean apply, int slot, Runnable callback) {
		var entry = settings.copyCatalog().findEntry(key);
		if (entry == null || !entry.isVideo() || !active || transitioning) return;
		applySlot = slot;
		if (key.equals(pendingKey) && blurLayer.isSameSource(key)) {
			// The non-short-circuit OR keeps an earlier apply request alive; it is consumed right
			// away when the video is already rendered.
			if ((applyWhenReady = apply | applyWhenReady) && blurLayer.rendered) {
				applyWhenReady = false;
				applyVideoWallpaper(key);
			}
			if (callback != null) callback.run();
			return;
		}
		cancelRevealAnimator();
		pendingAction = null;
		liveKey = "";
		pendingKey = key;
		applyWhenReady = apply;
		var request = ++transitionId;
		showWallpaper(new WorkTask(this, request, callback, entry, key, 12), key, false);
	}

	/**
	 * Drops the capture backend and request flags, removes a pending draw listener and passes null
	 * to the preview's postRender.
	 */
	public final void resetCapture() {
		backend = null;
		captureStarted = false;
		statusSent = false;
		TaskRunnable2 remover = drawCallbackRemover;
		if (remover != null) {
			remover.run();
			drawCallbackRemover = null;
		}
		if (preview != null) preview.postRender(null);
	}

	/**
	 * Starts a new transition: pending video state is cleared, then waitForFrame wraps the
	 * callback, using the slow frame wait only while a video shows.
	 */
	public final void runTransition(Runnable callback) {
		transitionId++;
		pendingKey = "";
		applyWhenReady = false;
		applySlot = 0;
		pendingAction = null;
		waitForFrame(new TaskRunnable2(this, callback, 24), blurLayer.isShowing());
	}

	/**
	 * Leaves temporary media mode. If there was any, reloadOnFocus makes the next focus gain
	 * reload the wallpaper; blur settings and the desktop shade come back and sound stops.
	 */
	public final void clearTemporaryMedia() {
		reloadOnFocus |= temporaryMedia != null;
		temporaryMedia = null;
		temporaryLocked = false;
		temporaryReady = false;
		applyBlurConfig();
		blurLayer.setSoundEnabled(false);
		shadeView.setBackgroundDrawable(new ShadeDrawable(0));
	}

	public final ToggleDrawable2 createToggleIcon(boolean on) {
		var icon = new ToggleDrawable2(this, on);
		icon.setBounds(0, 0, dp(28), dp(16));
		return icon;
	}

	/**
	 * Cancels and detaches the reveal animator and clears it, so resume and onFocusChanged may
	 * start a new reveal.
	 */
	public final void cancelRevealAnimator() {
		ValueAnimator animator = revealAnimator;
		if (animator != null) {
			animator.cancel();
			revealAnimator.removeAllUpdateListeners();
			revealAnimator = null;
		}
	}

	/**
	 * Chooses what feeds the blur renderer: the GPU effect once it has reported a frame, else a
	 * rendered video when not progressive. The renderer is reconfigured only when that choice or
	 * its source changes; effect renderState 0 maps to source -1 and 2 to -3.
	 */
	public final void updateBlurState() {
		if (blurRenderer == null) return;
		WallpaperTextureView effect;
		var effectShown = active && effectActive && (effect = preview) != null && effect.frameReported;
		var renderer = blurRenderer;
		var enabled = effectShown || blurLayer.isShowing() && blurLayer.rendered && !progressive();
		var source = effectShown ? -1 - preview.renderState : blurLayer.requestEpoch;
		if (!renderer.destroyed && (renderer.renderEffect != enabled || renderer.sourceVersion != source)) {
			renderer.renderEffect = enabled;
			renderer.sourceVersion = source;
			renderer.generation++;
			renderer.trace("source", "reason=backend_or_output_generation");
			// From API 31 a native blur radius is applied, zero for the bitmap backend.
			if (Build.VERSION.SDK_INT >= 31)
				BlurUtil.applyBlur(renderer.host, !renderer.isBitmapBackend() ? renderer.blurRadius : 0);
			if (!renderer.isBitmapBackend()) renderer.hideViews();
			else renderer.updateViews();
			renderer.scheduleBlur();
		}
	}

	/**
	 * Screensaver handshake with the capture backend, run at most once per request. It returns
	 * while weather, video or still content is not ready, reports a status instead when content is
	 * unavailable, and otherwise marks captureStarted and renders through the effect view or the
	 * container.
	 */
	public final void reportStatus() {
		if (!screensaverMode || backend == null || !active || released || statusSent || captureStarted) return;
		if (!pendingStatus.isEmpty()) {
			statusState(pendingStatus);
			return;
		}
		var catalog = settings.copyCatalog();
		var key = currentWallpaperKey();
		// A daily image not yet downloaded is judged as its local fallback or the default, as
		// showWallpaper displays it.
		if ("daily".equals(key) && !settings.isDailyCached((WallpaperEntry) catalog.dailyImages.get(catalog.dailySource)))
			key = catalog.getDailyLocalOrDefault();
		var entry = catalog.findEntry(key);
		if (isWeatherActive()) {
			WeatherReport snapshot = new HomePrefs(activity, 3).getCachedWeather(chinese);
			if (preview == null || !failedEffect.isEmpty() || snapshot == null || !snapshot.isFresh(System.currentTimeMillis())) {
				statusState(chinese ? "\u5929\u6c14\u6548\u679c\u6682\u4e0d\u53ef\u7528\uff0c\u9884\u89c8\u672a\u540c\u6b65"
						: "Weather preview unavailable");
				return;
			}
			if (!effectActive || !weatherPreviewing) return;
		} else if (entry != null && entry.isVideo()) {
			// A video with a recorded state reports that state instead of capturing.
			if (key.equals(liveKey)) {
				statusState(StatusCodes.buildErrorMessage(highlightState, chinese));
				return;
			}
			if (!key.equals(pendingKey) || !blurLayer.rendered) return;
		} else {
			if (entry == null && !"default".equals(key)) {
				statusState(chinese ? "\u80cc\u666f\u7d20\u6750\u4e0d\u53ef\u7528" : "Background media unavailable");
				return;
			}
			// A still must be the shown key at its current revision; the default needs no revision
			// match.
			if (!key.equals(currentKey) || !settings.getCacheKey(key).equals(currentRevision) && !"default".equals(key)) return;
			if (!failedEffect.isEmpty() && progressive() && wallpaperBlur > 0) {
				statusState(chinese ? "\u80cc\u666f\u6548\u679c\u6682\u4e0d\u53ef\u7528\uff0c\u9884\u89c8\u672a\u540c\u6b65"
						: "Background effect unavailable");
				return;
			}
			if (effectActive && !weatherPreviewing) return;
		}
		// Set before rendering, so further calls for this request return early.
		captureStarted = true;
		var request = captureRequest;
		if (effectActive && preview != null) {
			preview.postRender(new DeferredAction4(this, request, 2));
			return;
		}
		render(request);
	}

	/**
	 * Applies blur, layer scale, effect level and dim for the current scope. Overlays, meaning
	 * temporary media or the picker, turn blur off and force full brightness.
	 */
	public final void applyBlurConfig() {
		var overlay = temporaryMedia != null || picker != null;
		var progressive = progressive();
		var trace = "scope=" + (temporaryMedia != null ? "temporary_media" : picker != null ? "picker_preview" : "desktop")
				+ " configuredFirst=" + wallpaperBlur
				+ " configuredSecond=" + secondBlur
				+ " appliedFirst=" + (overlay ? 0 : wallpaperBlur)
				+ " appliedSecond=" + (overlay ? 0 : secondBlur);
		// Logged only when the values change, so repeated calls add no log lines.
		if (!trace.equals(lastTrace)) {
			lastTrace = trace;
			DiagnosticLog2.logInfo("wallpaper.blur.context",
					TextJoin.concat(trace, " progress=").append(progress).append(" persistence=caller_values").toString());
		}
		float scale;
		if (Build.VERSION.SDK_INT >= 31 && !overlay && blurLayer.isShowing()) {
			WallpaperVideoSurface surface = blurLayer.session;
			// Scale 2 needs API 31, the desktop, a shown video on a texture view or with no
			// surface yet, non-progressive mode and renderBlur above zero.
			scale = (surface == null || surface.useTextureView) && !progressive && renderBlur > 0 ? 2f : 1f;
		} else {
			scale = 1f;
		}
		if (videoLayer.getScaleX() != scale) {
			videoLayer.setScaleX(scale);
			videoLayer.setScaleY(scale);
			videoLayer.requestLayout();
		}
		updateBlurState();
		var video = blurLayer;
		// progress 0.5 with wallpaperBlur 30 gives 15; the level is clamped to 0..100 and stored
		// on blurLayer.
		var round = Math.round((1f - progress) * wallpaperBlur);
		var useProgressive = !overlay && progressive && QuietTvUtils.supportsOpenGlEs3(video.activity);
		var level = video.retryCount = Math.max(0, Math.min(100, round));
		// Same mode as before: only the effect view's opacity is updated.
		if (video.requireFocus == useProgressive) {
			WallpaperVideoSurface surface = video.session;
			if (surface != null && surface.view instanceof WallpaperTextureView effectView)
				effectView.setOpacity(level);
		} else {
			video.requireFocus = useProgressive;
			if (video.enabled && video.session != null) {
				// The output is dropped under a new epoch and rebuilt for the new mode.
				video.releaseSurface(true);
				video.ensureSession();
			}
		}
		// In progressive mode the first pass gets 0, and destroy applies that amount as the effect
		// view's opacity instead.
		if (overlay) blurRenderer.applyBlur(0f, 0, 0);
		else blurRenderer.applyBlur(progress, progressive ? 0 : wallpaperBlur, secondBlur);
		// Refreshes the GPU effect with the new settings.
		destroy();
		var dim = dimLayer;
		// brightness 10 becomes 20, overlays force 100, and applyDim runs only on a change.
		var clamped = Math.max(20, Math.min(100, overlay ? 100 : brightness));
		if (clamped != dim.dimPercent) {
			dim.dimPercent = clamped;
			dim.applyDim();
		}
		if (overlay) {
			fadeInPending = false;
			dimLayer.cancelAnimation();
		}
	}

	/**
	 * Saves the video as wallpaper, in a rotation slot or as fixed, then refreshes the cover cache
	 * and picker and reschedules rotation; a slotted save shows no message. On IOException the
	 * transition resets, the stored wallpaper reloads and an error shows.
	 */
	public final void applyVideoWallpaper(String key) {
		try {
			playbackController.cancel();
			var slot = applySlot;
			var slotted = slot > 0;
			if (slotted) settings.setRotation(slot, key, true);
			else settings.setFixed(key);
			applySlot = 0;
			if (key.equals(currentKey) && coverView.getDrawable() instanceof BitmapDrawable drawable)
				cacheCover(key, drawable.getBitmap(), coverSource);
			// Focus returns to the tile only if it had focus before the rebuild.
			if (picker != null)
				rebuildPicker(key, tileViews.get(key) != null && ((View) tileViews.get(key)).hasFocus());
			scheduleRotation();
			if (!slotted)
				showStatus(chinese ? "\u5df2\u5e94\u7528\u52a8\u6001\u58c1\u7eb8" : "Video wallpaper applied", 1);
		} catch (IOException e) {
			runTransition(null);
			reloadWallpaper();
			scheduleRotation();
			showStatus(chinese ? "\u58c1\u7eb8\u8bbe\u7f6e\u4fdd\u5b58\u5931\u8d25" : "Unable to save wallpaper settings", 2);
		}
	}

	/**
	 * Refreshes the GPU effect after state changes: chooses the weather effect, the progressive
	 * image effect or none, and feeds the preview. Needs a preview and an unreleased screen.
	 */
	public final void destroy() {
		var store = settings;
		var incoming = incomingView;
		var cover = coverView;
		View ambient = ambientView;
		View layer = videoLayer;
		if (preview == null || released || ambient == null) return;
		var overlay = temporaryMedia != null || picker != null;
		var weather = isWeatherActive();
		WeatherReport snapshot = weather ? new HomePrefs(activity, 3).getCachedWeather(chinese) : null;
		// Weather counts only with a fresh cached report.
		if (snapshot == null || !snapshot.isFresh(System.currentTimeMillis())) weather = false;
		var effect = weather ? "weather" : "image";
		var entry = store.getWallpaper(currentWallpaperKey());
		var still = entry == null || !entry.isVideo();
		// The image effect is wanted only on the desktop, in progressive mode, with blur above 0,
		// a fade below 1 and a still wallpaper.
		var wanted = weather || !overlay && progressive() && wallpaperBlur > 0 && progress < 1f && still;
		if (!weather) backdropView.setVisibility(View.GONE);
		// A still that is not yet the displayed key keeps the effect off until showWallpaper makes
		// it current.
		if (!weather && still && !currentWallpaperKey().equals(currentKey)) {
			effectActive = false;
			hidePreview();
			return;
		}
		// No need for an effect, or a kind that already failed, hides the preview.
		if (!wanted || failedEffect.equals(effect)) {
			effectActive = false;
			hidePreview();
			return;
		}
		if (weather && !weatherPreviewing) showWeatherBackdrop();
		// While inactive the preview window stays inactive and the rest waits for the next call.
		if (!active) {
			preview.setWindowActive(false);
			return;
		}
		activeEffect = effect;
		effectActive = true;
		(preview.container != null ? preview.container : preview).setVisibility(View.VISIBLE);
		// Opacity uses the same (1 - progress) * wallpaperBlur level as applyBlurConfig; overlays
		// get 0.
		preview.setOpacity(!overlay && progressive() ? Math.round((1f - progress) * wallpaperBlur) : 0);
		if (weather) {
			if (weatherPreviewing) {
				ambient.setVisibility(View.INVISIBLE);
				shadeView.setVisibility(View.VISIBLE);
			}
			boolean celsius;
			// The flag passed to SunPosition.compute comes from temporary media first, then the
			// screensaver, then the store under its lock.
			if (temporaryMedia != null) celsius = temporaryCelsius;
			else if (screensaverMode) celsius = screensaverCelsius;
			else {
				synchronized (store) {
					celsius = store.catalog.weatherDayNight;
				}
			}
			preview.setSource(snapshot.weatherIcon,
					SunPosition.compute(System.currentTimeMillis(), snapshot.latitude, snapshot.longitude, celsius), snapshot.detail);
			weatherKey = weatherSignature();
		} else {
			preview.setSource("", null, WeatherData.EMPTY);
			// While a video shows and a video key is still pending, no image is captured, since
			// the cover is about to change.
			if (blurLayer.isShowing() && !pendingKey.isEmpty()) return;
			var signature = System.identityHashCode(cover.getDrawable()) + ":"
					+ System.identityHashCode(incoming.getDrawable()) + ":" + cover.getAlpha() + ":"
					+ incoming.getAlpha() + ":" + effectRevision;
			if (!signature.equals(effectSignature) && layer.getWidth() > 0) {
				Bitmap bitmap = null;
				try {
					if (cover.getDrawable() != null) {
						// With a cover, the cover and incoming views are captured at no more than
						// 1280x720.
						var width = Math.min(1280, layer.getWidth());
						var height = Math.min(720, layer.getHeight());
						bitmap = BlurController.captureBitmap(width, height, null, new View[]{cover, incoming});
					} else {
						// Without a cover the glow is drawn at a width of at most 960 keeping the
						// aspect ratio; a 1920x1080 layer gives 960x540.
						var width = Math.min(960, layer.getWidth());
						var height = Math.max(1, Math.round((float) (layer.getHeight() * width) / layer.getWidth()));
						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						var canvas = new Canvas(bitmap);
						canvas.scale((float) width / Math.max(1, ambient.getWidth()),
								(float) height / Math.max(1, ambient.getHeight()));
						ambient.draw(canvas);
					}
					preview.setFrame(bitmap);
					effectSignature = signature;
				} catch (RuntimeException | OutOfMemoryError e) {
					// A failure records the kind in failedEffect so it is not started again; the
					// bitmap is recycled in finally either way.
					DiagnosticLog2.logFailure("wallpaper.gpu.image_failed", e);
					failedEffect = effect;
					effectActive = false;
					hidePreview();
				} finally {
					if (bitmap != null) bitmap.recycle();
				}
			}
		}
		preview.setWindowActive(active);
		updateBlurState();
	}

	/**
	 * Delete confirmation for a user item in the picker. A non-zero holdKey means it opened from a
	 * held key; KeyGuardListener receives the holding flag, key code and event time. The message
	 * adds a note when the item is current, depending on video, rotation or fixed use.
	 */
	public final void confirmDelete(int holdKey, long eventTime, String key) {
		if (picker == null || deleteDialog != null && deleteDialog.isShowing()) return;
		var catalog = settings.copyCatalog();
		var entry = catalog.findEntry(key);
		if (entry == null || !entry.isUserTheme()) return;
		runTransition(null);
		var keys = getFocusableKeys();
		var index = keys.indexOf(key);
		// One-element array shared with the listeners, which may read or replace the target key.
		String[] target = {key};
		var confirm = new KeyAwareDialog(activity);
		var zh = chinese;
		confirm.setTitle(new StringBuilder().append(zh ? "\u5220\u9664\u300c" : "Delete \u201c").append(entry.getDisplayName(zh))
				.append(zh ? "\u300d\uff1f" : "\u201d?").toString());
		confirm.setMessage((zh
				? "\u5220\u9664\u7535\u89c6\u4e2d\u4fdd\u5b58\u7684\u58c1\u7eb8\uff0c\u624b\u673a\u6216\u7535\u8111\u4e2d\u7684\u539f\u6587\u4ef6\u4e0d\u53d7\u5f71\u54cd\u3002"
				: "Delete this TV copy. The original on your phone or computer is unchanged.")
				.concat(entry.themeId.equals(catalog.current)
				? entry.isVideo()
				? zh ? "\n\u5220\u9664\u540e\u6062\u590d\u4e4b\u524d\u7684\u9759\u6001\u58c1\u7eb8\u3002"
				: "\nRestores your previous static wallpaper."
				: catalog.rotating
				? zh
				? "\n\u5c06\u5207\u6362\u5230\u4e0b\u4e00\u5f20\u6709\u6548\u56fe\u7247\uff1b\u4e0d\u8db3\u4e24\u5f20\u65f6\u5173\u95ed\u8f6e\u64ad\u3002"
				: "\nSwitch to the next available photo; stop slideshow below two images."
				: zh
				? "\n\u8fd9\u5f20\u58c1\u7eb8\u6b63\u5728\u4f7f\u7528\uff0c\u5220\u9664\u540e\u5207\u6362\u5230\u5185\u7f6e\u58c1\u7eb8\u3002"
				: "\nThis wallpaper is in use. Deleting it switches to the built-in wallpaper." : ""));
		// Buttons start with null listeners; the real click listeners are attached after show(),
		// once the buttons can be fetched from the shown dialog.
		confirm.setButton(-2, zh ? "\u53d6\u6d88" : "Cancel", (DialogInterface.OnClickListener) null);
		confirm.setButton(-1, zh ? "\u5220\u9664" : "Delete", (DialogInterface.OnClickListener) null);
		boolean[] holding = {holdKey != 0};
		confirm.setOnKeyListener(new KeyGuardListener(holding, holdKey, eventTime));
		confirm.setOnDismissListener(new DeleteDismissListener(this, confirm, target, 2));
		deleteDialog = confirm;
		confirm.show();
		RoundedButtonDrawable.styleDialog(confirm, density, new WallpaperCommand(this, 4), worker);
		View cancel = confirm.getButton(-2);
		cancel.setOnClickListener(new CancelClickListener(this, confirm));
		// Posted, so it runs on the cancel button after the dialog's layout pass.
		cancel.post(new TaskRunnable2(confirm, cancel, 27));
		confirm.getButton(-1).setOnClickListener(new OptionClickListener(this, entry, keys, target, index, confirm));
	}

	/**
	 * Refreshes the screensaver row. Every control is disabled when settings fail to load, and
	 * set-saver is also disabled when nothing is selected or the selection already is the saver.
	 */
	public final void updateSaverButtons() {
		if (setSaverButton == null) return;
		var saver = loadScreensaver();
		var loaded = saver != null;
		for (var target : collectFocusTargets())
			((TextView) target).setEnabled(loaded);
		var current = loaded && saver.mediaId.equals(pickerSelected);
		setSaverButton.setText(current ? chinese ? "\u5f53\u524d\u5c4f\u4fdd" : "Current saver"
				: chinese ? "\u8bbe\u4e3a\u5c4f\u4fdd" : "Set saver");
		setSaverButton.setEnabled(loaded && pickerSelected != null && !current);
		for (Map.Entry entry : (Set<Map.Entry>) saverOptions.entrySet()) {
			var minutes = ((Integer) entry.getKey()).intValue();
			var selected = loaded && saver.idleMinutes == minutes;
			var option = (TextView) entry.getValue();
			option.setSelected(selected);
			option.setText(CheckLabelDrawable.labelWithCheck(minutes == 0 ? chinese ? "\u5173\u95ed" : "Off"
					: String.valueOf(entry.getKey()), selected, density));
		}
		for (var view : new TextView[]{timeButton, weatherButton}) {
			var on = loaded && (view == timeButton ? saver.showTime : saver.showWeather);
			Drawable drawable = createToggleIcon(on);
			drawable.setBounds(0, 0, dp(22), dp(13));
			view.setCompoundDrawables(null, null, drawable, null);
			view.setCompoundDrawablePadding(dp(6));
			view.setContentDescription((view == timeButton
					? chinese ? "\u5c4f\u4fdd\u65f6\u95f4" : "Screensaver time"
					: chinese ? "\u5c4f\u4fdd\u5929\u6c14" : "Screensaver weather")
					+ (on ? chinese ? "\uff0c\u5f00" : ", on" : chinese ? "\uff0c\u5173" : ", off"));
		}
	}

	/**
	 * The effect view is inserted right after backdropView, so it draws above cover and backdrop
	 * but below the shade and glow added later.
	 */
	public final void addPreview() {
		var callbacks = new QuietTvBridge(12, this);
		preview = new WallpaperTextureView(activity, callbacks, null);
		(preview.container != null ? preview.container : preview).setAlpha(0f);
		(preview.container != null ? preview.container : preview).setVisibility(View.GONE);
		View effectView = preview.container != null ? preview.container : preview;
		ViewGroup layer = videoLayer;
		layer.addView(effectView, layer.indexOfChild(backdropView) + 1, new FrameLayout.LayoutParams(-1, -1));
	}

	/**
	 * Builds "cacheKey:fetchedAt:flag:fresh", with fetchedAt 0 when no report exists; scaledPoster
	 * and destroy compare or store it.
	 */
	public final String weatherSignature() {
		var repository = new HomePrefs(activity, 3);
		WeatherReport snapshot = repository.getCachedWeather(chinese);
		var builder = new StringBuilder().append(repository.buildCacheKey(chinese)).append(":")
				.append(snapshot == null ? 0L : snapshot.fetchedAt).append(":");
		var store = settings;
		boolean celsius;
		synchronized (store) {
			celsius = store.catalog.weatherDayNight;
		}
		return builder.append(celsius).append(":")
				.append(snapshot != null && snapshot.isFresh(System.currentTimeMillis())).toString();
	}

	/**
	 * Never true while the picker is open. Temporary media uses temporaryLocked, the screensaver
	 * its own flag, otherwise the store, and the weather component must be ready.
	 */
	public final boolean isWeatherActive() {
		return picker == null && (temporaryMedia != null ? temporaryLocked : screensaverMode ? screensaverWeather : settings.isWeatherActive())
				&& ComponentManager.getInstance(activity).isReady("weather");
	}

	/**
	 * Teardown: listeners are removed first, capture is reset before released is set, executors
	 * and handlers stop, and bitmaps and callbacks are dropped.
	 */
	public final void release() {
		ComponentManager.getInstance(activity).listeners.remove(configListener);
		appState.removeListener(this);
		resetCapture();
		released = true;
		if (preview != null) preview.release();
		dimLayer.cancelAnimation();
		var renderer = blurRenderer;
		renderer.destroyed = true;
		renderer.setActive(false);
		renderer.executor.shutdownNow();
		renderer.hideViews();
		if (Build.VERSION.SDK_INT >= 31)
			BlurUtil.applyBlur(renderer.host, 0);
		TaskRunnable2 remover = windowBackgroundRemover;
		if (remover != null) {
			remover.run();
			windowBackgroundRemover = null;
			// The window background is cleared only when the constructor set one.
			activity.getWindow().setBackgroundDrawable(null);
		}
		generation++;
		pendingAction = null;
		cancelCoverWait();
		cancelRevealAnimator();
		blurLayer.destroy();
		restoredPoster = null;
		var playback = playbackController;
		playback.stop();
		playback.executor.shutdownNow();
		playback.mainHandler.removeCallbacksAndMessages(null);
		var uploads = mediaStore;
		uploads.closeSession("release");
		uploads.uploadExecutor.shutdown();
		// shutdownNow drops queued worker tasks that have not started.
		worker.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		ValueAnimator animator = fadeAnimator;
		if (animator != null) {
			animator.cancel();
			fadeAnimator.removeAllUpdateListeners();
		}
		coverView.setImageDrawable(null);
		incomingView.setImageDrawable(null);
		backdropView.setImageDrawable(null);
		backdrop = null;
		Bitmap bitmap = cachedPoster;
		if (bitmap != null) {
			bitmap.recycle();
			cachedPoster = null;
		}
		coverSource = null;
		frameSnapshot = null;
		pendingCallback = null;
		redrawCallback = null;
		capturedFrame = null;
		snapshotCache.evictAll();
	}

	/**
	 * Losing focus during a frame wait, with no picker showing, runs the wait's callback at once.
	 * Gaining focus reloads if flagged, runs one deferred action and resumes a cover reveal that
	 * stalled.
	 */
	public final void onFocusChanged(boolean hasFocus) {
		if (!hasFocus && coverCallback != null && (picker == null || !picker.isShowing())) {
			DiagnosticLog2.logInfo("wallpaper.video.cover",
					"transition=" + transitionId + " phase=window_obscured evidence=state_only");
			coverCallback.run();
		}
		if (hasFocus && active && reloadOnFocus) {
			reloadOnFocus = false;
			reloadWallpaper();
		}
		if (hasFocus) {
			var action = pendingAction;
			if (action != null) {
				pendingAction = null;
				action.run();
			}
		}
		if (hasFocus && active && blurLayer.rendered && revealAnimator == null
				&& coverView.getAlpha() > 0f)
			revealCover(transitionId);
		logPhase(hasFocus ? "focus_gain" : "focus_loss");
	}

	/**
	 * Refreshes the picker header, details and focus links from the catalog and the current
	 * selection.
	 */
	public final void updatePickerUi() {
		if (picker == null) return;
		var catalog = settings.copyCatalog();
		var current = catalog.findEntry(pickerSelected);
		updateSaverButtons();
		stillButton.setSelected(!videoMode);
		videoButton.setSelected(videoMode);
		soundButton.setVisibility(videoMode ? View.VISIBLE : View.GONE);
		soundButton.setText(chinese ? "\u58f0\u97f3" : "Sound");
		soundButton.setCompoundDrawables(createToggleIcon(catalog.sound), null, null, null);
		soundButton.setCompoundDrawablePadding(dp(7));
		soundButton.setContentDescription(catalog.sound
				? chinese ? "\u58c1\u7eb8\u58f0\u97f3\uff0c\u5f00" : "Wallpaper sound, on"
				: chinese ? "\u58c1\u7eb8\u58f0\u97f3\uff0c\u5173" : "Wallpaper sound, off");
		enableVideoButton.setVisibility(videoMode ? View.VISIBLE : View.GONE);
		enableVideoButton.setText(chinese ? "\u542f\u7528\u52a8\u6001" : "Enable video");
		enableVideoButton.setCompoundDrawables(
				createToggleIcon(catalog.isVideoCurrent()), null, null, null);
		enableVideoButton.setCompoundDrawablePadding(dp(7));
		enableVideoButton.setContentDescription(catalog.isVideoCurrent()
				? chinese ? "\u542f\u7528\u52a8\u6001\uff0c\u5f00" : "Enable video, on"
				: chinese ? "\u542f\u7528\u52a8\u6001\uff0c\u5173" : "Enable video, off");
		for (var target : new TextView[]{enableVideoButton, soundButton}) {
			var icon = target.getCompoundDrawables()[0];
			icon.setBounds(0, 0, dp(22), dp(13));
			target.setCompoundDrawables(icon, null, null, null);
			target.setCompoundDrawablePadding(dp(4));
		}
		// Rotation needs at least two items in the shown mode; with fewer the rotate button is
		// disabled at 40% alpha and the hint becomes its description.
		var modeCount = (videoMode ? catalog.videoEntries() : catalog.staticEntries()).size();
		// Rotation shows as on only when the catalog's current mode matches the picker's mode.
		var rotating = catalog.rotating && catalog.isVideoCurrent() == videoMode;
		var rotationHint = chinese
				? videoMode ? "\u81f3\u5c11\u9700\u8981\u4e24\u4e2a\u89c6\u9891\u624d\u80fd\u8f6e\u64ad"
				: "\u81f3\u5c11\u9700\u8981\u4e24\u5f20\u56fe\u7247\u624d\u80fd\u8f6e\u64ad"
				: videoMode ? "Add at least two videos for rotation" : "Add at least two photos for rotation";
		rotateButton.setText((chinese ? "\u8f6e\u64ad\uff1a" : "Rotate: ")
				+ formatMinutes(rotating ? catalog.rotationMinutes : 0));
		rotateButton.setCompoundDrawables(null, null,
				ui.createIconDrawable(12, 0xFFFFFFFF, "chevron-down"), null);
		rotateButton.setCompoundDrawablePadding(dp(4));
		rotateButton.setEnabled(modeCount >= 2);
		rotateButton.setAlpha(modeCount >= 2 ? 1f : .4f);
		rotateButton.setContentDescription(modeCount < 2 ? rotationHint : rotateButton.getText());
		var leftTargets = new TextView[]{stillButton, videoButton, rotateButton, enableVideoButton, soundButton, filesButton, uploadButton};
		var visible = new ArrayList<TextView>();
		// Only visible, enabled buttons join the left and right chain, and FocusNavListener
		// receives each one's index in it.
		for (var target : leftTargets)
			if (target.getVisibility() == View.VISIBLE && target.isEnabled()) visible.add(target);
		for (var i = 0; i < visible.size(); i++) {
			var target = visible.get(i);
			if (i > 0) target.setNextFocusLeftId(visible.get(i - 1).getId());
			target.setNextFocusRightId(visible.get(Math.min(i + 1, visible.size() - 1)).getId());
			target.setOnKeyListener(new FocusNavListener(i, visible));
		}
		// current is null only when the mode has no entries; every header button then sends down
		// focus to upload.
		if (current == null) {
			titleView.setText(chinese ? "\u8fd8\u6ca1\u6709\u52a8\u6001\u58c1\u7eb8" : "No video wallpapers");
			subtitleView.setText(rotationHint);
			subtitleView.setVisibility(View.VISIBLE);
			for (var target : new TextView[]{stillButton, videoButton, enableVideoButton, soundButton, filesButton, uploadButton})
				target.setNextFocusDownId(uploadButton.getId());
		} else {
			titleView.setText(current.getDisplayName(chinese));
			var daily = "daily".equals(pickerSelected);
			subtitleView.setVisibility(!daily && !current.isUserTheme() ? View.GONE : View.VISIBLE);
			if (current.isUserTheme()) {
				// A user video reads like "1920 x 1080  30 FPS  12 s  4.2 MB", taking
				// current.scale as FPS, length in milliseconds rounded to seconds, and
				// current.timestamp formatted as a file size.
				var size = current.width + " \u00d7 " + current.height;
				var details = TextJoin.concat(current.isVideo()
						? TextJoin.concat(size, "  ").append(Math.round(current.scale)).append(" FPS  ")
						.append(Math.round(current.length / 1000f)).append(chinese ? " \u79d2" : " s").toString()
						: size, "  ")
						.append(Formatter.formatShortFileSize(activity, current.timestamp)).toString();
				subtitleView.setText(current.isVideo() && pickerSelected.equals(liveKey)
						? StatusCodes.buildErrorMessage(highlightState, chinese) : details);
			}
			if (daily) {
				var entry = (WallpaperEntry) catalog.dailyImages.get(catalog.dailySource);
				var details = WallpaperCatalog.sourceTitle(catalog.dailySource, chinese)
						+ "  " + (chinese ? "\u6bcf\u5929\u81ea\u52a8\u66f4\u65b0" : "Updates daily");
				if (settings.isDailyCached(entry)) {
					details = new StringBuilder().append(entry.width)
									.append(" \u00d7 ").append(entry.height).append("  ")
									.append(Formatter.formatShortFileSize(activity,
									settings.dailyFile(entry.source, entry.slot).length()))
							.append("  ").append(details).toString();
					if (!entry.copyright.isEmpty()) details = TextJoin.concat(details, "  ").append(entry.copyright).toString();
				}
				subtitleView.setText(playbackController.loading
						? playbackController.statusText(catalog.dailySource, true) : details);
			}
			// With fewer than two items the rotation hint is appended after any existing subtitle.
			if (modeCount < 2) {
				subtitleView.setText((subtitleView.getVisibility() == View.VISIBLE
						? subtitleView.getText() + "  " : "") + rotationHint);
				subtitleView.setVisibility(View.VISIBLE);
			}
			// The selected tile is raised by dp(3) with a white border, and focus links connect
			// tiles, the header and the screensaver row.
			var selectedView = (View) tileViews.get(pickerSelected);
			if (selectedView != null) {
				for (Map.Entry entry : (Set<Map.Entry>) tileViews.entrySet()) {
					var selected = ((String) entry.getKey()).equals(pickerSelected);
					var tile = (View) entry.getValue();
					tile.setBackgroundDrawable(badgeBackground(selected));
					tile.setPadding(dp(5), dp(5), dp(5), dp(5));
					tile.setTranslationY(selected ? -dp(3) : 0f);
					tile.setNextFocusUpId((videoMode ? videoButton : stillButton).getId());
				}
				var selectedId = selectedView.getId();
				for (View view : (Collection<View>) tileViews.values())
					view.setNextFocusDownId(setSaverButton.getId());
				for (var target : collectFocusTargets())
					((TextView) target).setNextFocusUpId(selectedId);
				for (var target : new TextView[]{rotateButton, uploadButton, stillButton, videoButton, enableVideoButton, soundButton, filesButton})
					target.setNextFocusDownId(selectedId);
			}
		}
	}

	/**
	 * Sets the cover opaque and brings the glow back when no cover exists. If slow reveal is off,
	 * the screen inactive, the video not interactive, the display off, the root hidden, unfocused
	 * without a picker, or its window invisible, the callback runs at once.
	 */
	public final void waitForFrame(Runnable callback, boolean slowRevealAllowed) {
		cancelCoverWait();
		cancelRevealAnimator();
		coverView.setAlpha(1f);
		if (coverView.getDrawable() == null && ambientView.getVisibility() != View.VISIBLE) {
			ambientView.setVisibility(View.VISIBLE);
			ambientView.animateTo(backgroundColor);
			shadeView.setVisibility(View.INVISIBLE);
		}
		var pickerBlocksFrame = picker != null && picker.isShowing();
		View root = container;
		if (!slowRevealAllowed || !active || !blurLayer.isInteractive()
				|| blurLayer.activity.getWindowManager().getDefaultDisplay().getState() != Display.STATE_ON
				|| !root.isShown()
				|| !(root.hasWindowFocus() || pickerBlocksFrame)
				|| root.getWindowVisibility() != View.VISIBLE) {
			callback.run();
			return;
		}
		var token = transitionId;
		// Otherwise a TransitionRunnable for the current token waits for the next frame commit
		// with hardware acceleration from Build.VERSION_CODES.Q on, or for a draw pass.
		coverCallback = new TransitionRunnable(this, token, callback);
		DiagnosticLog2.logInfo("wallpaper.video.cover",
				"transition=" + token
						+ " phase=awaiting_frame alpha=1");
		var coverReady = coverCallback;
		observer = root.getViewTreeObserver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && root.isHardwareAccelerated()) {
			frameCommitCallback = new TransitionRunnable(this, coverReady, token, 1);
			observer.registerFrameCommitCallback(frameCommitCallback);
		} else
			observerRemover = QuietTvUtils.addDrawListener(root,
					new TransitionRunnable(this, coverReady, token, 2));
		// Invalidation forces a frame, so the wait ends.
		root.invalidate();
	}

	/**
	 * Decides how a key is shown and starts the load; returns at once when released or
	 * transitioning.
	 */
	public final void showWallpaper(Runnable callback, String key, boolean animate) {
		if (released || transitioning) return;
		var item = settings.copyCatalog().findEntry(key);
		if (item != null && item.isUserTheme())
			DiagnosticLog2.logInfo("media.evidence.use", "wallpaper=" + item.themeId
					+ " transfer=" + item.deviceModel
					+ " fingerprint=" + item.deviceName
					+ " fingerprintStage=imported_source_bytes"
					+ " actualFileContent=not_rehashed"
					+ " preview=" + (picker != null));
		// A video already pending for this key is not restarted when no callback is given or the
		// source is unchanged.
		if (item != null && item.isVideo() && key.equals(pendingKey)
				&& (callback == null || blurLayer.isSameSource(key))) {
			if (callback != null) callback.run();
			return;
		}
		// New request number; incrementing generation makes results of older requests
		// distinguishable.
		var request = ++generation;
		ValueAnimator animator = fadeAnimator;
		if (animator != null) {
			animator.end();
			fadeAnimator = null;
		}
		if ("default".equals(key)) {
			// Showing default over default counts as no change: no fade-in and no redraw.
			var noMotion = key.equals(currentKey);
			coverView.setImageDrawable(null);
			incomingView.setImageDrawable(null);
			coverSource = null;
			frameSnapshot = null;
			shadeView.setVisibility(View.INVISIBLE);
			ambientView.setVisibility(View.VISIBLE);
			ambientView.animateTo(backgroundColor);
			currentKey = key;
			currentRevision = key;
			blurRenderer.onSourceChanged();
			resetState();
			maybeRotate(!noMotion && animate);
			if (!noMotion) requestRedraw();
			runTransition(callback);
			return;
		}
		var catalog = settings.copyCatalog();
		// Videos need only a poster: the current cover is reused when key and revision match,
		// otherwise the worker decodes one.
		if (item != null && item.isVideo()) {
			var videoRevision = settings.getCacheKey(key);
			if (key.equals(currentKey) && videoRevision.equals(currentRevision)
					&& coverView.getDrawable() instanceof BitmapDrawable drawable) {
				if (ProbeDiagnostics.tryAcquireProbe("wallpaper.cache", 1000L))
					DiagnosticLog2.logInfo("wallpaper.cache",
							TextJoin.around(request, "request=", " outcome=poster_cache_hit revision=")
									.append(DiagnosticLog2.hashedKey("cache", videoRevision)).toString());
				applyPoster(key, drawable.getBitmap(), coverSource, videoRevision, callback);
				return;
			}
			if (ProbeDiagnostics.tryAcquireProbe("wallpaper.cache", 1000L))
				DiagnosticLog2.logInfo("wallpaper.cache",
						TextJoin.around(request, "request=", " outcome=poster_cache_miss revision=")
								.append(DiagnosticLog2.hashedKey("cache", videoRevision))
								.append(" previousRevision=")
								.append(DiagnosticLog2.hashedKey("cache", String.valueOf(currentRevision))).toString());
			// A user video without a poster file gets the lastFixed entry decoded in its place.
			var targetItem = item.isUserTheme() && !settings.posterFile(key).isFile()
					? catalog.findEntry(catalog.lastFixed) : item;
			worker.execute(new DispatchTask(this, request, targetItem, key,
					videoRevision, callback, 9));
			return;
		}
		var revision = settings.getCacheKey(key);
		// A daily image not yet downloaded is replaced by the local daily image or the default.
		if ("daily".equals(key) && !settings.isDailyCached((WallpaperEntry) catalog.dailyImages.get(catalog.dailySource))) {
			showWallpaper(callback, catalog.getDailyLocalOrDefault(), animate);
			return;
		}
		// Progressive caching applies only to the fixed current wallpaper, without temporary
		// media, weather, rotation or daily.
		var forProgressive = temporaryMedia == null && !"daily".equals(key) && !catalog.weather && !catalog.rotating && key.equals(catalog.current);
		var resMetrics = activity.getResources().getDisplayMetrics();
		var cacheKey = QuietTvBridge.buildCacheKey(settings, key, resMetrics.widthPixels, resMetrics.heightPixels);
		// Cache hit when key, revision and cover match and, for progressive covers with glass on,
		// a snapshot exists.
		if (key.equals(currentKey) && revision.equals(currentRevision) && coverView.getDrawable() != null && (!forProgressive || !appState.isGlassEnabled() || coverSource != null)) {
			// The shown cover goes back into the memory cache, marked ready.
			if (forProgressive && coverView.getDrawable() instanceof BitmapDrawable cachedDrawable)
				QuietTvBridge.storeBackdrop(cacheKey, cachedDrawable.getBitmap(), coverSource, true);
			if (ProbeDiagnostics.tryAcquireProbe("wallpaper.cache", 1000L))
				DiagnosticLog2.logInfo("wallpaper.cache",
						TextJoin.around(request, "request=", " outcome=image_cache_hit revision=")
								.append(DiagnosticLog2.hashedKey("cache", revision)).toString());
			requestRedraw();
			ambientView.setVisibility(View.INVISIBLE);
			shadeView.setVisibility(View.VISIBLE);
			resetState();
			maybeRotate(false);
			runTransition(callback);
			return;
		}
		if (ProbeDiagnostics.tryAcquireProbe("wallpaper.cache", 1000L))
			DiagnosticLog2.logInfo("wallpaper.cache",
					TextJoin.around(request, "request=", " outcome=image_cache_miss revision=")
							.append(DiagnosticLog2.hashedKey("cache", revision)).toString());
		var wallpaperItem = catalog.findEntry(key);
		// An unknown key falls back to the default without animation.
		if (wallpaperItem == null) {
			showWallpaper(callback, "default", false);
			return;
		}
		// A cached progressive cover is shown immediately; decoding continues unless the pair is
		// ready and has a snapshot or glass is off.
		CachedPair cached = forProgressive ? QuietTvBridge.getCachedBackdrop(cacheKey) : null;
		if (cached != null) {
			showCover(key, revision, (Bitmap) cached.first, (Bitmap) cached.second, cached.ready, callback);
			if (cached.ready && (!appState.isGlassEnabled() || (Bitmap) cached.second != null)) return;
		}
		worker.execute(new WallpaperDecodeTask(this, request, cached, wallpaperItem, resMetrics, forProgressive, key, cacheKey, revision, callback, animate));
	}

	/**
	 * Returns movie details only for a plain daily wallpaper from "movie-daily" whose
	 * currentRevision equals "daily:source:key:slot" for the stored image; otherwise null.
	 */
	public final CinemaFeed findMovieDailyArt() {
		if (temporaryMedia != null || (screensaverMode ? screensaverWeather : settings.isWeatherActive()) || !"daily".equals(currentWallpaperKey()) || !"daily".equals(currentKey))
			return null;
		var store = settings;
		var revision = currentRevision;
		synchronized (store) {
			if (!"movie-daily".equals(store.catalog.dailySource)) return null;
			var catalog = store.catalog;
			var image = (WallpaperEntry) catalog.dailyImages.get(catalog.dailySource);
			return image != null && ("daily:" + image.source + ":"
					+ image.key + ":" + image.slot).equals(revision)
					? image.movie : null;
		}
	}

	/**
	 * Draws the blur source: black first, nothing more with glass off, then the first of the
	 * captured video frame for the current cacheKey, the weather backdrop, the cover snapshot with
	 * frameSnapshot at incoming alpha, or the glow; shade and dim on top.
	 */
	public final void drawFrame(Canvas canvas, Paint paint) {
		canvas.drawColor(0xFF000000);
		if (!appState.isGlassEnabled()) return;
		var canPlayVideo = canRenderVideo();
		var dim = dimLayer;
		var shade = shadeView;
		View root = container;
		var rect = drawRect;
		if (canPlayVideo) {
			if (!captureScheduled && !capturing && canRenderVideo()) {
				captureScheduled = true;
				// lastFrameTime 1000, nextUpdateTime 1050 and now 1080 give max(1100, 1050) - 1080
				// = 20 ms; negative results become 0.
				long delay = Math.max(0L, Math.max(
						lastFrameTime + 100L, nextUpdateTime)
						- SystemClock.uptimeMillis());
				handler.postDelayed(hideTask, delay);
			}
			// A frame captured under an older cacheKey is not drawn and falls through to the
			// poster layers.
			if (capturedFrame != null && capturedFrameKey.equals(cacheKey())) {
				rect.set(0, 0, root.getWidth(), root.getHeight());
				paint.setAlpha(255);
				canvas.drawBitmap(capturedFrame, null, rect, paint);
				if (shade.getVisibility() == View.VISIBLE) shade.draw(canvas);
				dim.drawDim(canvas);
				return;
			}
		}
		if (isWeatherActive() && backdrop != null) {
			rect.set(0, 0, root.getWidth(), root.getHeight());
			paint.setAlpha(255);
			canvas.drawBitmap(backdrop, null, rect, paint);
			if (shade.getVisibility() == View.VISIBLE) shade.draw(canvas);
			dim.drawDim(canvas);
			return;
		}
		var ambient = ambientView;
		// The cover layers are skipped while the weather preview runs without a cover.
		if (ambient.getVisibility() != View.VISIBLE && (!weatherPreviewing || coverView.getDrawable() != null)) {
			rect.set(0, 0, root.getWidth(), root.getHeight());
			paint.setAlpha(255);
			if (coverSource != null)
				canvas.drawBitmap(coverSource, null, rect, paint);
			if (frameSnapshot != null) {
				paint.setAlpha(Math.round(incomingView.getAlpha() * 255f));
				canvas.drawBitmap(frameSnapshot, null, rect, paint);
				paint.setAlpha(255);
			}
			if (shade.getVisibility() == View.VISIBLE) shade.draw(canvas);
			dim.drawDim(canvas);
			return;
		}
		ambient.draw(canvas);
		dim.drawDim(canvas);
	}

	/**
	 * Runs redrawCallback once per requested redraw, only after the dim layer reaches scale 1 and
	 * no frame snapshot is pending.
	 */
	public final void maybeFinishRedraw() {
		if (released || !needsRedraw || dimLayer == null || dimLayer.dimScale != 1f
				|| frameSnapshot != null) return;
		needsRedraw = false;
		var callback = redrawCallback;
		if (callback != null) callback.run();
	}

	/**
	 * Falls back to the upload button when the tile is missing or cannot take focus, stores the
	 * target for restoreFocus and posts a PostTask2 so focus moves after layout.
	 */
	public final void focusSelected(String key) {
		if (picker == null) return;
		var target = (View) tileViews.get(key);
		if (target == null || !target.isFocusable()) target = uploadButton;
		pickerFocusedView = target;
		target.post(new PostTask2(this, 16));
	}

	/**
	 * One-shot: pickerFocusedView is cleared before focusing, and nothing happens while it is
	 * hidden or its window lacks focus.
	 */
	public final void restoreFocus() {
		if (picker == null || pickerFocusedView == null
				|| !pickerFocusedView.hasWindowFocus()
				|| !pickerFocusedView.isShown()) return;
		var target = pickerFocusedView;
		pickerFocusedView = null;
		target.requestFocusFromTouch();
	}

}
