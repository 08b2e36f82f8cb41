/*
 * Carries a renderer, an integer and a mode: mode 0 treats the integer as a delay in ms and
 * requests the next frame, while any other mode treats it as a render generation and hides the
 * owner's listener only when that owner is still current and focused.
 */
package app.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Task posted for QuietWallpaperRenderer: mode 0 schedules the next frame, other modes report
 * a rendered frame to the owning view.
 */
public final class ViewTask implements Runnable {

    public final int mode;
    public final QuietWallpaperRenderer target;
    public final int value;

    public ViewTask(QuietWallpaperRenderer target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                QuietWallpaperRenderer renderer = target;
                int value = this.value;
                if (!renderer.stopped && !renderer.weatherCode.isEmpty()) {
                    // Example: uptime 10000 with value 16 sets the deadline to 10016, and
                    // completionTime is reset to 0.
                    renderer.nextDeadline = SystemClock.uptimeMillis() + (long) value;
                    renderer.completionTime = 0L;
                    renderer.requestFrame();
                }
                break;
            default:
                QuietWallpaperRenderer target = this.target;
                int expectedGeneration = this.value;
                // A frame reported for an older renderState generation, or after release or
                // deactivation, is ignored.
                if (!target.owner.released
                        && target.owner.active
                        && target.owner.renderState == expectedGeneration) {
                    WallpaperTextureView owner = target.owner;
                    if (owner.windowActive) {
                        View focusView = owner.container;
                        // Without a container the owner view's own focus decides.
                        if ((focusView != null ? focusView : owner).hasWindowFocus()) {
                            owner.frameReported = true;
                            owner.listener.hide();
                        }
                    }
                }
                break;
        }
    }
}
