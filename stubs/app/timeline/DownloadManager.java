package app.timeline;

/** Stand-in for media3's Timeline.Period, under the app's name: a period's uid and its window's default start. */
public final class DownloadManager {
    public Object uid;
    public long defaultPositionUs;
}
