/*
 * An IOException with a fixed user-facing message and no cause.
 */
package app.ui;

import java.io.IOException;

public final class ConnectionClosedException extends IOException {
  public ConnectionClosedException() {
    super("连接已结束，请重新打开收藏的网址");
  }
}
