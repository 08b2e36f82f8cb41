/*
 * Ends the wallpaper service's process with a reason built from the event name: kind 0 appends
 * _timeout and any other kind appends _failed, so an event named load gives load_timeout or
 * load_failed.
 */
package app.ui;

import home.quiet.tv.WallpaperService;

public final class WallpaperEventReporter implements Runnable {
    public final int kind;
    public final WallpaperService service;
    public final String event;
    public WallpaperEventReporter(WallpaperService service, String event, int kind) {
        this.kind = kind;
        this.service = service;
        this.event = event;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                DiagnosticSession session = WallpaperService.sharedSession;
                service.terminateProcess(event + "_timeout");
            }
            default -> {
                DiagnosticSession session = WallpaperService.sharedSession;
                service.terminateProcess(event + "_failed");
            }
        }
    }
}
