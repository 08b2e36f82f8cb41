/*
 * Runs one of two wallpaper jobs, chosen by kind: kind 0 opens a video session on a prepared
 * output, and kind 1 hands poster bitmaps to a screen. Both first compare the stored generation
 * with the target's current one, so a task made before a newer request does nothing. The four
 * untyped slots hold different objects per kind and are cast back in run, so each constructor
 * fixes their meaning. For video, the output's detach state guards a latch that only one session
 * holds at a time, and the done callback runs on every path.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.Surface;

import app.action.Actions;
import app.dialog.PlayerState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public final class WallpaperTask implements Runnable {
    /**
     * 0 for the video constructor and 1 for the poster one. run treats any value other than 0 as a
     * poster job.
     */
    public final int kind;
    public final Object target;
    public final int generation;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final String label;

    /**
     * Video job: third is the media file and fourth is the theme, both passed to the player.
     */
    public WallpaperTask(VideoWallpaper target, int generation, WallpaperVideoSurface first, TaskRunnable2 second, String label, File third, ThemeInfo fourth) {
        kind = 0;
        this.target = target;
        this.generation = generation;
        this.first = first;
        this.second = second;
        this.label = label;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Poster job: label and the four slots are passed in this order to applyPoster.
     */
    public WallpaperTask(WallpaperScreen target, int generation, String label, Bitmap first, Bitmap second, String third, Runnable fourth) {
        kind = 1;
        this.target = target;
        this.generation = generation;
        this.label = label;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                VideoWallpaper wallpaper = (VideoWallpaper) target;
                WallpaperVideoSurface output = (WallpaperVideoSurface) first;
                TaskRunnable2 done = (TaskRunnable2) second;
                File file = (File) third;
                ThemeInfo theme = (ThemeInfo) fourth;
                // Stale tasks and destroyed outputs are skipped, but done still runs.
                if (generation == wallpaper.requestEpoch && !output.destroyed) {
                    ChoiceTracker state = output.detachState;
                    CountDownLatch latch;
                    // Under the state's lock, a new latch with count 1 is installed only when the
                    // state is not frozen and the previous latch has been released. Otherwise
                    // another session still holds the output.
                    synchronized (state) {
                        if (!state.frozen && ((CountDownLatch) state.items).getCount() == 0L) {
                            latch = new CountDownLatch(1);
                            state.items = latch;
                        } else {
                            latch = null;
                        }
                    }
                    if (latch == null) {
                        // Busy or frozen output: posts playback code 6 and finishes without
                        // touching any surface.
                        wallpaper.handler.post(new VideoPlaybackTask(wallpaper, generation, 6));
                        done.run();
                    } else {
                        Surface surface = null;
                        try {
                            // With a TextureView, a new Surface is created around its texture, and
                            // this task owns it. With a SurfaceView, the output's existing surface
                            // is used.
                            surface = output.useTextureView ? new Surface(output.surfaceTexture) : output.surface;
                            if (surface == null || !surface.isValid()) {
                                DiagnosticLog2.logInfo("wallpaper.video.output_failed", label + " reason=invalid_surface");
                                wallpaper.handler.post(new VideoPlaybackTask(wallpaper, generation, 7));
                            } else {
                                VideoSession player = new VideoSession(wallpaper.activity.getApplicationContext(), VideoWallpaper.backgroundHandler, surface, file, theme, label, new Actions(wallpaper, output, generation, label), false);
                                // Storing the release state hands the latch and surface to the
                                // session, so the finally block leaves them alone.
                                VideoWallpaper.pendingRelease = new PlayerState(wallpaper.lock, output.detachState, latch, player, surface, output.useTextureView, label);
                                wallpaper.handler.post(new ScheduledTask(wallpaper, output, generation, 1));
                                player.setMuted(wallpaper.soundEnabled);
                                player.setLooped(wallpaper.paused);
                                player.open();
                            }
                        } catch (IOException | RuntimeException error) {
                            // Preparation errors post playback code 7, the same code as an invalid
                            // surface.
                            DiagnosticLog2.logError("wallpaper.video.prepare_failed", label + " " + Diagnostics.describeFailure(error), error);
                            wallpaper.handler.post(new VideoPlaybackTask(wallpaper, generation, 7));
                        } finally {
                            // Without an active session nothing else releases the latch or the surface.
                            if (VideoWallpaper.pendingRelease == null) {
                                latch.countDown();
                                if (output.useTextureView && surface != null) surface.release();
                            }
                            done.run();
                        }
                    }
                } else {
                    done.run();
                }
                break;
            }
            default: {
                WallpaperScreen screen = (WallpaperScreen) target;
                // Applies the poster only if no newer generation has started, the screen is not
                // released, and its activity is still alive.
                if (generation == screen.generation && !screen.released && !QuietTvUtils.isActivityDestroyed(screen.activity)) {
                    screen.applyPoster(label, (Bitmap) first, (Bitmap) second, (String) third, (Runnable) fourth);
                }
                break;
            }
        }
    }
}
