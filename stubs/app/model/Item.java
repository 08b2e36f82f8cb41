package app.model;

/** Stand-in for a media period id the analytics tracker holds as its reading or loading period. */
public class Item {
    public final Object periodUid;

    public Item(Object periodUid) {
        this.periodUid = periodUid;
    }
}
