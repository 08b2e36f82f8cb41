/*
 * Holds the System.nanoTime value read when the timer is constructed.
 */
package app.ui;

/** Started nanoTime timer. */
public final class ElapsedTimer {
    public final BrowserSession owner;
    public long startNanos = System.nanoTime();

    public ElapsedTimer(BrowserSession owner) {
        this.owner = owner;
    }
}
