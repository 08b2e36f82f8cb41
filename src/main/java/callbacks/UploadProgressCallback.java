package callbacks;

import app.ui.Availability3;
import app.ui.TimedStopCondition;
import app.ui.WallpaperUploadController;

/**
 * Lets a phone wallpaper upload go on (kind 6): while its upload session has not ended or timed
 * out and no newer upload attempt of the wallpaper upload page has started.
 */
public final class UploadProgressCallback implements Availability3 {
    public final WallpaperUploadController controller;
    public final int attempt;
    public final TimedStopCondition stop;
    public final int kind;

    public UploadProgressCallback(WallpaperUploadController controller, int attempt, TimedStopCondition stop, int kind) {
        this.controller = controller;
        this.attempt = attempt;
        this.stop = stop;
        this.kind = kind;
    }

    @Override
    public boolean isAvailable() {
        switch (kind) {
            default:
                return stop.isAvailable() && attempt == controller.attemptCount;
        }
    }
}
