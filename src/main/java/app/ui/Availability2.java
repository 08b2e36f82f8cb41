/*
 * Declares a single yes-or-no availability check for implementers to answer.
 */
package app.ui;

public interface Availability2 {
    boolean isAvailable();
}
