/*
 * Wraps one output view of the video wallpaper and relays that view's surface lifecycle to its
 * VideoWallpaper owner. The constructor picks a WallpaperTextureView when a texture is needed and
 * the owner requires focus, a plain TextureView when a texture is needed otherwise, and a
 * SurfaceView on API 27 and above when neither textureCapable nor requireFocus is set.
 * Availability, creation and size callbacks ask the owner to prepare playback only while this
 * surface is current. Destruction detaches it, and a SurfaceView also waits up to 3 seconds on the
 * detach latch. startEpoch and epoch tag log lines and failure reports with this surface's
 * request.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import compat.ViewFields;
import app.config.ConfigHolder;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Output surface of the video wallpaper, backed by a TextureView or a SurfaceView.
public final class WallpaperVideoSurface implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
  public int epoch;
  public int rotation;
  public final View view;
  public final int startEpoch;
  public final boolean useTextureView;
  public volatile SurfaceTexture surfaceTexture;
  public volatile Surface surface;
  public volatile boolean destroyed;
  public volatile boolean textureReleased;

  public float scale;
  public int surfaceHeight;
  public int surfaceWidth;
  public boolean attached, visible, ready, frameAvailable;
  public final ChoiceTracker detachState;
  public final VideoWallpaper owner;

  public WallpaperVideoSurface(VideoWallpaper this0, int i) {
    boolean useTextureView;
    this.owner = this0;
    ChoiceTracker tracker = new ChoiceTracker();
    // A zero-count latch makes the wait in surfaceDestroyed return at once unless items is later
    // replaced with a pending latch.
    tracker.items = new CountDownLatch(0);
    this.detachState = tracker;
    this.epoch = i;
    this.startEpoch = i;

    ThemeInfo request = this0.currentRequest;
    int width = request.width;
    this.scale = QuietTvUtils.computeAspect(request.ratio, width, request.height, request.count);
    boolean hasTextureView = this0.textureCapable;
    int sdk = Build.VERSION.SDK_INT;
    // On API 30 with textureCapable and requireFocus both false, a SurfaceView is used; below API
    // 27 a TextureView is always chosen.
    if (!hasTextureView && !this0.requireFocus && sdk >= 27) {
      useTextureView = false;
    } else {
      useTextureView = true;
    }
    this.useTextureView = useTextureView;
    i = this0.currentRequest.count;
    // Rotation is kept only below API 27 and only for angles that are not multiples of 180: 90 or
    // 270 are stored, while 0 and 180 leave it at 0.
    if (sdk < 27 && i % 180 != 0) {
      this.rotation = i;
    }
    if (useTextureView && this0.requireFocus) {
      WallpaperTextureView textureView = new WallpaperTextureView(this0.activity, new ConfigHolder(29), new DeviceRules(9, this));
      textureView.setOpacity(this0.retryCount);
      textureView.setWindowActive(!this0.paused);
      this.view = textureView;
    } else if (useTextureView) {
      TextureView textureView2 = new TextureView(this0.activity);
      textureView2.setSurfaceTextureListener(this);
      this.view = textureView2;
    } else {
      SurfaceView surfaceView = new SurfaceView(this0.activity);
      if (sdk >= 34) {
        SurfaceLifecycle.applyLifecycle(surfaceView);
      }
      SurfaceHolder holder = surfaceView.getHolder();
      holder.addCallback(this);
      this.view = surfaceView;
    }
    this.view.setKeepScreenOn(false);
    this.view.setFocusable(false);

    Field field = ViewFields.cachedField;
    // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the video view out of accessibility.
    this.view.setImportantForAccessibility(2);
  }

  // Releases this surface from the owner and, if it was the active one, resets the owner's output state.
  public final void detach() {
    this.owner.releaseView(this);
    VideoWallpaper wallpaper = this.owner;
    // Only the active session resets owner state. requestEpoch is bumped, rendered is cleared and
    // the render timeout is removed, so a stale surface detaching leaves the current one alone.
    if (this == wallpaper.session) {
      wallpaper.requestEpoch++;
      VideoWallpaper current = this.owner;
      current.session = null;
      current.rendered = false;
      current.handler.removeCallbacks(current.renderTimeout);
      PanelController listener = this.owner.currentCallback;
      if (listener != null) {
        listener.refresh();
      }
      this.owner.handler.post(new DeferredAction2(19, this));
    }
  }

  // Releases the SurfaceTexture once, on the render thread when the view owns one.
  public final void releaseTexture() {
    // textureReleased makes this run at most once per surface.
    if (!textureReleased && this.surfaceTexture != null) {
      textureReleased = true;
      View view = this.view;
      if (view instanceof WallpaperTextureView) {
        WallpaperTextureView textureView = (WallpaperTextureView) view;
        SurfaceTexture texture = this.surfaceTexture;
        Handler handler = textureView.renderer.handler;
        // Handler.post returns false when the render looper is exiting, and then the texture is
        // released on the calling thread instead.
        if (!handler.post(new DeferredAction2(22, texture))) {
          texture.release();
          return;
        }
      } else {
        this.surfaceTexture.release();
      }
    }
  }

  public final void logSurface(String phase) {
    String prefix = owner.requestLabel(epoch);
    int startEpoch = this.startEpoch;
    View view = this.view;
    DiagnosticLog2.logInfo("wallpaper.video.surface",
        prefix + " epoch=" + startEpoch + " phase=" + phase + " view=" + view.getWidth() + "x" + view.getHeight()
            + " holder=" + surfaceWidth + "x" + surfaceHeight
            + " evidence=holder_callback_not_buffer_or_presentation");
  }

  @Override // android.view.TextureView.SurfaceTextureListener
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    this.surfaceTexture = texture;
    // A texture that arrives after this surface stopped being current is handed straight back to
    // the owner.
    if (!this.owner.isCurrent(this)) {
      this.owner.releaseView(this);
      return;
    }
    // Video into a TextureView needs hardware acceleration; without it, failure code 5 is reported
    // for this epoch and nothing is prepared.
    if (!this.view.isHardwareAccelerated()) {
      DiagnosticLog2.logInfo("wallpaper.video.output_failed",
          this.owner.requestLabel(epoch) + " reason=hardware_acceleration_unavailable");
      this.owner.reportFailure(this.epoch, 5);
      return;
    }
    VideoWallpaper wallpaper = this.owner;
    wallpaper.prepare(this, wallpaper.currentRequest);
  }

  @Override // android.view.TextureView.SurfaceTextureListener
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    detach();
    // Returning false tells the TextureView not to release the SurfaceTexture itself, leaving
    // release to this class, as in releaseTexture.
    return false;
  }

  @Override // android.view.TextureView.SurfaceTextureListener
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
  }

  @Override // android.view.TextureView.SurfaceTextureListener
  public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    // Frames from an older texture, or frames arriving after this surface stopped being current,
    // are ignored.
    if (surfaceTexture == texture && this.owner.isCurrent(this)) {
      ready = true;
      this.owner.handleFrame(this);
      Runnable notifier = this.owner.frameNotifier;
      if (notifier != null) {
        notifier.run();
      }
    }
  }

  @Override // android.view.SurfaceHolder.Callback
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (this.destroyed) {
        return;
    }
    this.surfaceWidth = width;
    surfaceHeight = height;
    logSurface("changed");
    if (this.owner.isCurrent(this)) {
      // A zero or negative size resets the owner's render timer instead of preparing playback.
      if (width <= 0 || height <= 0) {
        this.owner.resetRenderTimer();
      } else {
        VideoWallpaper wallpaper = this.owner;
        wallpaper.prepare(this, wallpaper.currentRequest);
        this.owner.handleFrame(this);
      }
    }
  }

  @Override // android.view.SurfaceHolder.Callback
  public void surfaceCreated(SurfaceHolder holder) {
    SurfaceHolder holder2 = holder;
    this.surface = holder2.getSurface();
    // The size is unknown until surfaceChanged, so the creation log reports 0x0.
    this.surfaceWidth = 0;
    surfaceHeight = 0;
    logSurface("created");
    if (this.owner.isCurrent(this)) {
      VideoWallpaper wallpaper = this.owner;
      wallpaper.prepare(this, wallpaper.currentRequest);
    }
  }

  @Override // android.view.SurfaceHolder.Callback
  public void surfaceDestroyed(SurfaceHolder holder) {
    surface = null;
    surfaceWidth = 0;
    surfaceHeight = 0;
    logSurface("destroyed");
    detach();
    try {
      ChoiceTracker tracker = this.detachState;
      CountDownLatch await;
      // frozen is set and the latch is read under the tracker's lock, so the latch awaited is the
      // one in place at that moment.
      synchronized (tracker) {
        tracker.frozen = true;
        await = (CountDownLatch) tracker.items;
      }
      // Blocks this callback up to 3 seconds for detachment to be confirmed before the surface
      // goes away; a timeout only logs.
      if (!await.await(3L, TimeUnit.SECONDS)) {
              DiagnosticLog2.logInfo("wallpaper.video.detach_timeout", "surface destroyed before detachment confirmed");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
