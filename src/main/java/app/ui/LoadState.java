/*
 * Possible outcomes of a load: one ready state and five non-ready states.
 */
package app.ui;

public enum LoadState {
    READY,
    EMPTY,
    FILTERED,
    UNAVAILABLE,
    RESTRICTED,
    FAILED;

}
