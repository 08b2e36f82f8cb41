package y;

/**
 * Stand-in for media3's PlaybackException (minified y.G_2). f is the error code (2005 = file not
 * found, 2000 = I/O, 3001 = malformed container, 4005 = format unsupported, 1003 = timeout ...).
 */
public class G_2 extends Exception {
    public final int f;
    public final long g;

    public G_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.f = errorCode;
        this.g = android.os.SystemClock.elapsedRealtime();
    }
}
