/*
 * Starts a wallpaper item on a WallpaperScreen in two steps. Kind 0 asks the screen to wait for a
 * frame and passes a copy of itself with kind 1; that copy starts playback through the blur layer
 * only if the screen's transitionId still equals this index and the screen is active and not
 * released.
 */
package app.ui;

import app.io.ShaderProgramTask;

public final class DeferredRefresh implements Runnable {
    public final int kind;
    public final WallpaperScreen owner;
    public final int index;
    public final ThemeInfo item;
    public final String tag;
    public DeferredRefresh(WallpaperScreen owner, int index, ThemeInfo item, String tag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.item = item;
        this.tag = tag;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0 -> owner.waitForFrame(new DeferredRefresh(owner, index, item, tag, 1), true);
            default -> {
                if (index == owner.transitionId && owner.active && !owner.released) {
                    VideoWallpaper player = owner.blurLayer;
                    ShaderProgramTask task = new ShaderProgramTask(owner, index, tag);
                    player.start(item, null, task);
                }
            }
        }
    }
}
