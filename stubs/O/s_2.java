package O;

/** Stand-in for media3's DefaultTrackSelector (minified O.s_2): holds the current parameters. */
public class s_2 {
    public volatile l_2 parameters = new l_2(new k_2((l_2) null));

    /** getParameters */
    public final l_2 g() {
        return parameters;
    }

    /** setParameters */
    public final void h(l_2 value) {
        parameters = value;
    }
}
