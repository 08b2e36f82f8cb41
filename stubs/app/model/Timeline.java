package app.model;

/** Stand-in for media3's Timeline, under the app's name: periods by index or uid. */
public abstract class Timeline {
    public abstract int getPeriodCount();

    public abstract Object getUid(int periodIndex);

    public abstract DownloadManager getPeriod(int periodIndex, DownloadManager period, boolean setIds);

    public boolean isEmpty() {
        return getPeriodCount() == 0;
    }

    public int getIndexOfPeriod(Object uid) {
        for (int i = 0; i < getPeriodCount(); i++) if (getUid(i).equals(uid)) return i;
        return -1;
    }
}
