package app.ui;

import android.os.SystemClock;

import app.dialog.ProgressUpdateTask;

/**
 * The file tools sheet's hooks into a background read, for one request (generation). As a stop
 * check (kinds 0 and 3) it lets the work go on only while the controller is alive and the request
 * is still its latest. As a progress listener (kind 4) it hands the byte counts to the main thread
 * (ProgressUpdateTask kind 3), at most every 200 ms and always for the last byte.
 */
public final class FileTaskCallback implements Availability3, Condition, ProgressListener {
    public final FileToolsController controller;
    public final int generation;
    public final int kind;

    public FileTaskCallback(FileToolsController controller, int generation, int kind) {
        this.controller = controller;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public boolean isAvailable() {
        return controller.isAlive() && generation == controller.requestToken;
    }

    @Override
    public void onProgress(long current, long total) {
        long now = SystemClock.elapsedRealtime();
        if (current < total && now - controller.lastProgressAt < 200L) return;
        controller.lastProgressAt = now;
        controller.mainHandler.post(new ProgressUpdateTask(controller, controller.sourceIndex, current, total, 3));
    }
}
