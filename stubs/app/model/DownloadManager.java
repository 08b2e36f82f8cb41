package app.model;

/**
 * Stand-in for media3's Timeline.Period, under the app's name: uid, window index, duration and
 * position in the window (us), and the ad group times (us, ascending).
 */
public class DownloadManager {
    public Object uid;
    public int windowIndex;
    public long durationUs = -9223372036854775807L;
    public long positionUs;
    public long[] adGroupTimesUs = new long[0];

    /** The index of the first ad group after positionUs, or -1. */
    public int getIndexAfterPosition(long positionUs) {
        for (int i = 0; i < adGroupTimesUs.length; i++) {
            if (adGroupTimesUs[i] == Long.MIN_VALUE || adGroupTimesUs[i] > positionUs) return i;
        }
        return -1;
    }
}
