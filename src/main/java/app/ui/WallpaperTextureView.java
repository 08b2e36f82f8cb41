/*
 * Shows the wallpaper through a TextureView but does all rendering on QuietWallpaperRenderer's
 * handler thread. UI-thread methods record state (source, opacity, window activity, last bitmap)
 * and post tasks to that thread. updateRender decides whether rendering should run and posts it
 * together with a snapshot of that state. Without a delegate on API 27 and later, the view sits in
 * a container with a SurfaceView, and a non-empty source moves display from the texture to that
 * SurfaceView. After release() the methods that check released do nothing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

public final class WallpaperTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Written only while holding the class lock.
     */
    public static int lastQuality;
    public Bitmap lastBitmap;
    public SunPosition renderSource;
    public final DeviceRules delegate;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Listener listener;
    public final QuietWallpaperRenderer renderer;
    /**
     * Fields marked volatile give reads on other threads the latest value written.
     */
    public volatile boolean active;
    public WeatherData scaleMode = WeatherData.EMPTY;
    public String mediaPath = "";
    public volatile boolean released;
    public OverlayFrameLayout container;
    public volatile int renderState;
    public boolean frameReported;
    public SurfaceView surfaceView;
    public int opacityPercent;
    public boolean windowActive;

    public WallpaperTextureView(Context context, Listener listener, DeviceRules delegate) {
        super(context);
        this.listener = listener;
        this.delegate = delegate;
        setOpaque(true);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.renderer = new QuietWallpaperRenderer(this, context.getApplicationContext());
        setSurfaceTextureListener(this);
        // Only this path creates the container and SurfaceView. Otherwise both stay null, and
        // setSource never reaches the SurfaceView because active cannot become true.
        if (delegate == null && Build.VERSION.SDK_INT >= 27) {
            this.container = new OverlayFrameLayout(this, context, 4);
            this.container.setFocusable(false);
            this.container.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.surfaceView = new SurfaceView(context);
            this.surfaceView.setFocusable(false);
            this.surfaceView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.surfaceView.getHolder().setFormat(1);
            // The SurfaceView starts hidden; setSource shows it once a source is set.
            this.surfaceView.setVisibility(8);
            this.surfaceView.getHolder().addCallback(new SurfaceCallback(this));
            this.container.addView(this, new FrameLayout.LayoutParams(-1, -1));
            this.container.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    public static Handler getMainHandler(WallpaperTextureView view) {
        return view.mainHandler;
    }

    public static int getRenderState(WallpaperTextureView view) {
        return view.renderState;
    }

    public static boolean isActive(WallpaperTextureView view) {
        return view.active;
    }

    public static void updateSurfaceSize(WallpaperTextureView view) {
        View overlayView = view.container;
        SurfaceView surfaceView = view.surfaceView;
        // Nothing is sized until a SurfaceView exists and the container has been laid out.
        if (surfaceView == null || overlayView.getWidth() == 0 || overlayView.getHeight() == 0) {
            return;
        }
        // The buffer is capped at 1280 px wide and keeps the aspect ratio. For example, 3840×2160
        // gives 1280×720.
        int width = Math.min(1280, overlayView.getWidth());
        surfaceView.getHolder().setFixedSize(width, Math.max(1, Math.round((overlayView.getHeight() * width) / ((float) overlayView.getWidth()))));
    }

    public static void setQuality(int quality) {
        synchronized (WallpaperTextureView.class) {
            lastQuality = quality;
        }
    }

    public final void setWindowActive(boolean windowActive) {
        // frameReported is reset only when the window goes from inactive to active, so the next
        // rendered frame hides the listener again.
        if (windowActive && !this.windowActive) {
            this.frameReported = false;
        }
        this.windowActive = windowActive;
        updateRender();
    }

    public final void postRender(Runnable action) {
        this.renderer.handler.post(new DeferredRunnable(this.renderer, action, 0));
    }

    public final void release() {
        // A second call does nothing. The first posts the renderer's teardown and drops the last
        // bitmap reference.
        if (this.released) {
            return;
        }
        this.released = true;
        this.windowActive = false;
        this.renderer.handler.post(new WallpaperTask3(this.renderer, 0));
        this.lastBitmap = null;
    }

    public final void setFrame(Bitmap source) {
        if (this.released) {
            return;
        }
        Bitmap bitmapCopy;
        try {
            // The renderer gets its own ARGB_8888 copy. If copying fails or runs out of memory,
            // listener.show() is called and the previous frame stays.
            bitmapCopy = source != null ? source.copy(Bitmap.Config.ARGB_8888, false) : null;
        } catch (RuntimeException | OutOfMemoryError e) {
            this.listener.show();
            return;
        }
        final Bitmap lastFrame = this.lastBitmap;
        this.lastBitmap = bitmapCopy;
        // The new frame is posted before the old one, so the old bitmap is handed off only after
        // its replacement.
        this.renderer.handler.post(new BitmapSwapTask(this.renderer, bitmapCopy, 0));
        if (lastFrame != null) {
            this.renderer.handler.post(new BitmapSwapTask(this.renderer, lastFrame, 1));
        }
    }

    public final void setOpacity(int opacity) {
        // The value is clamped to 0–100; for example, 130 becomes 100.
        this.opacityPercent = Math.max(0, Math.min(100, opacity));
        updateRender();
    }

    public final void updateRender() {
        // The container is checked when present because this view lives inside it.
        View monitor = this.container != null ? this.container : this;
        if (this.released) {
            return;
        }
        if (this.renderer == null) {
            return;
        }
        // Rendering runs only when the window is active, focused, visible and this view is shown.
        // The posted job carries copies of the current fields.
        final boolean shouldRender = this.windowActive && monitor.hasWindowFocus()
                && monitor.getWindowVisibility() == VISIBLE && monitor.isShown();
        this.renderer.handler.post(new BackgroundJob(this.renderer, this.mediaPath, shouldRender, this.renderSource,
                this.scaleMode, this.opacityPercent));
    }

    public final void setSource(String source, SunPosition sunPosition, WeatherData weather) {
        this.scaleMode = weather;
        this.renderSource = sunPosition;
        this.mediaPath = source;
        // A switch of mode resets frameReported and swaps which of the two views is visible.
        boolean configured = this.container != null && !source.isEmpty();
        if (this.active != configured) {
            this.active = configured;
            this.frameReported = false;
            setVisibility(configured ? GONE : VISIBLE);
            this.surfaceView.setVisibility(configured ? VISIBLE : GONE);
        }
        updateRender();
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, final int width, final int height) {
        // A new texture starts unreported. The last bitmap is posted again so that a static frame
        // reappears on the new surface.
        this.frameReported = false;
        this.renderer.handler.post(new CaptureTask(this.renderer, texture, width, height, 5));
        final Bitmap staticBitmap = this.lastBitmap;
        if (staticBitmap != null) {
            this.renderer.handler.post(new BitmapSwapTask(this.renderer, staticBitmap, 0));
        }
        updateRender();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        QuietWallpaperRenderer rendererRef = this.renderer;
        final SurfaceTexture nativeVideo = rendererRef.externalTexture;
        // With a delegate, the host's video surface is detached first. Returning false leaves
        // releasing the texture to the renderer's posted task instead of the view.
        if (this.delegate != null && nativeVideo != null) {
            ((WallpaperVideoSurface) this.delegate.host).detach();
        }
        this.renderer.handler.post(new SurfaceTextureTask(this.renderer, texture, 1));
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, final int width, final int height) {
        this.renderer.handler.post(new ActionRunnable5(width, height, 4, this.renderer));
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
        QuietWallpaperRenderer rendererRef = this.renderer;
        SurfaceTexture nativeVideo = rendererRef.externalTexture;
        // A frame counts only when the view is not released, not in SurfaceView mode, and the
        // texture is the renderer's input that has already been rendered. Only the first such
        // frame calls listener.hide().
        if (this.released || this.active || rendererRef.inputTexture != texture || !rendererRef.rendered) {
            return;
        }
        if (!this.frameReported) {
            this.frameReported = true;
            this.listener.hide();
        }
        if (this.delegate != null && nativeVideo != null) {
            ((WallpaperVideoSurface) this.delegate.host).onSurfaceTextureUpdated(nativeVideo);
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // These three window and visibility callbacks re-run updateRender only once the renderer
        // field is set.
        if (this.renderer != null) {
            updateRender();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (this.renderer != null) {
            updateRender();
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (this.renderer != null) {
            updateRender();
        }
    }

    @Override
    public final void setTransform(Matrix transform) {
        // Without a delegate the standard transform applies. With one, the matrix is copied
        // (identity for null) and sent to the renderer, so later changes by the caller do not
        // reach it.
        if (this.delegate == null) {
            super.setTransform(transform);
            return;
        }
        if (this.renderer != null) {
            Matrix matrix = transform == null ? new Matrix() : new Matrix(transform);
            this.renderer.handler.post(new UiUpdateTask(this.renderer, matrix, 2));
        }
    }
}
