package M;

/** Stand-in for a media3 probe result (minified M.d_2): g is set when an encrypted sample was seen. */
public final class d_2 {
    public boolean g;
}
