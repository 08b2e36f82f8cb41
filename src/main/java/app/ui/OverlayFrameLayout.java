/*
 * One FrameLayout subclass whose behaviour is picked by disc, with versionIndicator holding the
 * object each mode reads. Mode 1 widens the child clip into the activity's main-layout padding,
 * and mode 0 draws a dot near an update button. Mode 2 clips drawing to a path. Mode 3 passes
 * window focus and visibility changes to a video wallpaper. Mode 4 keeps a wallpaper texture
 * view's surface size, alpha and rendering in step with this layout. Every override calls the
 * matching super method, except when mode 4 skips software drawing. Both fields are final, so the
 * mode is fixed at construction.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import home.quiet.tv.AppManagementActivity;

/**
 * disc fixes the type of versionIndicator: 0 VersionIndicator, 1 AppManagementActivity, 2 Path, 3
 * VideoWallpaper, 4 WallpaperTextureView. A mismatch throws ClassCastException. Other disc values fall
 * back to plain FrameLayout behaviour.
 */
public class OverlayFrameLayout extends FrameLayout {
    public final int disc;
    public final Object versionIndicator;

    /**
     * A mismatch between disc and owner only shows up when an overridden callback first casts
     * versionIndicator.
     */
    public OverlayFrameLayout(Object owner, Context context, int disc) {
        super(context);
        this.disc = disc;
        this.versionIndicator = owner;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        switch (disc) {
            case 1:
                final AppManagementActivity activity = (AppManagementActivity) this.versionIndicator;
                final int save = canvas.save();
                // Left is negative by the left padding, and right and bottom grow by their
                // paddings, while top stays 0. With paddings of 32 left and right and 16 bottom on
                // a 1000x500 layout, the clip is (-32, 0, 1032, 516).
                canvas.clipRect(-activity.mainLayout.getPaddingLeft(), 0, this.getWidth() + activity.mainLayout.getPaddingRight(), this.getHeight() + activity.mainLayout.getPaddingBottom());
                super.dispatchDraw(canvas);
                // Restoring here keeps the widened clip limited to the children's drawing.
                canvas.restoreToCount(save);
                return;
            case 0:
                // Children are drawn first so the dot ends up on top of them.
                super.dispatchDraw(canvas);
                final VersionIndicator indicator = (VersionIndicator) this.versionIndicator;
                final Paint paint = indicator.paint;
                final View checkUpdateButton = indicator.checkUpdateButton;
                if (indicator.showIndicator && checkUpdateButton != null) {
                    paint.setColor(-1);
                    // Radius 9, centred 2 pixels in from the button's right and top edges, and
                    // drawn only while showIndicator is set.
                    canvas.drawCircle(checkUpdateButton.getRight() - 2, checkUpdateButton.getTop() + 2, 9.0f, paint);
                    return;
                }
                break;
            default: {
                super.dispatchDraw(canvas);
            }
        }
    }

    public OverlayFrameLayout(Context context) {
        super(context);
        this.disc = 2;
        // This constructor fixes mode 2 with its own Path, which every draw passes to the clipping
        // helper.
        this.versionIndicator = new Path();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        switch (disc) {
            case 4:
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                WallpaperTextureView.updateSurfaceSize((WallpaperTextureView) this.versionIndicator);
                break;
            default: {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        switch (disc) {
            case 4:
                final WallpaperTextureView surfaceContainer = (WallpaperTextureView) this.versionIndicator;
                // On a software canvas with an active surface container, the whole draw is
                // skipped, including background and children.
                if (!canvas.isHardwareAccelerated() && surfaceContainer.active) {
                    break;
                }
                super.draw(canvas);
                break;
            case 2:
                final int saveCount = RoundedShapes.clipToBackground(canvas, this, (Path) this.versionIndicator);
                super.draw(canvas);
                // A return of 0 is treated as no save, so nothing is restored.
                if (saveCount != 0) {
                    canvas.restoreToCount(saveCount);
                    break;
                }
                break;
            default: {
                super.draw(canvas);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        switch (disc) {
            case 3:
                super.onWindowFocusChanged(hasWindowFocus);
                final VideoWallpaper videoWallpaper = (VideoWallpaper) this.versionIndicator;
                // Losing focus while enabled and playing pauses the wallpaper and marks it
                // released. Focus gain unpauses it only when released is set, so a pause made
                // elsewhere stays in place.
                if (videoWallpaper.requireFocus) {
                    boolean released;
                    if (!hasWindowFocus && videoWallpaper.enabled && !videoWallpaper.paused) {
                        released = true;
                        videoWallpaper.released = released;
                        videoWallpaper.setPaused(released);
                    }
                    else if (hasWindowFocus && videoWallpaper.released) {
                        released = false;
                        videoWallpaper.released = released;
                        videoWallpaper.setPaused(released);
                    }
                }
                // resume() runs on every focus gain, whether or not requireFocus is set.
                if (hasWindowFocus) {
                    videoWallpaper.resume();
                }
                if (videoWallpaper.enabled) {
                    videoWallpaper.logState(hasWindowFocus ? "focus_gain" : "focus_loss");
                    return;
                }
                return;
            case 4:
                super.onWindowFocusChanged(hasWindowFocus);
                ((WallpaperTextureView) this.versionIndicator).updateRender();
                break;
            default: {
                super.onWindowFocusChanged(hasWindowFocus);
                break;
            }
        }
    }

    @Override
    public void setAlpha(float alpha) {
        switch (disc) {
            case 4:
                super.setAlpha(alpha);
                // When a surface view exists, it gets the same alpha as this layout.
                final SurfaceView surfaceView = ((WallpaperTextureView) this.versionIndicator).surfaceView;
                if (surfaceView != null) {
                    surfaceView.setAlpha(alpha);
                    break;
                }
                break;
            default: {
                super.setAlpha(alpha);
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        switch (disc) {
            case 3:
                super.onWindowVisibilityChanged(visibility);
                // 0 is View.VISIBLE, so only becoming visible posts the task to the wallpaper's
                // handler.
                if (visibility == 0) {
                    final VideoWallpaper videoWallpaper = (VideoWallpaper) this.versionIndicator;
                    videoWallpaper.handler.post(new ControllerTask(videoWallpaper, 4));
                    return;
                }
                break;
            case 4:
                super.onWindowVisibilityChanged(visibility);
                ((WallpaperTextureView) this.versionIndicator).updateRender();
                break;
            default: {
                super.onWindowVisibilityChanged(visibility);
                break;
            }
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        switch (disc) {
            case 4:
                super.onVisibilityChanged(changedView, visibility);
                ((WallpaperTextureView) this.versionIndicator).updateRender();
                break;
            default: {
                super.onVisibilityChanged(changedView, visibility);
                break;
            }
        }
    }
}
