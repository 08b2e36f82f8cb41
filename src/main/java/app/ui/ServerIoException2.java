/*
 * IOException that carries only a message, with no extra state.
 */
package app.ui;

import java.io.IOException;

public final class ServerIoException2 extends IOException {
    public ServerIoException2(String message) {
        super(message);
    }
}
