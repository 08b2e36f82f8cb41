/*
 * Callback that receives one string result.
 */
package app.ui;

public interface ResultListener2 { void onResult(String systemResult); }
