package app.action;

import app.timeline.Timeline;

/**
 * Stand-in for media3's PlaylistTimeline, under the app's name: one timeline made of the
 * playlist items' timelines (windows), their periods in order.
 */
public final class AppNameCache extends Timeline {
    public final Timeline[] windows;

    public AppNameCache(Timeline[] windows) {
        super(concatUids(windows), concatPositions(windows));
        this.windows = windows;
    }

    private static Object[] concatUids(Timeline[] windows) {
        int count = 0;
        for (Timeline t : windows) count += t.uids.length;
        Object[] uids = new Object[count];
        int i = 0;
        for (Timeline t : windows) for (Object uid : t.uids) uids[i++] = uid;
        return uids;
    }

    private static long[] concatPositions(Timeline[] windows) {
        int count = 0;
        for (Timeline t : windows) count += t.defaultPositionsUs.length;
        long[] positions = new long[count];
        int i = 0;
        for (Timeline t : windows) for (long p : t.defaultPositionsUs) positions[i++] = p;
        return positions;
    }
}
