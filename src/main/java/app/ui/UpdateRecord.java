/*
 * Wraps an SSLSocketFactory so that each socket-creating call is forwarded to delegate, and any
 * resulting SSLSocket is then limited to TLSv1.2. Cipher suite queries pass straight through.
 * Because setEnabledProtocols replaces the whole list, every other protocol version is disabled on
 * these sockets, even when the delegate had enabled it.
 */
package app.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateRecord extends SSLSocketFactory {
  public final SSLSocketFactory delegate;

  public UpdateRecord(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    Socket connection = delegate.createSocket(socket, host, port, autoClose);
    enableTls12(connection);
    return connection;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    Socket connection = delegate.createSocket(host, port);
    enableTls12(connection);
    return connection;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress client, int clientPort)
      throws IOException {
    Socket connection = delegate.createSocket(host, port, client, clientPort);
    enableTls12(connection);
    return connection;
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    Socket connection = delegate.createSocket(host, port);
    enableTls12(connection);
    return connection;
  }

  @Override
  public Socket createSocket(
      InetAddress host, int port, InetAddress client, int clientPort) throws IOException {
    Socket connection = delegate.createSocket(host, port, client, clientPort);
    enableTls12(connection);
    return connection;
  }

  @Override
  public Socket createSocket() throws IOException {
    Socket connection = delegate.createSocket();
    enableTls12(connection);
    return connection;
  }

  /**
   * A socket that is not an SSLSocket is returned unchanged. setEnabledProtocols throws
   * IllegalArgumentException when the platform does not support TLSv1.2.
   */
  public static void enableTls12(Socket socket) {
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
    }
  }
}
