package app.source;

/** The app's second name for media3's MediaPeriodId (see CoverCache). */
public class PeriodId extends CoverCache {
    public PeriodId(Object uid) {
        super(uid);
    }
}
