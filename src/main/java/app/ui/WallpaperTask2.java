/*
 * Kind 0 checks a surface that has useTextureView set and is still the manager's current one: if
 * its view is not hardware accelerated, it logs the surface's request label and reports failure 5
 * for that epoch. Any other kind wraps the manager and surface in a CompletionCallback, adds it to
 * the shared registry's pending list and drains the queue.
 */
package app.ui;

/**
 * Checks a video wallpaper surface for hardware acceleration, or queues a completion callback
 * for it on the shared registry.
 */
public final class WallpaperTask2 implements Runnable {
    public final int kind;
    public final VideoWallpaper manager;
    public final WallpaperVideoSurface item;

    public WallpaperTask2(VideoWallpaper manager, WallpaperVideoSurface item, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.item = item;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                WallpaperVideoSurface item = this.item;
                if (item.useTextureView && manager.isCurrent(item)
                        && !item.view.isHardwareAccelerated()) {
                    DiagnosticLog2.logInfo("wallpaper.video.output_failed",
                            manager.requestLabel(item.epoch)
                                    + " reason=hardware_acceleration_unavailable");
                    manager.reportFailure(item.epoch, 5);
                }
                return;
            default:
                TaskQueue queue = VideoWallpaper.sharedRegistry;
                CompletionCallback callback =
                        new CompletionCallback(manager, this.item);
                queue.pending.add(callback);
                queue.drain();
        }
    }

}
