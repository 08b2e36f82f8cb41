/*
 * Callback that receives a current count and a total count.
 */
package app.ui;

public interface ProgressListener {
    void onProgress(long current, long total);
}
