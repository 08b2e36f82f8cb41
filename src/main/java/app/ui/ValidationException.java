/*
 * IOException for validation failures that carries only a message; the code argument is not
 * stored.
 */
package app.ui;

import java.io.IOException;

public final class ValidationException extends IOException {
  public ValidationException(String message) {
    super(message);
  }

  public ValidationException(String message, int code) {
    super(message);
  }
}
