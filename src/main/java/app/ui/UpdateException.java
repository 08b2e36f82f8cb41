/*
 * An IOException subtype that carries only a message string.
 */
package app.ui;

import java.io.IOException;

public final class UpdateException extends IOException {
    public UpdateException(final String message) {
        super(message);
    }
}
