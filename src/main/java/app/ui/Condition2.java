/*
 * Single-method check reporting whether something is currently available.
 */
package app.ui;

public interface Condition2 {
    boolean isAvailable();
}
