/*
 * Tears down wallpaper playback in two steps. The default kind clears the player, releases and
 * clears the surface, then posts a kind 0 task to the main handler. That task notifies the client,
 * resets the client connection fields and marks the service stopped before running the callback.
 */
package app.ui;

import android.view.Surface;

import home.quiet.tv.WallpaperService;

public final class WallpaperServiceTask implements Runnable {
    public final int kind;
    public final WallpaperService service;
    public final UiUpdateTask callback;

    public WallpaperServiceTask(WallpaperService service, UiUpdateTask callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
        WallpaperService service = this.service;
        UiUpdateTask callback = this.callback;
        DiagnosticSession session = WallpaperService.sharedSession;
        // The notification must go out before clientToken is reset, because it is addressed with
        // that token.
        service.sendToClient(service.clientToken, 15, 0, null);
        service.clientToken = 0;
        service.clientMessenger = null;
        service.started = false;
        callback.run();
        break;
        }
        default: {
        final WallpaperService service = this.service;
        final UiUpdateTask callback = this.callback;
        service.player = null;
        Surface surface = service.surface;
        if (surface != null) {
            // Releasing the surface and nulling the field means a later teardown finds nothing to
            // release twice.
            surface.release();
            service.surface = null;
        }
        service.mainHandler.post(new WallpaperServiceTask(service, callback, 0));
        break;
        }
        }
    }
}
