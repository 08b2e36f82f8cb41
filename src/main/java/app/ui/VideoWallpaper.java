/*
 * Runs a video wallpaper inside a container layout. start() records a theme request and enables
 * playback, ensureSession() creates or reuses a WallpaperVideoSurface inside the host overlay, and
 * prepare() hands decoding to the shared background thread. requestEpoch is a generation counter:
 * releaseSurface() and ensureSession() bump it, and isCurrent() and reportFailure() compare a
 * captured epoch against it so that late callbacks are dropped. canRender() gates rendering on
 * screen, display and window state, and renderTimeout, posted DECODE_TIMEOUT ms ahead, is
 * cancelled once handleFrame() sees a first frame. destroy() undoes the receiver and
 * display-listener registrations made by the constructor.
 */
package app.ui;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.action.WorkTask;
import app.core.ScreenOffReceiver;
import app.dialog.PlayerState;

public final class VideoWallpaper {
    /**
     * Delay in ms before renderTimeout runs if no first frame has been seen; resetRenderTimer,
     * resume, setPaused and ensureSession all post it with this delay.
     */
    private static final long DECODE_TIMEOUT = 8000L;
    /**
     * Longest edge of a captured snapshot: a 1920x1080 view gives scale 960/1920 = 0.5, so
     * 960x540, while views at or under 960 keep scale 1.
     */
    private static final long PIXEL_MAX_EDGE = 960;
    /**
     * Once lastReleaseTime is at least this many ms old, isReleaseStale() turns true and start,
     * prepare and ensureSession give up with reason 6.
     */
    private static final long RELEASE_TIMEOUT = 500L;
    /**
     * One looper thread shared by every instance; decoder preparation, release, pause and sound
     * tasks are posted to it.
     */
    public static final Handler backgroundHandler;
    public static final TaskQueue sharedRegistry;
    /**
     * elapsedRealtime when releaseSession() began releasing a player; -1 means no release has been
     * recorded.
     */
    public static volatile long lastReleaseTime = -1L;
    /**
     * Player waiting to be released; releaseSession() takes and clears it, and runOnRelease() only
     * uses it when its context is this instance's lock.
     */
    public static PlayerState pendingRelease;
    public ThemeInfo currentRequest;
    public PanelController currentCallback;
    public boolean destroyed;
    public final Activity activity;
    public File cacheFile;
    public final FrameLayout container;
    public final OverlayFrameLayout host;
    public final TaskRunnable2 displayCleanup;
    public boolean enabled;
    public volatile boolean paused;
    public boolean rendered;
    /**
     * Set to true in the constructor, which makes the useTextureView flag computed in
     * ensureSession true.
     */
    public final boolean textureCapable;
    public volatile boolean soundEnabled;
    public int retryCount;
    public PostTask2 source;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ScreenOffReceiver screenReceiver = new ScreenOffReceiver(24, this);
    public int displayState;
    public boolean screenOff;
    /**
     * Generation of the current request; any increment makes every surface and task holding an
     * older value stale.
     */
    public volatile int requestEpoch;
    public boolean requireFocus;
    public boolean released;
    public boolean wakePending = true;
    public WallpaperVideoSurface session;
    /** Runs on every new frame of a texture output, when set. */
    public Runnable frameNotifier;
    /**
     * Identity token that runOnRelease() compares with pendingRelease.context.
     */
    public final Object lock = new Object();
    /**
     * Mode 0 task armed with DECODE_TIMEOUT and removed on first frame, failure, release or pause.
     */
    public final ControllerTask renderTimeout = new ControllerTask(this, 0);

    /**
     * Adds a hidden, full-size host overlay to the container and subscribes to layout changes,
     * screen on/off broadcasts and changes of the default display, whose listener runs on the main
     * handler.
     */
    public VideoWallpaper(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        this.textureCapable = true;
        this.host = new OverlayFrameLayout(this, activity, 3);
        this.host.setClipChildren(true);
        this.host.setVisibility(View.GONE);
        // -1 is MATCH_PARENT for both width and height.
        container.addView(this.host, new FrameLayout.LayoutParams(-1, -1));
        container.addOnLayoutChangeListener(new LayoutChangeListener2(5, this));
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        activity.registerReceiver(this.screenReceiver, filter);
        // Initial snapshot only; later display changes reach ControllerTask mode 1 through the
        // registered listener.
        this.displayState = activity.getWindowManager().getDefaultDisplay().getState();
        ControllerTask runnable = new ControllerTask(this, 1);
        DisplayManager dm = (DisplayManager) activity.getSystemService("display");
        int displayId = activity.getWindowManager().getDefaultDisplay().getDisplayId();
        DisplayChangeListener listener = new DisplayChangeListener(displayId, runnable);
        dm.registerDisplayListener(listener, this.handler);
        // Holds the display manager and listener so destroy() can unregister them.
        this.displayCleanup = new TaskRunnable2(dm, listener, 23);
    }

    static {
        // Runs once when the class loads, so all instances share this thread and sharedRegistry.
        HandlerThread thread = new HandlerThread("QuietTV-wallpaper");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
        sharedRegistry = new TaskQueue();
    }

    /**
     * For example, a release stamped at 1000 ms reads stale at 1600 (600 ≥ 500) but not at 1300;
     * the -1 default always reads not stale.
     */
    public static boolean isReleaseStale() {
        long last = lastReleaseTime;
        return last >= 0 && SystemClock.elapsedRealtime() - last >= RELEASE_TIMEOUT;
    }

    /**
     * With nothing pending the callback runs at once; otherwise the time is stamped and the output
     * is released with the callback wrapped in a TaskRunnable2.
     */
    public static void releaseSession(Runnable callback) {
        PlayerState info = pendingRelease;
        pendingRelease = null;
        if (info == null) {
            callback.run();
            return;
        }
        // Stamped before release() so isReleaseStale() measures from the start of this release.
        lastReleaseTime = SystemClock.elapsedRealtime();
        TaskRunnable2 callbackWorkTask = new TaskRunnable2(info, callback, 21);
        try {
            DiagnosticLog2.logInfo("wallpaper.video.detach", info.label + " phase=detach_result acknowledged=false");
            ((VideoSession) info.output).release(callbackWorkTask);
        } catch (RuntimeException exception) {
            // A failing release is only logged; nothing here runs the callback afterwards.
            DiagnosticLog2.logError("wallpaper.video.release_failed", info.label + " " + Diagnostics.describeFailure(exception), exception);
        }
    }

    /**
     * releaseSurface(false) may keep a surface-output session alive under a new epoch, so the host
     * is hidden only when the session was dropped.
     */
    public final void disable() {
        this.enabled = false;
        releaseSurface(false);
        if (this.session == null) {
            this.host.setVisibility(View.GONE);
        }
        this.currentRequest = null;
        this.currentCallback = null;
    }

    /**
     * Visibility 0 is View.VISIBLE.
     */
    public final boolean isShowing() {
        return this.enabled && this.host.getVisibility() == 0;
    }

    /**
     * Only the current, not-yet-attached session is prepared, and only while unpaused and
     * renderable; anything else is a no-op.
     */
    public final void prepare(WallpaperVideoSurface videoSurface, ThemeInfo item) {
        if (isCurrent(videoSurface) && !videoSurface.attached && !this.paused && canRender()) {
            // An overdue release blocks a new player, reported as RELEASING (6).
            if (isReleaseStale()) {
                reportFailure(this.requestEpoch, 6);
                return;
            }
            // Marked before posting, so later ensureSession calls return early instead of posting
            // a second DispatchTask.
            videoSurface.attached = true;
            final int requestId = videoSurface.epoch;
            String label = "request=" + requestId + " wallpaper=" + Diagnostics.sanitizeProfileId(item.themeId);
            // The file passed to start() wins; without it a user theme uses its stored wallpaper
            // file, otherwise null, which the log reports as an asset source.
            File source = this.cacheFile;
            if (source == null) {
                source = item.isUserTheme() ? WallpaperStore.getInstance(this.activity).getWallpaperFile(item.themeId) : null;
            }
            Log.i("QuietTVWallpaper", "prepare request=" + videoSurface.epoch);
            DiagnosticLog2.logInfo("media.evidence.use", label + " transfer=" + item.deviceModel + " fingerprint=" + item.deviceName + " fingerprintStage=imported_source_bytes actualFileContent=not_rehashed");
            DiagnosticLog2.logInfo("wallpaper.video.prepare", label + " mime=" + Diagnostics.sanitizeAgent(item.extra) + " size=" + item.width + "x" + item.height + " fps=" + item.scale + " backend=media3 output=" + (videoSurface.useTextureView ? "texture" : "surface") + " source=" + (source == null ? "asset" : "local") + " filePresent=" + (source == null ? "unknown" : Boolean.valueOf(source.isFile())) + " bytes=" + (source == null ? -1L : source.length()));

            final File target = source;
            final WallpaperVideoSurface finalSurface = videoSurface;
            final String finalLabel = label;
            final ThemeInfo finalItem = item;
            // The captured requestId lets the background task detect that the request was
            // superseded meanwhile.
            backgroundHandler.post(new DispatchTask(this, requestId, finalSurface, finalLabel, target, finalItem, 7));
        }
    }

    public final String requestLabel(int epoch) {
        ThemeInfo item = this.currentRequest;
        // A missing request still yields a label, with a sanitized null id.
        return "request=" + epoch + " wallpaper=" + Diagnostics.sanitizeProfileId(item == null ? null : item.themeId);
    }

    public final boolean isCurrent(WallpaperVideoSurface s) {
        // Every condition must hold, so disabling, screen-off, destroy or any epoch bump
        // invalidates all outstanding callbacks for this surface.
        return s == this.session && s.epoch == this.requestEpoch && !s.destroyed && this.enabled && !this.screenOff && !this.destroyed;
    }

    public final boolean isCurrentRequest(WallpaperVideoSurface s, int requestId) {
        return s.epoch == requestId && isCurrent(s);
    }

    public final void destroy() {
        if (this.destroyed) {
            return;
        }
        // Setting destroyed before disable() makes releaseSurface tear the view down even for
        // surface output instead of keeping it.
        this.destroyed = true;
        disable();
        // shutdownNow stops snapshot work queued on the executor and interrupts any that is
        // running.
        this.executor.shutdownNow();
        this.activity.unregisterReceiver(this.screenReceiver);
        if (this.displayCleanup != null) {
            this.displayCleanup.run();
        }
        // Clears everything on the main handler, including renderTimeout.
        this.handler.removeCallbacksAndMessages(null);
    }

    public final void logState(String reason) {
        WallpaperVideoSurface s = this.session;
        DiagnosticLog2.logInfo("wallpaper.video.state", requestLabel(this.requestEpoch) + " phase=" + reason + " uptimeMs=" + SystemClock.uptimeMillis() + " displayState=" + this.activity.getWindowManager().getDefaultDisplay().getState() + " interactive=" + isInteractive() + " enabled=" + this.enabled + " paused=" + this.paused + " screenOff=" + this.screenOff + " wakePending=" + this.wakePending + " rendered=" + this.rendered + " sound=" + this.soundEnabled + " window=" + this.container.getWindowVisibility() + " shown=" + this.container.isShown() + " focus=" + this.container.hasWindowFocus() + " output=" + (s == null ? "missing" : s.useTextureView ? "texture" : "surface") + " epoch=" + (s == null ? -1 : s.startEpoch) + " preparing=" + (s != null && s.attached) + " started=" + (s != null && s.ready) + " updated=" + (s != null && s.frameAvailable) + " surfaceValid=" + (s != null && (s.useTextureView ? s.surfaceTexture != null : s.surface != null && s.surface.isValid())) + " holder=" + (s == null ? "unknown" : s.surfaceWidth + "x" + s.surfaceHeight) + " evidence=state_only");
    }

    public final void reportFailure(int requestId, int reason) {
        // Reports for an older epoch, or after disable or destroy, are ignored.
        if (requestId != this.requestEpoch || !this.enabled || this.destroyed) {
            return;
        }
        this.rendered = false;
        this.handler.removeCallbacks(this.renderTimeout);
        Log.w("QuietTVWallpaper", "video unavailable request=" + requestId + " reason=" + failureName(reason));
        DiagnosticLog2.logInfo("wallpaper.video.failed", requestLabel(requestId) + " reason=" + failureCode(reason) + " paused=" + this.paused + " screenOff=" + this.screenOff);
        // INTERRUPTED (8) forces the output down but leaves the wallpaper enabled, so
        // ensureSession can build a new session later; every other reason disables it and passes
        // the code to the callback.
        if (reason == 8) {
            releaseSurface(true);
            return;
        }
        this.enabled = false;
        PanelController wallpaperAction = this.currentCallback;
        releaseSurface(false);
        if (wallpaperAction != null) {
            wallpaperAction.setVisibility(reason);
        }
    }

    /**
     * Codes outside 1 to 8 give null, which is only logged.
     */
    private static String failureName(int reason) {
        switch (reason) {
            case 1: return "UNSUPPORTED";
            case 2: return "DECODE";
            case 3: return "FILE";
            case 4: return "TIMEOUT";
            case 5: return "OUTPUT";
            case 6: return "RELEASING";
            case 7: return "UNKNOWN";
            case 8: return "INTERRUPTED";
            default: return null;
        }
    }

    /**
     * Codes outside 1 to 8 throw NullPointerException instead of returning a name.
     */
    private static String failureCode(int reason) {
        switch (reason) {
            case 1: return "UNSUPPORTED";
            case 2: return "DECODE";
            case 3: return "FILE";
            case 4: return "TIMEOUT";
            case 5: return "OUTPUT";
            case 6: return "RELEASING";
            case 7: return "UNKNOWN";
            case 8: return "INTERRUPTED";
            default: throw new NullPointerException();
        }
    }

    public final void handleFrame(WallpaperVideoSurface videoSurface) {
        // Only the first frame of a current, started, unpaused session is handled; once rendered
        // is set, later calls return here.
        if (!isCurrent(videoSurface) || this.paused || !videoSurface.ready || this.rendered) {
            return;
        }
        if (!canRender()) {
            logState("frame_deferred");
            return;
        }
        // Texture output needs a frame-available signal; surface output needs a positive holder
        // size and a valid surface.
        if (videoSurface.useTextureView) {
            if (!videoSurface.frameAvailable) {
                return;
            }
        } else if (videoSurface.surfaceWidth <= 0 || videoSurface.surfaceHeight <= 0 || videoSurface.surface == null || !videoSurface.surface.isValid()) {
            return;
        }
        // Stays true until resetRenderTimer or releaseSurface clears it.
        this.rendered = true;
        this.handler.removeCallbacks(this.renderTimeout);
        Log.i("QuietTVWallpaper", "first frame request=" + videoSurface.epoch);
        DiagnosticLog2.logInfo("wallpaper.video.rendered", requestLabel(videoSurface.epoch) + " output=" + (videoSurface.useTextureView ? "texture" : "surface") + " epoch=" + videoSurface.startEpoch + " holder=" + videoSurface.surfaceWidth + "x" + videoSurface.surfaceHeight + " evidence=" + (videoSurface.visible ? "software_rendered_first_frame_callback" : "rendered_first_frame_callback"));
        logState("first_frame");
        final int requestId = videoSurface.epoch;
        // Follow-up runs later on the main thread with the epoch, so a request replaced in between
        // can be recognized.
        this.handler.post(new ScheduledTask(this, videoSurface, requestId, 0));
    }

    public final boolean isInteractive() {
        PowerManager power = (PowerManager) this.activity.getSystemService("power");
        // A missing PowerManager counts as not interactive, which makes canRender() false.
        return power != null && power.isInteractive();
    }

    public final void resetRenderTimer() {
        // Does nothing before a first frame; afterwards it re-arms the timeout so a stalled new
        // frame is caught.
        if (!this.rendered) {
            return;
        }
        this.rendered = false;
        if (this.currentCallback != null) {
            this.currentCallback.refresh();
        }
        this.handler.removeCallbacks(this.renderTimeout);
        if (this.enabled && !this.paused && !this.screenOff) {
            this.handler.postDelayed(this.renderTimeout, DECODE_TIMEOUT);
        }
    }

    /**
     * Cover-style scaling: session.scale is the video aspect, and the output grows along one axis
     * until the panel is filled, with the overflow clipped by the host.
     */
    public final void applyLayout() {
        if (this.currentRequest == null || this.session == null || this.container.getWidth() == 0 || this.container.getHeight() == 0) {
            return;
        }
        FrameLayout panel = this.container;
        float animatedScale = this.session.scale;
        float targetAspect = (float) panel.getWidth() / panel.getHeight();
        if (!this.session.useTextureView) {
            int panelWidth = panel.getWidth();
            int panelHeight = panel.getHeight();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.session.view.getLayoutParams();
            // Example: panel 1920x1080 (aspect 1.778) and video aspect 1.0 give width factor
            // max(1, 0.5625) = 1 and height factor max(1, 1.778) = 1.778, so 1920x1920.
            int targetWidth = Math.round(panelWidth * Math.max(1.0f, animatedScale / targetAspect));
            int targetHeight = Math.round(panelHeight * Math.max(1.0f, targetAspect / animatedScale));
            if (params.width != targetWidth || params.height != targetHeight) {
                // Zeroed holder size makes handleFrame wait for the resized surface before
                // declaring a frame.
                this.session.surfaceHeight = 0;
                this.session.surfaceWidth = 0;
                this.resetRenderTimer();
                params.width = targetWidth;
                params.height = targetHeight;
                this.session.view.setLayoutParams(params);
            }
            return;
        }
        // Texture output is scaled with a transform matrix instead of layout params.
        Matrix matrix = new Matrix();
        int rotation = this.session.rotation;
        if (rotation != 0) {
            // After rotation the bounds are scaled back to the panel; at 90° a 1920x1080 rect maps
            // to 1080x1920, so x scales by 1920/1080 and y by 1080/1920.
            matrix.setRotate(rotation, panel.getWidth() / 2.0f, panel.getHeight() / 2.0f);
            RectF rotatedBounds = new RectF(0.0f, 0.0f, panel.getWidth(), panel.getHeight());
            matrix.mapRect(rotatedBounds);
            matrix.postScale(panel.getWidth() / rotatedBounds.width(), panel.getHeight() / rotatedBounds.height(), panel.getWidth() / 2.0f, panel.getHeight() / 2.0f);
        }
        // Same cover factors as the surface branch, around the panel centre.
        matrix.postScale(Math.max(1.0f, animatedScale / targetAspect), Math.max(1.0f, targetAspect / animatedScale), panel.getWidth() / 2.0f, panel.getHeight() / 2.0f);
        ((TextureView) this.session.view).setTransform(matrix);
    }

    public final boolean canRender() {
        // Display state 2 is Display.STATE_ON and window visibility 0 is VISIBLE; focus counts
        // only when requireFocus is set.
        return !this.screenOff && isInteractive() && this.activity.getWindowManager().getDefaultDisplay().getState() == 2 && this.container.isShown() && this.container.getWindowVisibility() == 0 && (!this.requireFocus || this.container.hasWindowFocus());
    }

    public final void start(ThemeInfo item, File source, PanelController wallpaperAction) {
        // Stored even when destroyed or refused, so a later prepare uses this file.
        this.cacheFile = source;
        if (this.destroyed) {
            return;
        }
        if (isReleaseStale()) {
            // Refused while a release is overdue, without touching the current state.
            wallpaperAction.setVisibility(6);
            return;
        }
        // Same theme while enabled: only the callback is swapped, and it is hidden at once if a
        // frame is already on screen.
        if (isSameSource(item.themeId)) {
            this.currentCallback = wallpaperAction;
            if (this.rendered) {
                wallpaperAction.hide();
                return;
            } else {
                ensureSession();
                return;
            }
        }
        // A different theme releases the old output before the new request becomes current.
        releaseSurface(false);
        this.currentRequest = item;
        this.currentCallback = wallpaperAction;
        this.enabled = true;
        this.screenOff = !isInteractive();
        this.host.setVisibility(View.VISIBLE);
        ensureSession();
    }

    public final void releaseSurface(boolean force) {
        // Bumped first so every in-flight callback for the old epoch is stale before anything is
        // released.
        this.requestEpoch++;
        this.handler.removeCallbacks(this.renderTimeout);
        this.rendered = false;
        if (this.currentCallback != null) {
            this.currentCallback.refresh();
        }
        WallpaperVideoSurface toRelease = this.session;
        WallpaperVideoSurface targetSurface = this.session;
        // Non-forced release of surface output keeps the view and only resets its flags under the
        // new epoch, then posts ControllerTask mode 2 on the background thread.
        if (targetSurface != null && !targetSurface.useTextureView && !this.destroyed && !force) {
            targetSurface.epoch = this.requestEpoch;
            targetSurface.attached = false;
            targetSurface.ready = false;
            targetSurface.frameAvailable = false;
            if (!isReleaseStale()) {
                backgroundHandler.post(new ControllerTask(this, 2));
            }
        } else {
            // All other cases drop the session; with none present ControllerTask mode 3 is posted
            // instead.
            this.session = null;
            if (targetSurface == null) {
                if (!isReleaseStale()) {
                    backgroundHandler.post(new ControllerTask(this, 3));
                }
                return;
            }
            // The view is released before it leaves the host.
            releaseView(toRelease);
            this.host.removeView(toRelease.view);
        }
    }

    public final void runOnRelease(Runnable action) {
        // Releases the pending player only when it belongs to this instance's lock; otherwise the
        // action runs immediately.
        if (pendingRelease != null && pendingRelease.context == this.lock) {
            releaseSession(action);
        } else {
            action.run();
        }
    }

    public final boolean isSameSource(String id) {
        // For example, enabled with currentRequest themeId "a", id "a" and no overdue release
        // gives true.
        return this.enabled && !isReleaseStale() && this.currentRequest != null && this.currentRequest.themeId.equals(id);
    }

    public final void resume() {
        if (this.destroyed || !this.enabled || this.paused) {
            return;
        }
        // Interactivity may have changed while in the background.
        this.screenOff = !isInteractive();
        ensureSession();
        if (this.session != null) {
            handleFrame(this.session);
        }
        // Still without a frame after the attempt, so the timeout is re-armed; removing first
        // avoids a duplicate post.
        if (this.session != null && !this.rendered && canRender()) {
            this.handler.removeCallbacks(this.renderTimeout);
            this.handler.postDelayed(this.renderTimeout, DECODE_TIMEOUT);
        }
    }

    public final void releaseView(WallpaperVideoSurface videoSurface) {
        View targetView = videoSurface.view;
        // The texture view releases its own resources first.
        if (targetView instanceof WallpaperTextureView) {
            ((WallpaperTextureView) targetView).release();
        }
        // Already destroyed: the detach state is frozen and the texture released only if its latch
        // has reached zero; otherwise nothing more is done here.
        if (videoSurface.destroyed) {
            CountDownLatch detachLatch;
            // Locks detachState so setting frozen and reading the latch happen together for other
            // code locking the same object.
            synchronized (videoSurface.detachState) {
                videoSurface.detachState.frozen = true;
                detachLatch = (CountDownLatch) videoSurface.detachState.items;
            }
            if (detachLatch.getCount() == 0) {
                videoSurface.releaseTexture();
                return;
            }
            return;
        }
        // Marked destroyed before release so a second call takes the branch above.
        videoSurface.destroyed = true;
        if (videoSurface.detachState.latch().getCount() == 0) {
            videoSurface.releaseTexture();
            return;
        }
        WallpaperTask2 releaseTask = new WallpaperTask2(this, videoSurface, 1);
        // If the background looper refuses the post, the texture is released on this thread
        // instead.
        if (!backgroundHandler.post(releaseTask)) {
            videoSurface.releaseTexture();
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        // Epoch and label are captured before releaseSurface can bump the epoch.
        final int requestId = this.requestEpoch;
        final String label = requestLabel(requestId);
        if (!paused) {
            this.screenOff = !isInteractive();
        }
        // Cleared here; only the unpause path below arms it again.
        this.handler.removeCallbacks(this.renderTimeout);
        if (this.session != null && (this.session.view instanceof WallpaperTextureView)) {
            ((WallpaperTextureView) this.session.view).setWindowActive(!paused);
        }
        // Pausing an enabled session with surface output or a stale epoch releases it, forcibly
        // when the epoch is stale; nothing is posted to the background then.
        if (paused && this.enabled && this.session != null && (!this.session.useTextureView || this.session.epoch != this.requestEpoch)) {
            releaseSurface(this.session.epoch == this.requestEpoch ? false : true);
            return;
        }
        if (!isReleaseStale()) {
            // Background task receives the epoch so it can skip a request that was replaced
            // meanwhile.
            backgroundHandler.post(new TaskRunnable(this, requestId, paused, label, 4));
        }
        // Unpausing rebuilds the session if needed, checks for a frame and arms the timeout while
        // none is shown.
        if (!paused) {
            ensureSession();
            if (this.session != null) {
                handleFrame(this.session);
            }
            if (this.enabled && !this.rendered && !this.screenOff) {
                this.handler.postDelayed(this.renderTimeout, DECODE_TIMEOUT);
            }
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        // Volatile because the background task reads it.
        this.soundEnabled = enabled;
        final int requestId = this.requestEpoch;
        if (!isReleaseStale()) {
            backgroundHandler.post(new VideoPlaybackTask(this, requestId, 8));
        }
    }

    public final void snapshot(final int targetWidth, final int targetHeight, final BitmapCallback callback) {
        final WallpaperVideoSurface videoSurface = this.session;
        final int requestId = this.requestEpoch;
        // Every unavailable path delivers null to the callback instead of skipping it.
        if (videoSurface == null || !this.rendered || !isCurrent(videoSurface) || videoSurface.view.getWidth() == 0 || videoSurface.view.getHeight() == 0) {
            logSnapshotFailure("output_unavailable");
            callback.onBitmapReady(null);
            return;
        }
        if (videoSurface.useTextureView) {
            Bitmap frame = null;
            try {
                // Read on the calling thread; a runtime failure or out-of-memory leaves frame null
                // and takes the null path below.
                frame = ((TextureView) videoSurface.view).getBitmap(targetWidth, targetHeight);
            } catch (RuntimeException | OutOfMemoryError e) {
            }
            if (frame == null) {
                logSnapshotFailure("texture_bitmap_null");
                callback.onBitmapReady(null);
                return;
            } else {
                final Bitmap finalFrame = frame;
                this.executor.execute(new WorkTask(this, finalFrame, videoSurface, requestId, callback, 9));
                return;
            }
        }
        // Surface output needs API 24 or later.
        if (Build.VERSION.SDK_INT < 24) {
            logSnapshotFailure("native_snapshot_unsupported");
            callback.onBitmapReady(null);
            return;
        } else {
            // Fit inside the target: view 1920x1080 with target 960x960 gives scale min(0.5,
            // 0.889) = 0.5, so 960x540, and never below 1x1.
            float scale = Math.min((float) targetWidth / videoSurface.view.getWidth(), (float) targetHeight / videoSurface.view.getHeight());
            final int width = Math.max(1, Math.round(videoSurface.view.getWidth() * scale));
            final int height = Math.max(1, Math.round(videoSurface.view.getHeight() * scale));
            final Surface surface = ((SurfaceView) videoSurface.view).getHolder().getSurface();
            this.executor.execute(new PixelCopyTask(this, requestId, callback, width, height, surface, videoSurface));
            return;
        }
    }

    public final void logSnapshotFailure(String reason) {
        // At most one log per 1000 ms for this probe key.
        if (ProbeDiagnostics.tryAcquireProbe("wallpaper.snapshot", 1000L)) {
            ProbeDiagnostics.log("wallpaper.snapshot", requestLabel(this.requestEpoch) + " reason=" + reason + " evidence=readback_not_presentation");
        }
    }

    public final void captureSnapshot(final BitmapCallback callback) {
        WallpaperVideoSurface videoSurface = this.session;
        // Outputs other than WallpaperTextureView go through snapshot() with the longer edge
        // capped at PIXEL_MAX_EDGE.
        if (videoSurface == null || !(videoSurface.view instanceof WallpaperTextureView)) {
            if (videoSurface == null || !this.rendered || !isCurrent(videoSurface) || videoSurface.view.getWidth() == 0 || videoSurface.view.getHeight() == 0) {
                callback.onBitmapReady(null);
                return;
            } else {
                float scale = Math.min(1.0f, ((float) PIXEL_MAX_EDGE) / Math.max(videoSurface.view.getWidth(), videoSurface.view.getHeight()));
                snapshot(Math.max(1, Math.round(videoSurface.view.getWidth() * scale)), Math.max(1, Math.round(videoSurface.view.getHeight() * scale)), callback);
                return;
            }
        }
        if (this.rendered && isCurrent(videoSurface) && videoSurface.view.getWidth() != 0 && videoSurface.view.getHeight() != 0) {
            final int requestId = this.requestEpoch;
            float scale = Math.min(1.0f, ((float) PIXEL_MAX_EDGE) / Math.max(videoSurface.view.getWidth(), videoSurface.view.getHeight()));
            WallpaperTextureView textureView = (WallpaperTextureView) videoSurface.view;
            final int width = Math.max(1, Math.round(videoSurface.view.getWidth() * scale));
            final int height = Math.max(1, Math.round(videoSurface.view.getHeight() * scale));
            // A late bitmap for a replaced request is recycled and null delivered; otherwise a
            // copy is handed over and the renderer's bitmap recycled, so the caller owns its own
            // bitmap.
            BitmapCallback2 frameCallback = bitmap -> {
                if (bitmap == null || !isCurrentRequest(videoSurface, requestId)) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    callback.onBitmapReady(null);
                } else {
                    Bitmap owned = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    bitmap.recycle();
                    callback.onBitmapReady(owned);
                }
            };
            QuietWallpaperRenderer renderer = textureView.renderer;
            // Deliver the callback on the view's handler when the render thread no longer accepts work.
            if (!renderer.handler.post(new SnapshotTask(renderer, width, height, frameCallback))) {
                renderer.owner.mainHandler.post(new NullCallbackTask(frameCallback, 3));
            }
            return;
        }
        callback.onBitmapReady(null);
    }

    public final void ensureSession() {
        WallpaperVideoSurface videoSurface;
        // Nothing is created while destroyed, disabled, paused, without a request or not
        // renderable.
        if (this.destroyed || !this.enabled || this.paused || this.currentRequest == null || !canRender()) {
            return;
        }
        if (isReleaseStale()) {
            reportFailure(this.requestEpoch, 6);
            return;
        }
        // textureCapable is true here, so this flag is always true.
        boolean useTextureView = this.textureCapable || this.requireFocus || Build.VERSION.SDK_INT < 27;

        if (this.session != null) {
            // Already preparing, so nothing more to do.
            if (this.session.attached) {
                return;
            }
            // Texture output waits until its SurfaceTexture exists before preparing.
            if (this.session.useTextureView) {
                if (this.session.surfaceTexture != null) {
                    prepare(this.session, this.currentRequest);
                    return;
                }
                return;
            } else if (!useTextureView) {
                videoSurface = this.session;
                ThemeInfo item = this.currentRequest;
                videoSurface.scale = QuietTvUtils.computeAspect(item.ratio, item.width, item.height, item.count);
                applyLayout();
                if (this.session.surface != null && this.session.surface.isValid()) {
                    prepare(this.session, this.currentRequest);
                }
                this.handler.removeCallbacks(this.renderTimeout);
                this.handler.postDelayed(this.renderTimeout, DECODE_TIMEOUT);
                return;
            } else {
                // Otherwise the session's output type no longer matches, so it is torn down and
                // replaced below.
                videoSurface = this.session;
                this.session = null;
                releaseView(videoSurface);
                this.host.removeView(videoSurface.view);
            }
        }

        // Pre-increment gives the new surface a fresh epoch that no older callback carries.
        WallpaperVideoSurface newSurface = new WallpaperVideoSurface(this, ++this.requestEpoch);
        this.session = newSurface;
        // Gravity 17 is Gravity.CENTER, so oversized layouts from applyLayout overflow evenly.
        this.host.addView(newSurface.view, new FrameLayout.LayoutParams(-1, -1, 17));
        applyLayout();
        // Posted to the view so it runs after the view is attached.
        newSurface.view.post(new WallpaperTask2(this, newSurface, 0));
        this.handler.postDelayed(this.renderTimeout, DECODE_TIMEOUT);
    }

}
