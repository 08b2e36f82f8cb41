package app.action;

/**
 * Stand-in for media3's Player, under the app's name as the analytics tracker reads it. The
 * tracker receives it typed as LoadInfo, so it extends that type.
 */
public abstract class PlayerController extends app.load.LoadInfo {
    public PlaybackPosition playbackPosition = new PlaybackPosition();

    public abstract app.model.Timeline getCurrentTimeline();

    /** Brings playbackPosition up to date (verifyApplicationThread in the library). */
    public abstract void sync();

    public abstract boolean isAdPlaying();

    public abstract long getPositionMs();

    public abstract int getWindowIndex();

    public abstract int getPeriodIndex();
}
