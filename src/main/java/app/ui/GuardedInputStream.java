/*
 * Wraps an upload stream for PairingServer2. Each read first checks that the session for source
 * and guard is still valid and throws ConnectionClosedException if not. It then calls touchClient
 * before reading from the delegate. Closing clears uploadInProgress.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GuardedInputStream extends FilterInputStream {
  public final PairingServer2 owner;
  public final String source;
  public final ElapsedTimer guard;
  public GuardedInputStream(PairingServer2 owner, InputStream delegate,
      String source, ElapsedTimer guard) {
    super(delegate);
    this.owner = owner;
    this.source = source;
    this.guard = guard;
  }

  @Override
  public final void close() throws IOException {
    try {
      super.close();
    } finally {
      // The flag is cleared in finally, so it resets even if closing the delegate throws.
      owner.uploadInProgress.set(false);
    }
  }

  @Override
  public final int read() throws IOException {
    if (!owner.isSessionValid(source, guard)) {
      throw new ConnectionClosedException();
    }
    // The session is checked only before a read starts; a read already blocked in the delegate is
    // not interrupted.
    owner.touchClient(guard);
    return in.read();
  }

  @Override
  public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    if (!owner.isSessionValid(source, guard)) {
      throw new ConnectionClosedException();
    }
    owner.touchClient(guard);
    return in.read(buffer, byteOffset, byteCount);
  }
}
