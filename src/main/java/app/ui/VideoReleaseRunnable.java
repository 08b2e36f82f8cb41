/*
 * Finishes a video player release in two stages: kind 0 re-posts itself as kind 1 on the player's
 * handler, and any other kind logs completion with the player's videoName and then runs onDone.
 */
package app.ui;

public final class VideoReleaseRunnable implements Runnable {
    public final VideoPlayer player;
    public final Runnable onDone;
    public final int kind;
    public VideoReleaseRunnable(VideoPlayer player, Runnable onDone, int kind) {
        this.kind = kind;
        this.player = player;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                VideoPlayer playerContext = player;
                // The hop makes the log and onDone run on the player's handler thread, after work
                // already queued there.
                playerContext.handler.post(new VideoReleaseRunnable(player, onDone, 1));
            }
            // Covers kind 1 and any other non-zero value.
            default -> {
                VideoPlayer playerContext = player;
                playerContext.logMessage("wallpaper.video.release_complete", playerContext.videoName);
                onDone.run();
            }
        }
    }
}
