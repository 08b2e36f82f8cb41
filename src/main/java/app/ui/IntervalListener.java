package app.ui;

// Callback receiving a minimum and maximum interval
public interface IntervalListener {
    /**
     * Both bounds arrive in one call; the caller decides the units.
     */
    void onRange(long minimumInterval, long maximumInterval);
}
