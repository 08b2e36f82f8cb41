/*
 * IOException whose getCause depends on kind. Kind 0 returns the stored cause cast to IOException;
 * any other kind casts it to RuntimeException.
 */
package app.paging.io;

import java.io.IOException;

public final class ChainedIOException extends IOException {
  public final int kind;
  public Exception cause;

  public ChainedIOException(RuntimeException cause, String message) {
    super(message);
    this.kind = 1;
    this.cause = cause;
  }

  @Override
  public Throwable getCause() {
    switch (kind) {
      case 0:
        // Throws ClassCastException if a kind-0 instance holds a non-IOException cause.
        return (IOException) cause;
      default:
        return (RuntimeException) cause;
    }
  }

  /**
   * Leaves cause null, so getCause returns null unless the field is assigned later.
   */
  public ChainedIOException(String message, int kind) {
    super(message);
    this.kind = kind;
  }
}
