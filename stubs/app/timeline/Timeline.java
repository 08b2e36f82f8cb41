package app.timeline;

/**
 * Stand-in for media3's Timeline, under the app's name: the periods it holds, by uid, and
 * where each one's window starts playing by default. An empty timeline has no periods.
 */
public class Timeline {
    public final Object[] uids;
    public final long[] defaultPositionsUs;

    public Timeline(Object[] uids, long[] defaultPositionsUs) {
        this.uids = uids;
        this.defaultPositionsUs = defaultPositionsUs;
    }

    public boolean isEmpty() {
        return uids.length == 0;
    }

    /** Fills period with the period of the given uid; an unknown uid throws. */
    public DownloadManager getPeriod(Object uid, DownloadManager period) {
        for (int i = 0; i < uids.length; i++) {
            if (uids[i].equals(uid)) {
                period.uid = uid;
                period.defaultPositionUs = defaultPositionsUs[i];
                return period;
            }
        }
        throw new IllegalArgumentException("Unknown period " + uid);
    }
}
