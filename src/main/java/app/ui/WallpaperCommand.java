/*
 * Serves one WallpaperScreen in several callback roles, with mode choosing how paint draws. paint
 * draws the screen's frame and optionally the picker; render captures a bitmap from whichever
 * layer is visible; commit drops a current video wallpaper and refreshes the screen; onResult
 * reports a daily wallpaper result.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.io.IOException;

public final class WallpaperCommand implements CanvasPainter, ResultCallback2 {
    public final WallpaperScreen owner;
    public final int mode;

    public WallpaperCommand(WallpaperScreen owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void paint(Canvas canvas, Paint paint) {
        // Every mode except 0 draws the picker over the frame, so mode 4 and the default branch
        // behave the same.
        switch (mode) {
            case 0:
                owner.drawFrame(canvas, paint);
                return;
            case 4:
                owner.drawFrame(canvas, paint);
                if (owner.pickerRoot != null) {
                    owner.pickerRoot.draw(canvas);
                }
                return;
            default:
                owner.drawFrame(canvas, paint);
                if (owner.pickerRoot != null) {
                    owner.pickerRoot.draw(canvas);
                }
                return;
        }
    }

    /**
     * The source is chosen in order: the video layer when it is showing, has rendered and the
     * cover view is not fully opaque; then the weather preview; otherwise a composite of the
     * static views.
     */
    public void render(int width, int height, CaptureJob job) {
        View staticView = owner.coverView;
        VideoWallpaper video = owner.blurLayer;
        if (video.isShowing() && video.rendered && staticView.getAlpha() < 1.0F) {
            WallpaperVideoSurface session = video.session;
            // Below API 24, a session not using a TextureView is captured synchronously through
            // blurSnapshot.
            if (session != null && !session.useTextureView
                    && Build.VERSION.SDK_INT < 24) {
                job.onBitmapCaptured(owner.blurSnapshot(width, height, null));
                return;
            }
            video.snapshot(width, height, new BitmapCallback4(
                    owner, job, width, height, 0));
            return;
        }
        if (owner.weatherPreviewing && owner.preview != null) {
            BitmapCallback4 callback = new BitmapCallback4(
                    owner, job, width, height, 1);
            QuietWallpaperRenderer weather = owner.preview.renderer;
            // If post returns false, the renderer's handler did not accept the task, so a
            // NullCallbackTask is posted to the owner's main handler instead.
            if (!weather.handler.post(new SnapshotTask(weather, callback, width, height))) {
                weather.owner.mainHandler.post(
                        new NullCallbackTask(callback, 1));
            }
            return;
        }
        job.onBitmapCaptured(BlurController.captureBitmap(width, height, null,
                staticView, owner.incomingView, owner.shadeView,
                owner.ambientView));
    }

    public void commit() throws IOException {
        WallpaperStore store = owner.settings;
        // The catalog is copied, edited and saved under the store's lock. If the current wallpaper
        // is a video, the saved static choice and rotation setting are restored before
        // normalizing.
        synchronized (store) {
            WallpaperCatalog draft = store.catalog.copy();
            if (draft.isVideoCurrent()) {
                draft.current = draft.staticBeforeVideo;
                draft.rotating = draft.rotationBeforeVideo;
                draft.normalize();
            }
            store.saveCatalog(draft);
        }
        owner.reloadOnFocus = false;
        // The catalog is read again after saving, so the picker shows the stored state.
        owner.rebuildPicker(owner.settings.copyCatalog().current, true);
        owner.playbackController.refresh();
        owner.scheduleRotation();
    }

    @Override
    public void onResult(String message, boolean ok) {
        if (owner.picker != null) {
            owner.rebuildPicker("daily", true);
            int type = ok ? 1 : 2;
            owner.showStatus(ok ? (owner.chinese
                            ? "已应用每日壁纸"
                            : "Daily wallpaper applied")
                            : message,
                    type);
        }
    }
}
