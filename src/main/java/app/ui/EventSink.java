/*
 * Receives events, each with a result object and a message, or a bare error code.
 */
package app.ui;

public interface EventSink {
    void logEvent(Object result, String message);

    void logError(String code);
}
