/*
 * Signals a failed weather service request as an IOException carrying the status code and a retry
 * delay in milliseconds.
 */
package app.ui;

import java.io.IOException;

public final class WeatherServiceException extends IOException {
    public final int statusCode;
    public final long retryAfterMs;

    public WeatherServiceException(int code, long retryAfterMillis) {
        // The message embeds the code, so 503 gives "Weather service unavailable (503)".
        super("Weather service unavailable (" + code + ")");
        statusCode = code;
        retryAfterMs = retryAfterMillis;
    }
}
