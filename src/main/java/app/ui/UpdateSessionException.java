/*
 * Reports a failed update session as an IOException with a fixed message, and keeps the session
 * id, path, numeric code, size and cause for handlers to inspect.
 */
package app.ui;

import java.io.IOException;

public final class UpdateSessionException extends IOException {
  public final String sessionId;

  public final String path;

  public final int code;

  public final long size;

  public UpdateSessionException(String sessionId, String path, int code, long size, Exception cause) {
    super("Update session failed", cause);
    this.sessionId = sessionId;
    this.path = path;
    this.code = code;
    this.size = size;
  }
}
