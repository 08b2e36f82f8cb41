package app.ui;

import android.os.Looper;

import java.io.IOException;

/**
 * A VideoSession step that runs on the session's handler; kind says which. 0: the local player is
 * released, so the session finishes. 1: the hardware player is gone, so a software-only session
 * takes over with the same file, surface and flags. 2: the wallpaper service died; a hardware
 * session retries in software, any other session stops.
 */
public final class VideoFallbackTask implements Runnable {
    public final VideoSession owner;
    public final int kind;

    public VideoFallbackTask(VideoSession owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The local player may report its release from the codec-retirement thread.
        if (Looper.myLooper() != owner.handler.getLooper()) {
            owner.handler.post(this);
            return;
        }
        switch (kind) {
            case 0:
                owner.finishSession("release_complete");
                break;
            case 1: {
                VideoSession fallback = new VideoSession(owner.context, owner.handler, owner.surface,
                        owner.file, owner.source, owner.name, owner.callbacks, true);
                owner.fallbackSession = fallback;
                fallback.setMuted(owner.muted);
                fallback.setLooped(owner.looped);
                DiagnosticLog2.logInfo("wallpaper.video.fallback",
                        owner.name + " from=hardware to=software phase=software_open session=" + fallback.sessionId);
                try {
                    fallback.open();
                } catch (IOException e) {
                    DiagnosticLog2.logError("wallpaper.video.fallback_failed", owner.name, e);
                    owner.callbacks.setVisibility(2);
                }
                break;
            }
            default:
                if (!owner.tryHardwareFallback("service_died")) {
                    owner.stopRemote("service_died");
                }
                break;
        }
    }
}
