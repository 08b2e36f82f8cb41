package app.ui;

import java.io.InterruptedIOException;

/**
 * The cancel check a daily-wallpaper load runs between its network steps: it stops the load once
 * the controller has moved to a newer request or released the fetch stamp it was started with.
 */
public final class ProgressCallback implements IoTask {
    public final int generation;
    public final long stamp;
    public final DailyWallpaperController owner;

    public ProgressCallback(int generation, long stamp, DailyWallpaperController owner) {
        this.generation = generation;
        this.stamp = stamp;
        this.owner = owner;
    }

    @Override
    public void run() throws InterruptedIOException {
        owner.throwIfCancelled(generation, stamp);
    }
}
