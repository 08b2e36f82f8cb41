/*
 * Handles a result for a video surface task. When no pending release is set, or its state differs
 * from the task's detachState, the texture is released at once and the result then runs. Otherwise
 * both are wrapped into a TaskRunnable2 and handed to the owner's runOnRelease.
 */
package app.ui;

import app.dialog.PlayerState;

public final class CompletionCallback
implements ResultCallback4 {
    public final VideoWallpaper owner;
    public final WallpaperVideoSurface task;

    public CompletionCallback(VideoWallpaper owner, WallpaperVideoSurface task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onResult(TaskRunnable2 result) {
        PlayerState pendingRelease = VideoWallpaper.pendingRelease;
        if (pendingRelease == null || pendingRelease.state != this.task.detachState) {
            try {
                this.task.releaseTexture();
            }
            finally {
                // The finally runs the result even if releasing the texture throws.
                result.run();
            }
        } else {
            TaskRunnable2 r6 = new TaskRunnable2(this.task, result, 22);
            this.owner.runOnRelease(r6);
        }
    }
}
