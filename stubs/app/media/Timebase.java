package app.media;

/** Stand-in for a media period id the analytics tracker holds as its current (playing) period. */
public class Timebase {
    public final Object periodUid;

    public Timebase(Object periodUid) {
        this.periodUid = periodUid;
    }
}
