/*
 * Callback that receives a finished TaskRunnable2.
 */
package app.ui;

public interface ResultCallback4 {
    void onResult(TaskRunnable2 taskRunnable2);
}
