/*
 * A mutable pair of flags with no behavior; callers set and read them directly.
 */
package app.ui;

public final class PendingFlags {
    public boolean pending;
    public boolean ready;
}
