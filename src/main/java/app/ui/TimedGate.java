/*
 * A named gate carries over its count and done state from a tracked record when the names match.
 * It is eligible while not done, counted fewer than three times and inside the tracker's window.
 */
package app.ui;

public final class TimedGate {
    public final String name;
    public final boolean persistent;
    public int count;
    public boolean done;

    public TimedGate(String name, String trackedName, int trackedCount, boolean trackedDone, boolean persistent) {
        this.name = name;
        this.persistent = persistent;

        // An empty name never takes on tracked state and is never eligible.
        if (!name.isEmpty() && name.equals(trackedName)) {
            this.count = trackedCount;
            this.done = trackedDone;
        }
    }

    public final boolean isEligible(long now) {
        return !name.isEmpty()
                && !done
                && count < 3
                && ImpressionTracker.isWithinWindow(now);
    }
}
