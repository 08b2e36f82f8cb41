package app.player;

/** Stand-in for a media3 value under the app's name ItemHolder: one reported item and its code. */
public class ItemHolder {
    public final Object value;
    public final int code;

    public ItemHolder(Object value, int code) {
        this.value = value;
        this.code = code;
    }
}
