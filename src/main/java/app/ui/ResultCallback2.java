/*
 * Callback reporting whether a named party was allowed.
 */
package app.ui;

public interface ResultCallback2 {
    void onResult(String who, boolean allowed);
}
