/*
 * An IOException subtype with no extra state, so callers can catch this failure apart from other
 * IO errors.
 */
package app.ui;

import java.io.IOException;

public final class ServiceIoException extends IOException { }
