/*
 * Runnable that releases a payload on its target once the target's pendingCount reaches zero.
 */
package app.core;

public final class CounterReleaseTask implements Runnable {
    public final ReleaseTarget target;
    public final Object payload;
    public final int mode;

    public CounterReleaseTask(ReleaseTarget target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Mode 0 only checks the count, so it releases only when nothing is pending.
                if (target.pendingCount == 0) {
                    target.release(payload);
                }
                break;
            default:
                // Any other mode consumes one pending unit first, so a count of 1 drops to 0 and
                // releases.
                if (--target.pendingCount == 0) {
                    target.release(payload);
                }
        }
    }
}
