package app.player;

/** Stand-in for media3's Player.PositionInfo, under the app's name: a media item index and position. */
public final class ArgHolder {
    public final int mediaItemIndex;
    public final long positionMs;

    public ArgHolder(int mediaItemIndex, long positionMs) {
        this.mediaItemIndex = mediaItemIndex;
        this.positionMs = positionMs;
    }
}
