/*
 * Runnable that, by kind, either hands an action to a wallpaper renderer or runs it under a guard.
 */
package app.ui;

public final class DeferredRunnable implements Runnable {
    public final Runnable action;
    public final int kind;
    public final QuietWallpaperRenderer owner;

    public DeferredRunnable(QuietWallpaperRenderer owner, Runnable action, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 stores the action as the renderer's pending task, replacing any earlier one;
            // a null action clears it and requests no frame.
            case 0:
                QuietWallpaperRenderer renderer = owner;
                renderer.pendingTask = action;
                if (action != null) {
                    renderer.requestFrame();
                    return;
                }
                return;
            // Other kinds run the action only while the renderer's owner is not released and its
            // window is active; otherwise it is dropped.
            default:
                QuietWallpaperRenderer renderer2 = owner;
                Runnable runnable = action;
                if (!renderer2.owner.released && renderer2.owner.windowActive) {
                    runnable.run();
                }
                return;
        }
    }
}
