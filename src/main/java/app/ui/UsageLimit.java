/*
 * Plain mutable holder for a usage limit and its timing values.
 */
package app.ui;

public final class UsageLimit {
    public long limitMillis;
    public int mode;
    public long remainingMillis;
    public long sessionStart;
    public long lastUpdated;
}
