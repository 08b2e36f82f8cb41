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
     * kind says which constructor filled the Object fields; the casts in run depend on it: 0 is
     * the video task, anything else is the image task.
     */
    public final int kind;
    public final Object target;
    public final int generation;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final String label;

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
                // A task from an older generation, or for a released output, does nothing but
                // still calls done. Every path calls done exactly once.
                if (generation == wallpaper.videoGeneration && !output.released) {
                    ChoiceTracker state = output.state;
                    CountDownLatch latch;
                    // The check and the swap happen under one lock so two tasks cannot both claim
                    // the slot. A new session starts only when the state is not frozen and the
                    // previous latch has reached zero.
                    synchronized (state) {
                        if (!state.frozen && ((CountDownLatch) state.launches).getCount() == 0L) {
                            latch = new CountDownLatch(1);
                            state.launches = latch;
                        } else {
                            latch = null;
                        }
                    }
                    if (latch == null) {
                        wallpaper.mainHandler.post(new WallpaperStateTask(wallpaper, generation, 6));
                        done.run();
                    } else {
                        Surface surface = null;
                        try {
                            // A texture-backed output gets a new Surface owned by this task.
                            // Otherwise the output's own surface is borrowed and is never released
                            // here.
                            surface = output.fromTexture ? new Surface(output.texture) : output.surface;
                            if (surface == null || !surface.isValid()) {
                                DiagnosticLog2.logInfo("wallpaper.video.output_failed", label + " reason=invalid_surface");
                                wallpaper.mainHandler.post(new WallpaperStateTask(wallpaper, generation, 7));
                            } else {
                                VideoPlayer player = new VideoPlayer(wallpaper.context.getApplicationContext(), VideoWallpaper.playbackExecutor, surface, file, theme, label, new Actions(wallpaper, output, generation, label), false);
                                // From here the active session holds the latch and the surface.
                                VideoWallpaper.activeSession = new PlayerState(wallpaper.sessionLock, output.state, latch, player, surface, output.fromTexture, label);
                                wallpaper.mainHandler.post(new WallpaperSurfaceTask(wallpaper, output, generation, 1));
                                player.setVolume(wallpaper.volume);
                                player.setScaleMode(wallpaper.scaleMode);
                                player.prepare();
                            }
                        } catch (IOException | RuntimeException error) {
                            DiagnosticLog2.logError("wallpaper.video.prepare_failed", label + " " + ErrorText.describe(error), error);
                            wallpaper.mainHandler.post(new WallpaperErrorTask(wallpaper, generation, error, 7));
                        } finally {
                            // Without an active session nothing else releases the latch or the surface.
                            if (VideoWallpaper.activeSession == null) {
                                latch.countDown();
                                if (output.fromTexture && surface != null) surface.release();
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
                // The image is applied only for the current generation on a live screen whose host
                // is not closing; otherwise the bitmaps and callback are ignored.
                if (generation == screen.imageGeneration && !screen.destroyed && !ScreenUtils.isClosing(screen.host)) {
                    screen.applyImage(label, (Bitmap) first, (Bitmap) second, (String) third, (Runnable) fourth);
                }
                break;
            }
        }
    }
}
