package app.ui;

/**
 * The phone connection a request came in on: long work checks isAvailable() before it applies a
 * result, so a request whose phone session has ended changes nothing.
 */
public interface ConnectionInfo extends Condition2 {
}
