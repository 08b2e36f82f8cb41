package M;

/**
 * Stand-in for media3's BaseMediaSource (minified M.a_2): one media item that the stand-in
 * player opens with the platform MediaPlayer.
 */
public class a_2 {
    public final y.y_2 mediaItem;

    public a_2(y.y_2 mediaItem) {
        this.mediaItem = mediaItem;
    }
}
