/*
 * Decides what happens when a player release finishes for one wallpaper video request. It holds
 * the owner, the request's epoch, the surface, a name, a file and a ThemeInfo. When onResult gets
 * the release handle, a request whose epoch no longer matches the owner's requestEpoch, or whose
 * surface is destroyed, just completes the release. Otherwise it bundles everything with the
 * handle into a WallpaperTask for VideoWallpaper.releaseSession.
 */
package app.ui;

import java.io.File;

public final class DeferredRunner implements ResultCallback4 {
    public final VideoWallpaper owner;
    /**
     * Epoch captured when the request was made; onResult compares it with the owner's current
     * requestEpoch to detect a superseded request.
     */
    public final int kind;
    public final WallpaperVideoSurface request;
    public final String name;
    public final File file;
    public final ThemeInfo callback;
    public DeferredRunner(VideoWallpaper sink, int kind, WallpaperVideoSurface view, String path, File file, ThemeInfo callback) {
        this.owner = sink;
        this.kind = kind;
        this.request = view;
        this.name = path;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onResult(TaskRunnable2 releasedPlayer) {
        VideoWallpaper state = owner;
        int epochValue = this.kind;
        WallpaperVideoSurface ownerValue = this.request;
        String task = this.name;
        File requester = this.file;
        ThemeInfo contextValue = this.callback;
        // A stale request or a destroyed surface only completes the release.
        if (epochValue != state.requestEpoch || ownerValue.destroyed) {
            releasedPlayer.run();
            return;
        }
        // The release handle goes into the task unrun, so releaseSession decides when the release
        // completes.
        VideoWallpaper.releaseSession(new WallpaperTask(state, epochValue, ownerValue, releasedPlayer, task, requester, contextValue));
    }
}
