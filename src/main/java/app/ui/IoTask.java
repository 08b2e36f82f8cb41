/*
 * Unit of work that may stop with an InterruptedIOException.
 */
package app.ui;

import java.io.InterruptedIOException;

public interface IoTask {
    void run() throws InterruptedIOException;
}
