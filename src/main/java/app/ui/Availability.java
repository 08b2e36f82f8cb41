/*
 * Lists the states an item's availability can take, from ready to failed.
 */
package app.ui;

public enum Availability {
    READY,
    DISABLED,
    RESTRICTED,
    UNAVAILABLE,
    FAILED;

    private Availability() {
    }
}
