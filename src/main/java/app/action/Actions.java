package app.action;

import app.ui.ControlListener;
import app.ui.DiagnosticLog2;
import app.ui.TimedStateTask;
import app.ui.VideoWallpaper;
import app.ui.WallpaperSizeUpdater;
import app.ui.WallpaperVideoSurface;

/**
 * The video wallpaper's side of one player session: the player reports its first frame, a restart
 * on the software decoder, the video size and failures, and each report is handed to the
 * wallpaper's main handler, where it only acts while its request is still the current one.
 */
public final class Actions implements ControlListener {
    public final VideoWallpaper wallpaper;
    public final WallpaperVideoSurface output;
    public final int generation;
    public final String label;
    public final ThemeHolder holder;

    public Actions(VideoWallpaper wallpaper, WallpaperVideoSurface output, int generation, String label) {
        this.wallpaper = wallpaper;
        this.output = output;
        this.generation = generation;
        this.label = label;
        this.holder = new ThemeHolder(wallpaper);
    }

    /** The first frame was drawn into the output. */
    @Override
    public void hide() {
        wallpaper.handler.post(new TimedStateTask(holder, output, generation, 0));
    }

    /** The player is retired for a software decoder; the first frame is awaited again. */
    @Override
    public void onHide() {
        wallpaper.handler.post(new TimedStateTask(holder, output, generation, 1));
    }

    /** The video size: the output keeps the video's aspect ratio for its centre crop. */
    @Override
    public void onProgress(float pixelRatio, int width, int height) {
        wallpaper.handler.post(new WallpaperSizeUpdater(holder, output, generation, width, height, label, pixelRatio));
    }

    @Override
    public void onShow() {
        setVisibility(2);
    }

    @Override
    public void onVisibilityChanged(boolean hardwareDecode) {
        DiagnosticLog2.logInfo("wallpaper.video.decoder", label + " hardware=" + hardwareDecode);
    }

    /** A failure code of the session (1 to 8, see VideoWallpaper.reportFailure). */
    @Override
    public void setVisibility(int code) {
        wallpaper.handler.post(() -> wallpaper.reportFailure(generation, code));
    }
}
