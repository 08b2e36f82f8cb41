package app.media;

/** Stand-in for the exception media3's OBU frame-header parsing throws for a header it does not handle. */
public final class FormatException extends Exception {
    public FormatException() {
        super("Unsupported frame header");
    }
}
