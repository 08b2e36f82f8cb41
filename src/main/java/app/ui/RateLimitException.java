/*
 * IOException for a rate-limited wallpaper service call, carrying a retryAfter value for the
 * caller.
 */
package app.ui;

import java.io.IOException;

public final class RateLimitException extends IOException {
    public final long retryAfter;

    public RateLimitException(long retryAfter) {
        super("Wallpaper service rate limited");
        this.retryAfter = retryAfter;
    }
}
