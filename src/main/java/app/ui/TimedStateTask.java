package app.ui;

import app.action.ThemeHolder;

/**
 * Runnable for one surface request. Mode 0 marks the surface ready and hands it to the wallpaper.
 * Any other mode resets the surface and rearms the render timeout.
 */
public final class TimedStateTask implements Runnable {
    public final int mode;
    public final ThemeHolder owner;
    public final WallpaperVideoSurface target;
    public final int index;

    public TimedStateTask(ThemeHolder owner, WallpaperVideoSurface target, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ThemeHolder owner = this.owner;
                WallpaperVideoSurface target = this.target;
                int index = this.index;
                VideoWallpaper wallpaper = (VideoWallpaper) owner.value;
                // A task for an older surface or index does nothing, so a late callback cannot
                // touch a newer request.
                if (wallpaper.isCurrentRequest(target, index)) {
                    target.ready = true;
                    wallpaper.handleFrame(target);
                }
                return;
            default:
                owner = this.owner;
                target = this.target;
                index = this.index;
                if (((VideoWallpaper) owner.value).isCurrentRequest(target, index)) {
                    wallpaper = (VideoWallpaper) owner.value;
                    wallpaper.rendered = false;
                    target.ready = false;
                    target.frameAvailable = false;
                    target.visible = true;
                    PanelController panel = wallpaper.currentCallback;
                    if (panel != null) {
                        panel.refresh();
                    }
                    VideoWallpaper wallpaper2 = (VideoWallpaper) owner.value;
                    // The pending timeout is removed before a new one is posted, so this path
                    // leaves at most one queued. It is reposted only when not paused and rendering
                    // is possible, and fires after 8 seconds.
                    wallpaper2.handler.removeCallbacks(wallpaper2.renderTimeout);
                    if (!((VideoWallpaper) owner.value).paused && ((VideoWallpaper) owner.value).canRender()) {
                        VideoWallpaper wallpaper3 = (VideoWallpaper) owner.value;
                        wallpaper3.handler.postDelayed(wallpaper3.renderTimeout, 8000L);
                    }
                }
        }
    }
}
