package app.io;

/**
 * Stand-in for media3's ExoPlayerImplInternal.PlaybackInfoUpdate, under the app's name:
 * the new playback info (update), how many pending operations it acknowledges (delta), and
 * whether it carries a position discontinuity with its reason (newPosition).
 */
public final class SeekResult {
    public final Object update;
    public int delta;
    public boolean hasNewPosition;
    public int newPosition;

    public SeekResult(Object update) {
        this.update = update;
    }
}
