/*
 * IOException subtype that passes only its message to the superclass.
 */
package app.ui;

import java.io.IOException;

public final class ServerIoException extends IOException {
  public ServerIoException(String message) {
    super(message);
  }
}
