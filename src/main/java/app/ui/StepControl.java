/*
 * A step-driven source: prepare and release may be interrupted, seek takes a track and a position,
 * and getReader returns a DownloadHandle.
 */
package app.ui;

import java.io.InterruptedIOException;

public interface StepControl {
    void prepare() throws InterruptedIOException;
    void seek(int track, int position);
    DownloadHandle getReader();
    void release() throws InterruptedIOException;
}
