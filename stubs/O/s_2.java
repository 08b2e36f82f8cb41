package O;

/** Stand-in for media3's DefaultTrackSelector (minified O.s_2): holds the current parameters. */
public class s_2 {
    public volatile l_2 parameters = new l_2(new k_2((l_2) null));
    /** The spatializer helper (API 32+), or null. */
    public n h;
    /** The audio attributes tracks are chosen for. */
    public y.d_2 i = y.d_2.b;
    /** Whether the device is a TV that may pass multichannel audio through; null when unknown. */
    public Boolean j;

    /** getParameters */
    public final l_2 g() {
        return parameters;
    }

    /** setParameters */
    public final void h(l_2 value) {
        parameters = value;
    }
}
