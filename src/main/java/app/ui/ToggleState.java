/*
 * Mutable holder for a single enabled flag.
 */
package app.ui;

public final class ToggleState {
    public boolean enabled;

}
