/*
 * Blurs whatever is drawn behind a ScaledFrameLayout, either with two full-size ImageViews
 * overlaid on the host (the bitmap backend) or by handing a radius to BlurUtil on API 31 and up.
 * applyBlur turns two blur levels and a progress value into one interpolated radius, picks the
 * backend and sets the overlay alphas through updateViews. Captures are posted to the main-thread
 * handler as captureTask by scheduleBlur, rate-limited from the last success time, and they go
 * through blurBusy/releaseBusy. Every invalidation bumps generation, so skipReason can tell a
 * stale capture from a current one. State changes are traced through rate-limited diagnostics.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import compat.ViewFields;

public final class BlurController {
    public int blurRadius;
    public boolean blurBusy;
    public final ImageView blurView;
    /**
     * Runnable posted by scheduleBlur and removed by cancelScheduled; only one is ever pending, as
     * the scheduled flag tracks.
     */
    public final DeferredAction2 captureTask = new DeferredAction2(20, this);
    public final String traceId;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WallpaperCommand command;
    public final ScaledFrameLayout host;
    public boolean destroyed;
    public int firstBlur;
    public final ImageView secondBlurView;
    public int secondBlur;
    public float progress;
    public boolean active;
    public boolean pendingRefresh;
    public boolean suspended;
    public boolean renderEffect;
    public boolean scheduled;
    /**
     * Appears only in describeState output within this class.
     */
    public int sourceVersion;
    /**
     * Counter bumped on every invalidation (source change, suspension, deactivation, backend or
     * level change); skipReason compares a captured value against it to report
     * "generation_changed".
     */
    public int generation;
    public long captures;
    public long discarded;
    /**
     * Starts at -1000 so that the first scheduleBlur delay, -1000 plus at most 1000 minus the
     * current uptime, is always clamped to 0 and the first capture runs at once.
     */
    public long lastSuccessUptimeMs = -1000;
    public long nullFrames;
    public long submitted;
    /**
     * Reported by describeState only; scheduleBlur uses lastSuccessUptimeMs instead.
     */
    public long lastSuccessUptime = -1;

    /**
     * Both overlay views are created and added to the host before the layout listener is attached,
     * so they exist before any layout callback.
     */
    public BlurController(ScaledFrameLayout scaledFrameLayout, WallpaperCommand wallpaperCommand) {
        this.traceId = Integer.toHexString(System.identityHashCode(this));
        this.host = scaledFrameLayout;
        this.command = wallpaperCommand;
        this.blurView = createBlurView();
        this.secondBlurView = createBlurView();
        scaledFrameLayout.addOnLayoutChangeListener(new LayoutChangeListener(this, scaledFrameLayout, 2));
    }

    /**
     * Blurs the first width by height pixels of bitmap in place, with radius scaled to the bitmap
     * width: radius 100 at width 1080 gives round(108000 / 2000) = 54, and the result is never
     * below 1.
     */
    public static void blurBitmap(Bitmap bitmap, int width, int height, int radius) {
        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        DockDrawable.blurPixels(pixels, width, height, Math.max(1, Math.round(((float) (radius * width)) / 2000.0f)), null, 0);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Renders a width by height ARGB_8888 snapshot: a solid fill, then the optional source bitmap
     * centre-cropped to cover the frame, then the given views scaled from the size of the first
     * view.
     */
    public static Bitmap captureBitmap(int width, int height, Bitmap bitmap, View... views) {
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        if (bitmap != null) {
            // Scale the source so it covers the whole output, centred
            float max = Math.max(((float) width) / ((float) bitmap.getWidth()), ((float) height) / ((float) bitmap.getHeight()));
            float scaledWidth = ((float) bitmap.getWidth()) * max;
            float scaledHeight = max * ((float) bitmap.getHeight());
            canvas.drawBitmap(bitmap, null, new RectF((((float) width) - scaledWidth) / 2.0f, (((float) height) - scaledHeight) / 2.0f, (((float) width) + scaledWidth) / 2.0f, (((float) height) + scaledHeight) / 2.0f), new Paint(2));
        }
        // Views are skipped entirely when none are passed or the first one has no size yet, which
        // avoids dividing by zero in the scale.
        if (!(views.length == 0 || views[0].getWidth() == 0 || views[0].getHeight() == 0)) {
            canvas.scale(((float) width) / ((float) views[0].getWidth()), ((float) height) / ((float) views[0].getHeight()));
            for (View view : views) {
                if (view.getVisibility() == 0 && view.getAlpha() != 0.0f) {
                    // Each visible view with non-zero alpha is drawn into its own layer at its
                    // alpha, mapped from 0..1 to 0..255, so the alpha applies to the view as a
                    // whole.
                    int saveLayerAlpha = canvas.saveLayerAlpha(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight(), Math.round(view.getAlpha() * 255.0f), 31);
                    view.draw(canvas);
                    canvas.restoreToCount(saveLayerAlpha);
                }
            }
        }
        return createBitmap;
    }

    /**
     * Levels are clamped to 0..100 and progress to 0..1; the radius is first + (second - first) *
     * progress, so first 20, second 60, progress 0.25 gives round(20 + 40 * 0.25) = 30. The method
     * does nothing once destroyed or when nothing changed.
     */
    public final void applyBlur(float newProgress, int newFirst, int newSecond) {
        int first = Math.max(0, Math.min(100, newFirst));
        int second = Math.max(0, Math.min(100, newSecond));
        float clampedProgress = Math.max(0.0f, Math.min(1.0f, newProgress));
        boolean levelsChanged = first != this.firstBlur || second != this.secondBlur;
        boolean progressChanged = this.progress != clampedProgress;
        int round = Math.round(((float) first) + (((float) (second - first)) * clampedProgress));
        if (!this.destroyed && (levelsChanged || progressChanged || round != this.blurRadius)) {
            boolean radiusChanged = round != this.blurRadius;
            // The backend is sampled before the fields are written because isBitmapBackend depends
            // on firstBlur, secondBlur and renderEffect, and a switch must be detected.
            boolean wasBitmap = isBitmapBackend();
            this.firstBlur = first;
            this.secondBlur = second;
            this.progress = clampedProgress;
            this.blurRadius = round;
            boolean backendChanged = wasBitmap != isBitmapBackend();
            // On a backend switch, pending captures are cancelled. On API 31+ the host's own blur
            // is set to 0 for the bitmap backend or to the radius otherwise, so both are never
            // applied together, and the overlays are hidden when leaving the bitmap path.
            if (backendChanged) {
                this.generation++;
                cancelScheduled();
                if (Build.VERSION.SDK_INT >= 31) {
                    BlurUtil.applyBlur(this.host, isBitmapBackend() ? 0 : this.blurRadius);
                }
                if (!isBitmapBackend()) {
                    hideViews();
                }
            }
            if (levelsChanged) {
                trace("apply", "backend=" + (isBitmapBackend() ? "bitmap" : "render_effect"));
            }
            // Bitmap path: new levels invalidate old captures. With both levels 0 the overlays are
            // hidden and nothing is scheduled; otherwise a capture is scheduled only when levels
            // changed or renderEffect is set, and a progress change alone just reweights the
            // existing overlays.
            if (isBitmapBackend()) {
                if (levelsChanged) {
                    this.generation++;
                }
                if (progressChanged && this.renderEffect) {
                    cancelScheduled();
                }
                updateViews();
                if (first == 0 && second == 0) {
                    cancelScheduled();
                    hideViews();
                } else if (levelsChanged || this.renderEffect) {
                    scheduleBlur();
                }
            } else if (radiusChanged && !backendChanged) {
                this.generation++;
                BlurUtil.applyBlur(this.host, this.blurRadius);
                trace("native_submit", "backend=render_effect evidence=api_return_not_presentation");
            }
        }
    }

    public final boolean isBlurVisible() {
        // True only while alive, active, not suspended and on the bitmap backend, with some blur
        // to show. With renderEffect the first level counts only while progress < 1 and the second
        // only while progress > 0; without it any non-zero level counts.
        return !this.destroyed && this.active && !this.suspended && isBitmapBackend() && (this.renderEffect ? (this.firstBlur > 0 && this.progress < 1.0f) || (this.secondBlur > 0 && this.progress > 0.0f) : this.firstBlur > 0 || this.secondBlur > 0);
    }

    public final void setActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        if (changed) {
            trace("state", "reason=activity_changed");
        }
        // Going inactive invalidates in-flight captures; going active only asks scheduleBlur,
        // which itself checks isBlurVisible.
        if (!active) {
            this.generation++;
            cancelScheduled();
            return;
        }
        scheduleBlur();
    }

    public final void cancelScheduled() {
        this.handler.removeCallbacks(this.captureTask);
        // Clearing the flag is what lets the next scheduleBlur post again.
        this.scheduled = false;
    }

    public final void hideViews() {
        ImageView imageView = this.blurView;
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        // The first view's alpha is reset to 1 here, while the second view keeps its alpha until
        // updateViews sets it from progress.
        imageView.setAlpha(1.0f);
        ImageView imageView2 = this.secondBlurView;
        imageView2.setVisibility(View.GONE);
        imageView2.setImageDrawable(null);
    }

    public final boolean isBitmapBackend() {
        // Below API 31 the overlays are the only option; above it the host blur is used only when
        // renderEffect is off and both levels are equal.
        return Build.VERSION.SDK_INT < 31 || this.renderEffect || this.firstBlur != this.secondBlur;
    }

    public final void setSuspended(boolean suspended) {
        // Repeated calls with the same value are ignored, so they do not bump generation or cancel
        // a pending capture.
        if (this.suspended != suspended) {
            this.suspended = suspended;
            this.generation++;
            trace("invalidate", "reason=suspension_changed");
            cancelScheduled();
            if (!suspended) {
                scheduleBlur();
            }
        }
    }

    public final ImageView createBlurView() {
        ImageView imageView = new ImageView(this.host.getContext());
        // FIT_XY stretches the capture to the view; with match-parent layout params the overlay
        // covers the whole host.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(View.GONE);
        imageView.setFocusable(false);
        Field field = ViewFields.cachedField;
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the decorative overlays out of
        // accessibility traversal.
        imageView.setImportantForAccessibility(2);
        this.host.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        return imageView;
    }

    public final void releaseBusy() {
        this.blurBusy = false;
        // Called when a capture finishes: it reschedules if a refresh was requested meanwhile, or
        // always when renderEffect is set on API 24+, giving a continuous refresh loop.
        if (this.pendingRefresh || (this.renderEffect && Build.VERSION.SDK_INT >= 24)) {
            scheduleBlur();
        }
    }

    public final void refreshRenderEffect() {
        if (this.renderEffect) {
            cancelScheduled();
            scheduleBlur();
        }
    }

    public final void scheduleBlur() {
        // Requests while invisible are dropped without setting pendingRefresh.
        if (isBlurVisible()) {
            this.pendingRefresh = true;
            // Only one capture is posted at a time, and none while one is busy; pendingRefresh
            // records that another is wanted, and releaseBusy acts on it.
            if (!this.scheduled && !this.blurBusy) {
                this.scheduled = true;
                // The delay counts from the last success: with the 66 ms interval, a success at
                // 5000 and uptime now 5030 give a delay of 36 ms, and an overdue capture is posted
                // with delay 0. With renderEffect the interval is 100 ms, or 1000 ms at radius 0.
                int i = 66;
                if (this.renderEffect) {
                    i = this.blurRadius > 0 ? 100 : 1000;
                }
                this.handler.postDelayed(this.captureTask, Math.max(0, (this.lastSuccessUptimeMs + ((long) i)) - SystemClock.uptimeMillis()));
            }
        }
    }

    public final String describeState() {
        // Single-line snapshot used by trace; overlay visibility is shown as a boolean against
        // View.VISIBLE (0).
        return "blur=" + this.blurRadius + " first=" + this.firstBlur + " second=" + this.secondBlur + " progress=" + this.progress + " generation=" + this.generation + " sourceVersion=" + this.sourceVersion + " blurVisible=" + (this.blurView.getVisibility() == 0) + " blurAlpha=" + this.blurView.getAlpha() + " secondBlurVisible=" + (this.secondBlurView.getVisibility() == 0) + " secondBlurAlpha=" + this.secondBlurView.getAlpha() + " blurBusy=" + this.blurBusy + " captures=" + this.captures + " nullFrames=" + this.nullFrames + " discarded=" + this.discarded + " submitted=" + this.submitted + " lastSuccessUptimeMs=" + this.lastSuccessUptime;
    }

    public final void onSourceChanged() {
        this.generation++;
        trace("invalidate", "reason=source_changed");
        hideViews();
        scheduleBlur();
    }

    /**
     * Checks run in a fixed order, so the first failing condition is the reason given;
     * "capture_disabled" is returned when none of them applies.
     */
    public final String skipReason(int i, boolean z) {
        if (this.destroyed) {
            return "destroyed";
        }
        if (!this.active) {
            return "inactive";
        }
        if (this.suspended) {
            return "suspended";
        }
        if (i != this.generation) {
            return "generation_changed";
        }
        if (z != this.renderEffect) {
            return "backend_changed";
        }
        return "capture_disabled";
    }

    public final void trace(String str, String str2) {
        try {
            // Unless diagnostics are active, "capture" and "submit" phases are dropped, and
            // "empty" and "discard" are logged only while their counters are at most 1. Each phase
            // is also rate-limited by its own probe key with 1000L.
            if ((ProbeDiagnostics.isActive() || !str.equals("capture") && !str.equals("submit") && ((!str.equals("empty") || this.nullFrames <= 1) && (!str.equals("discard") || this.discarded <= 1))) && ProbeDiagnostics.tryAcquireProbe("wallpaper.blur." + str, 1000L)) {
                ProbeDiagnostics.log("wallpaper.blur.stage", "trace=" + this.traceId + " phase=" + str + " " + str2 + " " + describeState() + " active=" + this.active + " suspended=" + this.suspended + " destroyed=" + this.destroyed + " evidence=view_state_not_presentation");
            }
        } catch (RuntimeException ignored) {
        }
    }

    public final void updateViews() {
        // Equal levels mean the first view alone carries the blur.
        boolean z = this.firstBlur == this.secondBlur;
        // First-view alpha is 0 when firstBlur is 0; 1 when the levels are equal; when second > 0,
        // 1 until progress reaches 1 and then 0, leaving the second view on top; otherwise 1 -
        // progress, so first 40, second 0, progress 0.3 gives 0.7.
        float f2 = this.firstBlur == 0 ? 0.0f : z ? 1.0f : this.secondBlur > 0 ? this.progress < 1.0f ? 1.0f : 0.0f : 1.0f - this.progress;
        ImageView imageView = this.blurView;
        imageView.setAlpha(f2);
        imageView.setVisibility((f2 <= 0.0f || imageView.getDrawable() == null) ? View.GONE : View.VISIBLE);
        ImageView imageView2 = this.secondBlurView;
        imageView2.setAlpha(this.progress);
        // The second view is shown only with differing levels, second > 0, progress > 0 and a
        // drawable already set, so no empty overlay appears before a capture exists.
        imageView2.setVisibility((z || this.secondBlur <= 0 || !(this.progress > 0.0f) || imageView2.getDrawable() == null) ? View.GONE : View.VISIBLE);
    }
}
