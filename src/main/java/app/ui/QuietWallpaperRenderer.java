/*
 * Runs a dedicated render thread that draws a wallpaper into an EGL window surface. Each frame
 * uses one of three sources: an external SurfaceTexture copied through a shader when the owner has
 * a delegate, an animated weather scene when weatherCode is non-empty, or a static bitmap texture
 * cropped to fill the surface. initEgl builds the display, context, surface and GPU helpers, and
 * releaseEgl tears them down and resets per-surface state. drawFrame runs from a Choreographer
 * callback while weather animates and from the delayedFrame runnable otherwise. A fence placed
 * after a frame is polled on the next draw, and the measured completion latency feeds a controller
 * that changes qualityLevel and so the weather resolution.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Surface;

import app.frame.FrameCallback;
import app.io.ShaderProgramTask;
import app.components.ComponentHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QuietWallpaperRenderer {
    /**
     * Largest step in seconds that one frame may add to accumulatedTime, so after a 2 second stall
     * the weather animation moves on only 0.1 seconds.
     */
    private static final double MAX_STEP = 0.100;
    /**
     * One 30 fps interval in nanoseconds (33,333,333); it is added to frameTime to set
     * nextFrameTime after each weather frame.
     */
    private static final long WEATHER_FRAME = 1_000_000_000L / 30;
    /**
     * Delay in milliseconds, as handler.postDelayed expects, between redraws when no weather runs
     * but a direct input surface is still unreleased.
     */
    private static final long RETRY_DELAY = 16;

    public final WallpaperTextureView owner;
    public final Context context;
    public final HandlerThread renderThread;
    public final Handler handler;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public Surface outputSurface;
    /**
     * True only when outputSurface was built here from inputTexture; releaseEgl releases the
     * Surface only in that case.
     */
    public boolean ownsSurface;
    /**
     * Set once per surface so queueSurfaceRelease posts a single notification, and cleared again
     * only by releaseEgl; while set, it also stops the no-weather redraw loop and the surface
     * fence.
     */
    public boolean surfaceReleaseQueued;
    public volatile SurfaceTexture inputTexture;
    public boolean active;
    /**
     * Elapsed-realtime nanoseconds at which the last fence was inserted; zero means there is no
     * latency sample to record.
     */
    public long completionTime;
    public boolean lastStable;
    /**
     * Scene clock in seconds passed to drawScene; it grows by the capped real time between weather
     * frames.
     */
    public double accumulatedTime;
    /**
     * Zero means the next weather frame sets the baseline without moving the clock.
     */
    public long lastDrawTime;
    public final EventWindow qualityController = new EventWindow();
    /**
     * Uptime in milliseconds before which weather frames are deferred; releaseEgl resets it to
     * zero.
     */
    public long nextDeadline;
    public boolean stopped;
    public WeatherGpuResources gl;
    public final FrameCallback frameCallback = new FrameCallback(this);
    public final WallpaperTask3 frameRunnable = new WallpaperTask3(this, 1);
    /**
     * frameRunnable is posted after a backdrop readback starts, and delayedFrame drives redraws
     * whenever no weather animation is running.
     */
    public final WallpaperTask3 delayedFrame = new WallpaperTask3(this, 2);

    /**
     * Particle state kept from the last WeatherScene across releaseEgl, so a new scene built later
     * carries on with it.
     */
    public ParticleField savedConfig;
    public WeatherScene weatherPass;
    /**
     * GPU fence handle for the last submitted frame; zero means none is outstanding.
     */
    public long fenceSync;
    public Bitmap backgroundBitmap;
    public int imageTexture;
    public int surfaceWidth;
    public int surfaceHeight;
    public int width;
    public int height;
    public int rotation;
    public GpuFrameTimer tracer;
    public Surface inputSurface;
    /**
     * An empty code means no weather; this choice also decides between Choreographer and handler
     * scheduling.
     */
    public String weatherCode = "";
    public WeatherData weatherStyle = WeatherData.EMPTY;
    public SunPosition weatherModel;
    /**
     * 0 is full detail; each level narrows the scene width and calls reduceDetail once more on a
     * new WeatherScene.
     */
    public int qualityLevel;
    public int sourceTexture;
    public Framebuffer sceneTarget;
    public boolean failed;
    public ShaderProgramTask secondaryProgram;
    /**
     * Filled by getTransformMatrix after each updateTexImage and uploaded as textureTransform in
     * renderScene.
     */
    public final float[] textureMatrix = new float[16];
    public boolean texturePending;
    public boolean presentationTimeSupported;
    public boolean presentationTimeHinted;
    /**
     * Compared with the owner's render state so frames and failures that belong to a replaced
     * surface are ignored.
     */
    public int surfaceVersion;
    /**
     * Nanosecond time at which the next weather frame is due; cancelFrame sets it back to zero.
     */
    public long nextFrameTime;
    public volatile boolean rendered;
    public final Matrix viewMatrix = new Matrix();
    public Choreographer choreographer;
    public boolean frameCallbackPosted;
    public long frameTime;
    public long prevFrameTime;
    public boolean frameReady;
    public volatile boolean textureDetached;
    public boolean frameDrawn;
    public ShaderProgramTask copyProgram;
    /**
     * Run on the main thread after the next successful buffer swap, then cleared.
     */
    public Runnable pendingTask;
    public volatile SurfaceTexture externalTexture;
    public Framebuffer outputTarget;
    public boolean backdropPending;
    /**
     * Offsets passed with the surface size to captureFrame on each backdrop readback.
     */
    public int captureX;
    public int captureY;
    public BitmapCallback2 backdropTarget;
    public OverlayController blitter;
    public GlFrameCapture backdropReader;

    /**
     * Starts qualityLevel at the class-wide last quality, clamped to non-negative under the class
     * lock, so every renderer starts no better than the one before it. The thread must be started
     * before getLooper can give the handler its looper.
     */
    public QuietWallpaperRenderer(WallpaperTextureView owner, Context context) {
        this.owner = owner;
        renderThread = new HandlerThread("QuietWallpaperGpu");
        int quality;
        synchronized (WallpaperTextureView.class) {
            quality = WallpaperTextureView.lastQuality = Math.max(WallpaperTextureView.lastQuality, 0);
        }
        qualityLevel = quality;
        this.context = context;
        renderThread.start();
        handler = new Handler(renderThread.getLooper());
        handler.post(new WallpaperTask3(this, 3));
    }

    /**
     * Drops any queued readback follow-up and releases the current capture. The waiting target is
     * cleared before its task is posted to the main thread, so a later request starts a new
     * capture.
     */
    public final void stopBackdrop() {
        handler.removeCallbacks(frameRunnable);
        GlFrameCapture reader = backdropReader;
        if (reader != null) {
            reader.releaseCapture();
        }
        backdropPending = false;
        BitmapCallback2 target = backdropTarget;
        backdropTarget = null;
        if (target != null) {
            owner.mainHandler.post(new NullCallbackTask(target, 0));
        }
    }

    /**
     * With weather active, the frame rides the Choreographer. Otherwise pending callbacks are
     * removed before one delayedFrame is posted, so repeated requests fold into a single draw.
     */
    public final void requestFrame() {
        if (stopped || failed || !active || gl == null) {
            return;
        }
        if (!weatherCode.isEmpty()) {
            scheduleNextFrame();
            return;
        }
        cancelFrame();
        handler.post(delayedFrame);
    }

    /**
     * frameCallbackPosted keeps a second callback from being queued while one is pending.
     * choreographer must already be assigned when this runs.
     */
    public final void scheduleNextFrame() {
        if (frameCallbackPosted || stopped || failed || !active || gl == null) {
            return;
        }
        frameCallbackPosted = true;
        choreographer.postFrameCallback(frameCallback);
    }

    /**
     * Removes both kinds of scheduled frame and clears nextFrameTime, so no draw stays queued.
     */
    public final void cancelFrame() {
        handler.removeCallbacks(delayedFrame);
        if (frameCallbackPosted) {
            choreographer.removeFrameCallback(frameCallback);
            frameCallbackPosted = false;
        }
        nextFrameTime = 0;
    }

    public final void drawFrame() {
        // Nothing is drawn before setup completes, after a failure or stop, or when neither an
        // input texture nor an input surface exists.
        if (stopped || failed || !active || gl == null || (inputTexture == null && inputSurface == null)) {
            return;
        }
        // Whether the owner is active must match whether a direct surface is set, and a surface
        // frame must carry the current render-state version; otherwise the frame belongs to an old
        // surface and is dropped without scheduling another.
        boolean usesSurface = WallpaperTextureView.isActive(owner);
        Surface surface = inputSurface;
        if (usesSurface != (surface != null)
                || (surface != null && surfaceVersion != WallpaperTextureView.getRenderState(owner))) {
            return;
        }
        long now = SystemClock.elapsedRealtimeNanos();
        try {
            // Milliseconds left before nextDeadline; a positive value postpones only weather
            // frames.
            long wait = nextDeadline - SystemClock.uptimeMillis();
            if (!weatherCode.isEmpty() && wait > 0) {
                scheduleDelayed(wait);
                return;
            }
            // The fence is polled with a zero timeout so the render thread never blocks; while the
            // GPU is busy, the draw is retried at once on the handler or on the next vsync in
            // weather mode.
            if (fenceSync != 0) {
                int status = GLES30.glClientWaitSync(fenceSync, 0, 0);
                if (status == GLES30.GL_TIMEOUT_EXPIRED) {
                    scheduleDelayed(0);
                    return;
                }
                if (status == GLES30.GL_WAIT_FAILED) {
                    throw new IOException("Weather frame fence failed");
                }
                // Once the previous frame is known to be done, the fence is freed and the owner
                // can be told the surface may be released.
                GLES30.glDeleteSync(fenceSync);
                fenceSync = 0;
                queueSurfaceRelease();
                // The latency is the time from fence insertion to observed completion, for example
                // 40,000,000 ns when checked 40 ms later; the controller may return a new level,
                // which is stored, shared class-wide and applied to the scene.
                if (weatherPass != null && completionTime != 0) {
                    weatherPass.recordCompletion(qualityLevel, prevFrameTime, now - completionTime);
                    int qualityTarget = qualityController.adjustCount(qualityLevel, now - completionTime, lastStable, now);
                    if (qualityTarget != qualityLevel) {
                        qualityLevel = qualityTarget;
                        WallpaperTextureView.setQuality(qualityTarget);
                        weatherPass.setQuality(qualityTarget);
                        DiagnosticLog2.logInfo("wallpaper.weather.quality", "completion budget quality=" + qualityTarget);
                    }
                }
            }
            tracer.beginPass(weatherCode, qualityLevel);
            boolean noWeather;
            int cleanTexture = imageTexture;
            // Source crop as x offset, y offset, width and height in texture coordinates; it stays
            // full-image except for the bitmap path.
            float[] cleanCrop = {0, 0, 1, 1};
            noWeather = weatherCode.isEmpty();
            // Delegate path: a new external frame is latched only when one was flagged, and
            // nothing is drawn until the first frame has arrived.
            if (owner.delegate != null) {
                if (texturePending && externalTexture != null) {
                    externalTexture.updateTexImage();
                    externalTexture.getTransformMatrix(textureMatrix);
                    texturePending = false;
                    frameReady = true;
                }
                if (!frameReady) {
                    return;
                }
                cleanTexture = renderScene();
            } else if (!noWeather) {
                // The scene is built lazily and takes the larger of its own level and the
                // class-wide one, so it starts at least as reduced as any earlier renderer;
                // reduceDetail is applied once per level.
                if (weatherPass == null) {
                    weatherPass = new WeatherScene(gl, tracer);
                    weatherPass.attachParticles(savedConfig);
                    int effectiveQuality;
                    synchronized (WallpaperTextureView.class) {
                        effectiveQuality = WallpaperTextureView.lastQuality =
                                Math.max(WallpaperTextureView.lastQuality, qualityLevel);
                    }
                    qualityLevel = effectiveQuality;
                    for (int i = 0; i < qualityLevel; i++) {
                        weatherPass.reduceDetail();
                    }
                    SwayState styleState = weatherPass.sway;
                    WeatherData style = weatherStyle;
                    if (style == null) {
                        style = WeatherData.EMPTY;
                    }
                    styleState.source = style;
                    weatherPass.apply(weatherModel);
                    weatherPass.setCode(weatherCode);
                    if (qualityLevel > 0) {
                        DiagnosticLog2.logInfo("wallpaper.weather.reduced", "reuse quality=" + qualityLevel);
                    }
                }
                if (lastDrawTime != 0) {
                    accumulatedTime += Math.min(MAX_STEP, (now - lastDrawTime) / 1_000_000_000.0);
                }
                lastDrawTime = now;
                // Example for quality 1 and width 1080: the base is 960, round(1080/16)*16 is
                // 1088, so the scene is 960x540; the target is 1080 wide and round(1080*540/960) =
                // 608 high.
                int sceneWidth = qualityLevel >= 3 ? 480 : qualityLevel == 2 ? 640 : qualityLevel == 1 ? 960 : 1280;
                sceneWidth = Math.max(320, Math.min(sceneWidth, Math.round(width / 16f) * 16));
                int sceneHeight = Math.max(1, Math.round(sceneWidth * 9f / 16f));
                int targetWidth = Math.min(width, 1280);
                int targetHeight = Math.max(1, Math.round(targetWidth * sceneHeight / (float) sceneWidth));
                // The framebuffer is reallocated only when its size changes.
                if (sceneTarget == null || sceneTarget.width != targetWidth || sceneTarget.height != targetHeight) {
                    if (sceneTarget != null) {
                        sceneTarget.release();
                    }
                    sceneTarget = new Framebuffer(gl, targetWidth, targetHeight, false);
                }
                weatherPass.drawScene(accumulatedTime, sceneWidth, sceneHeight, targetWidth, targetHeight, sceneTarget);
                // Stored so the next latency sample tells the quality controller whether the scene
                // was stable.
                lastStable = weatherPass.isStable();
                cleanTexture = sceneTarget.textures[0];
            } else if (backgroundBitmap != null) {
                // Crops the bitmap to cover the surface. Example: a 1600x900 bitmap on a 1080x1920
                // surface gives scale 3.16, so 0.316 of the width is shown from x offset 0.342.
                float sourceAspect = backgroundBitmap.getWidth() / (float) backgroundBitmap.getHeight();
                float targetAspect = width / (float) height;
                float scale = sourceAspect / targetAspect;
                if (scale > 1) {
                    float visible = 1f / scale;
                    cleanCrop[0] = (1 - visible) * 0.5f;
                    cleanCrop[2] = visible;
                } else {
                    cleanCrop[1] = (1 - scale) * 0.5f;
                    cleanCrop[3] = scale;
                }
            }
            int output;
            output = cleanTexture;
            // A zero texture, such as when no bitmap has been uploaded and no weather runs, skips
            // the frame without swapping.
            if (output == 0) {
                return;
            }
            tracer.beginQuery("output");
            if (blitter == null) {
                blitter = new OverlayController(gl);
            }
            // The clear is skipped only on the static bitmap path.
            if (!noWeather || owner.delegate != null) {
                blitter.clear();
            }
            blitter.draw(output, width, height, cleanCrop, rotation);
            // Only one readback is in flight at a time; frameRunnable is posted to follow it up. A
            // failure, including running out of memory, abandons the backdrop but not rendering.
            if (backdropTarget != null && !backdropPending) {
                try {
                    tracer.beginQuery("readback");
                    if (backdropReader == null) {
                        backdropReader = new GlFrameCapture(gl);
                    }
                    backdropReader.captureFrame(width, height, captureX, captureY);
                    backdropPending = true;
                    handler.post(frameRunnable);
                } catch (RuntimeException | OutOfMemoryError error) {
                    DiagnosticLog2.logFailure("wallpaper.backdrop.capture_failed", error);
                    stopBackdrop();
                }
            }
            tracer.endSampling();
            // A fence follows every weather frame and every frame on an unreleased direct surface;
            // it is checked at the start of the next draw.
            if (!noWeather || (inputSurface != null && !surfaceReleaseQueued)) {
                completionTime = now;
                prevFrameTime = frameTime;
                fenceSync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (fenceSync == 0) {
                    throw new IOException("Weather frame fence unavailable");
                }
            }
            // Weather at quality 0 or 1 asks for presentation one 30 fps interval after frameTime.
            // After such a hint, one call with Long.MIN_VALUE replaces it, and the hinted flag
            // then stops further calls. A rejected call disables the hint for good.
            boolean earlyFrame = !noWeather && qualityLevel < 2;
            if (presentationTimeSupported && (earlyFrame || presentationTimeHinted)) {
                long presentationTime = earlyFrame ? frameTime + 33_333_333 : Long.MIN_VALUE;
                if (EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTime)) {
                    presentationTimeHinted = earlyFrame;
                } else {
                    presentationTimeSupported = false;
                    DiagnosticLog2.logInfo("wallpaper.gpu.presentation_time", "hint disabled error=" + EGL14.eglGetError());
                }
            }
            // Set before the swap, so it is already true if the swap throws.
            rendered = true;
            if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                throw new IOException("GLES output interrupted");
            }
            frameDrawn = true;
            // The task is taken and cleared before posting, so it runs at most once.
            Runnable task = pendingTask;
            pendingTask = null;
            if (task != null) {
                WallpaperTextureView.getMainHandler(owner).post(new DeferredRunnable(this, task, 1));
            }
            // Without weather, a direct surface is redrawn every 16 ms until its release is
            // queued; weather instead schedules the next frame one 30 fps interval later.
            if (noWeather) {
                if (inputSurface != null && !surfaceReleaseQueued) {
                    scheduleDelayed(RETRY_DELAY);
                }
            } else {
                nextFrameTime = frameTime + WEATHER_FRAME;
                scheduleNextFrame();
            }
        } catch (Exception | OutOfMemoryError error) {
            handleFailure(error);
        } finally {
            if (tracer != null) {
                tracer.endSampling();
            }
        }
    }

    /**
     * The delay is in milliseconds; weather mode turns it into a nanoTime deadline and waits for
     * vsync instead of posting.
     */
    public final void scheduleDelayed(long delay) {
        if (!weatherCode.isEmpty()) {
            nextFrameTime = System.nanoTime() + delay * 1_000_000L;
            scheduleNextFrame();
            return;
        }
        handler.postDelayed(delayedFrame, delay);
    }

    /**
     * An error on a stale surface, or while the owner is inactive, only stops scheduling and does
     * not mark the renderer failed. Otherwise the first failure is logged and reported to the UI
     * once.
     */
    public final void handleFailure(Throwable error) {
        if (inputSurface != null && (surfaceVersion != owner.renderState || !owner.active)) {
            cancelFrame();
            stopBackdrop();
            return;
        }
        if (failed) {
            return;
        }
        failed = true;
        cancelFrame();
        stopBackdrop();
        DiagnosticLog2.logFailure("wallpaper.gpu.failed", error);
        owner.mainHandler.post(new UiUpdateTask(this, error, 3));
    }

    /**
     * The version is captured when the task is posted, so the main thread receives the version
     * this release belongs to.
     */
    public final void queueSurfaceRelease() {
        if (inputSurface == null || surfaceReleaseQueued) {
            return;
        }
        surfaceReleaseQueued = true;
        int version = surfaceVersion;
        owner.mainHandler.post(new ViewTask(this, version, 1));
    }

    /**
     * Width is clamped to 1..1920 and height keeps the surface aspect; for example, 2160x3840
     * becomes 1920x3413. The input texture buffer is sized to match.
     */
    public final void updateSurfaceSize() {
        width = Math.max(1, Math.min(1920, surfaceWidth));
        height = Math.max(1, Math.round(width * surfaceHeight / (float) Math.max(1, surfaceWidth)));
        if (inputTexture != null) {
            inputTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * The size is set first so the SurfaceTexture buffer matches before a Surface is created from
     * it. Asks for an RGBA8888 ES3 window config, then makes the context current, which every
     * later GL call on this thread needs.
     */
    public final void initEgl() throws IOException {
        updateSurfaceSize();
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IOException("GLES display unavailable");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IOException("GLES3 output unavailable");
        }
        eglContext = EGL14.eglCreateContext(
                eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        ownsSurface = inputTexture != null;
        outputSurface = ownsSurface ? new Surface(inputTexture) : inputSurface;
        eglSurface = EGL14.eglCreateWindowSurface(
                eglDisplay, configs[0], outputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IOException("GLES3 context unavailable");
        }
        String extensions = EGL14.eglQueryString(eglDisplay, EGL14.EGL_EXTENSIONS);
        // The presentation-time hint is used only when the display lists the
        // EGL_ANDROID_presentation_time extension.
        presentationTimeSupported = extensions != null && extensions.contains("EGL_ANDROID_presentation_time");
        gl = new WeatherGpuResources(context);
        tracer = new GpuFrameTimer(context);
        // With a delegate, an external OES texture gets a SurfaceTexture whose frame callbacks run
        // on the render handler, and the texture is handed to the main thread.
        if (owner.delegate != null) {
            copyProgram = new ShaderProgramTask(gl, "vertex.glsl", "external-copy.glsl");
            sourceTexture = gl.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            SurfaceTexture texture = new SurfaceTexture(sourceTexture);
            externalTexture = texture;
            textureDetached = false;
            texture.setOnFrameAvailableListener(new FrameListener(this), handler);
            owner.mainHandler.post(new SurfaceTextureTask(this, texture, 0));
        }
    }

    /**
     * Copies the latest external frame into a surface-sized framebuffer, applying the
     * SurfaceTexture transform and the inverse of viewMatrix, and returns the color texture.
     */
    public final int renderScene() {
        if (outputTarget == null || outputTarget.width != width || outputTarget.height != height) {
            if (outputTarget != null) {
                outputTarget.release();
            }
            outputTarget = new Framebuffer(gl, width, height, 1, false, false);
        }
        outputTarget.bind();
        copyProgram.useProgram();
        WeatherGpuResources.bindTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTexture);
        copyProgram.setUniformInt("source", 0);
        GLES20.glUniformMatrix4fv(
                copyProgram.getUniformLocation("textureTransform"), 1, false, textureMatrix, 0);
        Matrix output = new Matrix();
        viewMatrix.invert(output);
        float[] values = new float[9];
        output.getValues(values);
        // Dividing translation by the view size maps pixels to normalized units; for example, a
        // 540 px shift on a 1080 px wide view becomes 0.5.
        float viewWidth = Math.max(1, surfaceWidth);
        float viewHeight = Math.max(1, surfaceHeight);
        // Inverted view matrix in column-major order, rescaled to normalized coordinates.
        float[] imageTransform = {
                values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y] * viewWidth / viewHeight, values[Matrix.MPERSP_0] * viewWidth,
                values[Matrix.MSKEW_X] * viewHeight / viewWidth, values[Matrix.MSCALE_Y], values[Matrix.MPERSP_1] * viewHeight,
                values[Matrix.MTRANS_X] / viewWidth, values[Matrix.MTRANS_Y] / viewHeight, values[Matrix.MPERSP_2],
        };
        GLES20.glUniformMatrix3fv(copyProgram.getUniformLocation("imageTransform"), 1, false, imageTransform, 0);
        WeatherGpuResources.drawQuad();
        return outputTarget.textures[0];
    }

    /**
     * GL objects are deleted while the context is still current, and only then is the context
     * unbound, destroyed and the display terminated. Flags are reset so the next initEgl starts
     * fresh.
     */
    public final void releaseEgl() {
        cancelFrame();
        lastDrawTime = 0;
        texturePending = false;
        frameReady = false;
        rendered = false;
        presentationTimeHinted = false;
        stopBackdrop();
        GlFrameCapture reader = backdropReader;
        if (reader != null) {
            reader.releaseCapture();
            int buffer = reader.pixelBuffer;
            if (buffer != 0) {
                GLES20.glDeleteBuffers(1, new int[]{buffer}, 0);
                reader.pixelBuffer = 0;
            }
            Framebuffer target = reader.framebuffer;
            if (target != null) {
                target.release();
                reader.framebuffer = null;
            }
            backdropReader = null;
        }
        if (fenceSync != 0) {
            GLES30.glDeleteSync(fenceSync);
            fenceSync = 0;
        }
        qualityController.reset();
        nextDeadline = 0;
        completionTime = 0;
        // Detach errors are ignored; the SurfaceTexture is released here only if it has not
        // already been detached.
        if (externalTexture != null) {
            try {
                externalTexture.setOnFrameAvailableListener(null);
                externalTexture.detachFromGLContext();
            } catch (RuntimeException ignored) {
            }
            if (!textureDetached) {
                externalTexture.release();
            }
            externalTexture = null;
        }
        // Query objects are deleted only when the timer reported them as created.
        GpuFrameTimer timer = tracer;
        if (timer != null) {
            timer.endSampling();
            if (timer.timerReady) {
                int[] queries = timer.queryIds;
                GLES30.glDeleteQueries(queries.length, queries, 0);
            }
            timer.timerReady = false;
            tracer = null;
        }
        WeatherGpuResources resources = gl;
        if (resources != null) {
            Set<Integer> programs = (LinkedHashSet<Integer>) resources.form;
            Set<Integer> textures = (LinkedHashSet<Integer>) resources.textureIds;
            // The finally block closes the component handle even when one of the GL deletes
            // throws.
            try {
                ArrayList<Framebuffer> framebuffers = new ArrayList<>((LinkedHashSet<Framebuffer>) resources.catalog);
                for (Framebuffer framebuffer : framebuffers) {
                    framebuffer.release();
                }
                Iterator<Integer> iterator = textures.iterator();
                while (iterator.hasNext()) {
                    GLES20.glDeleteTextures(1, new int[]{iterator.next()}, 0);
                }
                textures.clear();
                for (Integer program : programs) {
                    GLES20.glDeleteProgram(program);
                }
                programs.clear();
                GLES20.glDeleteBuffers(1, (int[]) resources.vertexBuffer, 0);
                GLES30.glDeleteVertexArrays(1, new int[]{resources.vertexArray}, 0);
            } finally {
                ComponentHandle handle = (ComponentHandle) resources.rows;
                if (handle != null) {
                    handle.close();
                    resources.rows = null;
                }
            }
        }
        gl = null;
        blitter = null;
        // Particle state is kept so a scene rebuilt after the next initEgl continues from it.
        if (weatherPass != null) {
            savedConfig = weatherPass.particles;
        }
        weatherPass = null;
        outputTarget = null;
        sceneTarget = null;
        sourceTexture = 0;
        imageTexture = 0;
        secondaryProgram = null;
        copyProgram = null;
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(
                    eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        // Only a Surface created here is released; an input surface passed in is just dropped.
        if (outputSurface != null) {
            if (ownsSurface) {
                outputSurface.release();
            }
            outputSurface = null;
        }
        inputSurface = null;
        surfaceReleaseQueued = false;
    }

    /**
     * Replaces any earlier image texture. A missing or recycled bitmap leaves imageTexture at
     * zero, which makes drawFrame skip the static path.
     */
    public final void uploadBitmap() {
        WeatherGpuResources resources = gl;
        if (resources == null) {
            return;
        }
        if (imageTexture != 0) {
            resources.deleteTexture(imageTexture);
            imageTexture = 0;
        }
        Bitmap bitmap = backgroundBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Flip vertically so the bitmap's top row lands at the texture's top.
            Matrix flip = new Matrix();
            flip.setScale(1.0F, -1.0F);
            // createBitmap may return the source bitmap itself, so only a distinct copy is
            // recycled after upload.
            Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
            int texture;
            try {
                texture = resources.createTexture(GLES20.GL_TEXTURE_2D);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, flipped, 0);
            } finally {
                if (flipped != bitmap) {
                    flipped.recycle();
                }
            }
            imageTexture = texture;
        }
        // Marks the blitter so it notices the texture has changed.
        if (blitter != null) {
            blitter.dirty = true;
        }
    }
}
