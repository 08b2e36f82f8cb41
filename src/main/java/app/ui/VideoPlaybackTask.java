/*
 * Handler tasks for a VideoWallpaper, where kind picks the action and generation identifies the
 * request that created the task. Kinds 1, 5, 0 and the default branch first compare generation
 * with the player's requestEpoch and do nothing on a mismatch. Kinds 2, 3, 4, 6 and 7 only pass
 * the generation to reportFailure with codes 2, 4 or 5. Kind 1 handles the first-frame timeout,
 * kinds 5 and 0 rebind the surface, and the default branch applies the sound setting, posting kind
 * 2 if that fails.
 */
package app.ui;

import app.dialog.PlayerState;

public final class VideoPlaybackTask implements Runnable {
    public final int kind;
    public final VideoWallpaper player;
    public final int generation;

    public VideoPlaybackTask(VideoWallpaper player, int generation, int kind) {
        this.kind = kind;
        this.player = player;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                VideoWallpaper player = this.player;
                int requestEpoch = this.generation;
                // An older request's timeout no longer applies once requestEpoch has moved on.
                if (requestEpoch != player.requestEpoch) {
                    return;
                }
                PlayerState pendingPlayer = VideoWallpaper.pendingRelease;
                // The hardware fallback is tried only when the pending release shares the player's
                // lock as its context; if there is none, it belongs elsewhere, or the fallback
                // returns false, failure code 4 is reported through a posted kind 4 task.
                if (pendingPlayer == null
                        || pendingPlayer.context != player.lock
                        || !((VideoSession) pendingPlayer.output).tryHardwareFallback("first_frame_timeout")) {
                    player.handler.post(new VideoPlaybackTask(player, requestEpoch, 4));
                }
                return;
            }
            case 6:
                player.reportFailure(generation, 5);
                return;
            case 7:
                player.reportFailure(generation, 5);
                return;
            case 5: {
                VideoWallpaper player = this.player;
                int requestEpoch = this.generation;
                // Kind 5 also requires the player not to be paused, and it logs before releasing
                // with true; kind 0 below skips the paused check and releases with false.
                if (requestEpoch != player.requestEpoch
                        || player.destroyed
                        || player.paused
                        || !player.enabled) {
                    return;
                }
                player.logState("wake_rebind");
                player.releaseSurface(true);
                player.ensureSession();
                return;
            }
            case 2:
                player.reportFailure(generation, 2);
                return;
            case 3:
                player.reportFailure(generation, 2);
                return;
            case 4:
                player.reportFailure(generation, 4);
                return;
            case 0: {
                VideoWallpaper player = this.player;
                int requestEpoch = this.generation;
                if (requestEpoch != player.requestEpoch || player.destroyed || !player.enabled) {
                    return;
                }
                player.releaseSurface(false);
                player.ensureSession();
                return;
            }
            default: {
                VideoWallpaper player = this.player;
                int requestEpoch = this.generation;
                if (requestEpoch == player.requestEpoch) {
                    PlayerState pendingPlayer = VideoWallpaper.pendingRelease;
                    // The sound setting is applied only to a pending session that belongs to this
                    // player; a RuntimeException is logged and reported as failure code 2 through
                    // a posted kind 2 task.
                    if (pendingPlayer != null && pendingPlayer.context == player.lock) {
                        try {
                            ((VideoSession) pendingPlayer.output).setMuted(player.soundEnabled);
                        } catch (final RuntimeException e) {
                            DiagnosticLog2.logFailure("wallpaper.video.sound_failed", e);
                            player.handler.post(new VideoPlaybackTask(player, requestEpoch, 2));
                        }
                    }
                }
                return;
            }
        }
    }
}
