/*
 * Listener with a single method that receives one int value.
 */
package app.ui;

public interface Callback { void onValue(int value); }
