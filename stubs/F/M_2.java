package F;

/**
 * Stand-in for media3's ExoTimeoutException (minified F.M_2): f is the operation that timed out
 * (1 release, 2 set foreground mode, 3 detach surface).
 */
public final class M_2 extends RuntimeException {
    public final int f;

    public M_2(int timeoutOperation) {
        super("Player operation timed out: " + timeoutOperation);
        this.f = timeoutOperation;
    }
}
