package app.ui;

import android.os.SystemClock;

/**
 * Steps of the video wallpaper that its handlers run. Kind 0 is the first-frame timeout: the
 * player may still retry with the other decoder, otherwise the request fails with TIMEOUT. Kind 1
 * follows the display's power state and rebinds the output once the display is on again after the
 * screen was off. Kinds 2 and 3 run on the background thread after the output was given up (2:
 * a surface kept for reuse, 3: no output left) and release the player that drew into it. Kind 4
 * resumes playback when the window becomes visible.
 */
public final class ControllerTask implements Runnable {
    public final VideoWallpaper owner;
    public final int kind;

    public ControllerTask(VideoWallpaper owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoWallpaper wallpaper = owner;
        switch (kind) {
            case 0:
                if (wallpaper.destroyed || !wallpaper.enabled || wallpaper.rendered) return;
                wallpaper.logState("first_frame_timeout");
                VideoWallpaper.backgroundHandler.post(new VideoPlaybackTask(wallpaper, wallpaper.requestEpoch, 1));
                return;
            case 1: {
                int state = wallpaper.activity.getWindowManager().getDefaultDisplay().getState();
                if (state == wallpaper.displayState) return;
                wallpaper.displayState = state;
                wallpaper.logState("display_state");
                // 2 is Display.STATE_ON.
                if (state == 2 && wallpaper.wakePending) {
                    wallpaper.wakePending = false;
                    wallpaper.handler.post(new VideoPlaybackTask(wallpaper, wallpaper.requestEpoch, 5));
                }
                return;
            }
            case 2:
            case 3: {
                final String label = wallpaper.requestLabel(wallpaper.requestEpoch);
                final long started = SystemClock.uptimeMillis();
                VideoWallpaper.releaseSession(() -> DiagnosticLog2.logInfo("wallpaper.video.released",
                        label + " output=" + (kind == 2 ? "kept" : "none") + " elapsedMs=" + (SystemClock.uptimeMillis() - started)));
                return;
            }
            default:
                wallpaper.resume();
        }
    }
}
