/*
 * A Runnable whose kind picks one of three steps for a WallpaperScreen: kind 0 reposts itself as
 * kind 1 on the screen's container, kind 1 sends status code 2 to the backend once for a
 * still-current capture request, and any other kind renders at the stored timestamp.
 */
package app.ui;

public final class DeferredAction4 implements Runnable {
    public final int kind;
    public final WallpaperScreen owner;
    public final long timestamp;

    public DeferredAction4(WallpaperScreen owner, long timestamp, int codeIndex) {
        this.kind = codeIndex;
        this.owner = owner;
        this.timestamp = timestamp;
    }

        @Override
        public void run() {
            switch (kind) {
                case 0:
                    // Reposting as kind 1 runs the status check in a later pass of the container's
                    // message queue.
                    DeferredAction4 action = new DeferredAction4(this.owner, this.timestamp, 1);
            owner.container.post(action);
                    break;
                case 1:
                    WallpaperScreen screen = this.owner;
            // 只处理仍属于当前这次请求的回调
            if (screen.backend != null && screen.captureRequest == timestamp && !screen.statusSent && screen.active) {
                // The draw callback is removed and cleared before the code is sent, so it is run
                // at most once here.
                TaskRunnable2 remover = screen.drawCallbackRemover;
                if (remover != null) {
                    remover.run();
                    screen.drawCallbackRemover = null;
                }
                // statusSent is set before dispatching, so a repeat callback with the same token fails
                // the !statusSent check and dispatches nothing.
                screen.statusSent = true;
                screen.backend.sendCode(2, timestamp);
            }
                    break;
                default:
                    this.owner.render(this.timestamp);
                    break;
            }
        }
}
