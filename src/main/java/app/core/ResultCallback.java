/*
 * Single-method callback; TaskRunnable kind 0 passes each subscription key.
 */
package app.core;

public interface ResultCallback {
    void accept2(Object arg1);
}
