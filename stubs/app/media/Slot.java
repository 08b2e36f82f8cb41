package app.media;

/** Stand-in for a media3 flag set held by AboutInfo's kind 0 (FlagSet under the app's name Slot). */
public final class Slot {
    public final android.util.SparseBooleanArray flags;

    public Slot(android.util.SparseBooleanArray flags) {
        this.flags = flags;
    }
}
