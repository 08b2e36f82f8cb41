/*
 * Checked IOException subclass that carries only a message.
 */
package app.ui;

import java.io.IOException;

public final class SetupException extends IOException {

    public SetupException(String message) {
        super(message);
    }
}
