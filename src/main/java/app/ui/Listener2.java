/*
 * Callback interface with a single onEvent method that takes no arguments and returns nothing.
 */
package app.ui;

public interface Listener2 {
    void onEvent();
}
