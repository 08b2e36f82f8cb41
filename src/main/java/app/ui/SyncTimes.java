/*
 * Mutable timestamps where -1 means unset; only lastUpdate has a set check.
 */
package app.ui;

public final class SyncTimes {
    public long lastUpdate = -1;
    public long lastAttempt = -1;
    public long lastSuccess = -1;

    public final boolean isLastUpdateSet() {
        return lastUpdate >= 0;
    }
}
