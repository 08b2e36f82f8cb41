/*
 * Mutable flag holder plus an untyped list; callers read and write the public fields directly.
 */
package app.ui;

import java.util.ArrayList;

public final class ProbeFlags {
    public boolean enabled;
    public boolean active;
    public boolean changed;
    public boolean done;
    public boolean paused;
    public final ArrayList entries = new ArrayList<>();
}
