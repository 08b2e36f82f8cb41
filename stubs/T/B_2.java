package T;

/** Stand-in for media3's SeekMap (minified T.B_2): whether seeking works, the duration, and where a time starts. */
public interface B_2 {
    boolean d();

    long k();

    /** The byte position of the sync point at or before timeUs. */
    long i(long timeUs);
}
