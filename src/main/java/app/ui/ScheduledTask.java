/*
 * Runs one of two deferred checks against a VideoWallpaper, acting only while the request
 * identified by key and id is still current. Mode 0 hides the current panel once rendering has
 * happened; any other mode restarts the render timeout.
 */
package app.ui;

public final class ScheduledTask implements Runnable {

    public final int mode;
    public final VideoWallpaper owner;
    public final WallpaperVideoSurface key;
    public final int id;

    public ScheduledTask(VideoWallpaper value, WallpaperVideoSurface value2, int value3, int value4) {
        mode = value4;
        owner = value;
        key = value2;
        id = value3;
    }

    @Override
    public final void run() {
        int requestId;
        switch (mode) {
            case 0:
                VideoWallpaper video = owner;
                requestId = id;
                if (video.isCurrentRequest(key, requestId) && video.rendered) {
                    PanelController callback = video.currentCallback;
                    if (callback != null) callback.hide();
                }
                return;
            default:
                video = owner;
                requestId = id;
                if (video.isCurrentRequest(key, requestId) && !video.paused) {
                    // Removing before posting keeps at most one pending timeout, now 8 s away.
                    video.handler.removeCallbacks(video.renderTimeout);
                    video.handler.postDelayed(video.renderTimeout, 8000L);
                }
                return;
        }
    }
}
