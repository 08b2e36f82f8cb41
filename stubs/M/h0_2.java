package M;

/**
 * Stand-in for a media3 lambda class (minified M.h0_2) that the app reuses as a no-op callback:
 * kind 15 is passed where a progress callback is optional, and ignores every call.
 */
public final class h0_2 implements Runnable {
    public final int kind;

    public h0_2(int kind) {
        this.kind = kind;
    }

    @Override public void run() {
    }
}
