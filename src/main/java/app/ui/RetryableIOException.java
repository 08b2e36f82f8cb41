/*
 * IOException that also records whether the failed operation may be retried.
 */
package app.ui;

import java.io.IOException;

public final class RetryableIOException extends IOException {
    public final boolean retryable;

    public RetryableIOException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
