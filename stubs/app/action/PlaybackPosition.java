package app.action;

/** Stand-in for media3's PlaybackInfo, under the app's name as the analytics tracker reads it. */
public class PlaybackPosition {
    public app.model.Timeline timeline;
    public app.source.CoverCache periodId;
}
