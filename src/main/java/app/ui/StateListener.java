/*
 * Holds a Wi-Fi multicast lock and registers an mDNS host through JmDNS on the given address. It
 * then waits for the announcement and checks that the announced host name equals label plus a
 * trailing dot. Construction either ends with both resources held or releases everything and
 * rethrows, and close() releases whichever resources exist.
 */
package app.ui;

import android.content.Context;
import android.net.wifi.WifiManager;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

// 持有组播锁并在局域网内注册固定网址名称；名称被占用时抛出 IOException。
public final class StateListener implements Closeable {
    public JmDNS connection;
    public WifiManager.MulticastLock multicastLock;

    public StateListener(Context context, String url, String label) throws IOException {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // A lock that is not reference counted is released by a single release() call
                // however many times it was acquired.
                multicastLock = wm.createMulticastLock("quiettv-phone-settings");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
            InetAddress address = InetAddress.getByName(url);
            // Drops the last six characters of label to form the name passed to JmDNS; a
            // 10-character label keeps its first 4. A label shorter than six characters throws
            // StringIndexOutOfBoundsException, which the catch below handles.
            String base = label.substring(0, label.length() - 6);
            connection = JmDNS.create(address, base);
            ((JmDNSImpl) connection).getLocalHost().waitForAnnounced(6000L);
            // A different announced host name is treated as the requested name being taken, and
            // raises an IOException.
            if (!label.concat(".").equalsIgnoreCase(connection.getHostName()))
                throw new IOException("\u56fa\u5b9a\u7f51\u5740\u540d\u79f0\u51b2\u7a81");
        } catch (IOException | RuntimeException failure) {
            // close() tolerates a partly built state, so a failure after the lock is acquired
            // still releases the lock before rethrowing.
            close();
            throw failure;
        }
    }

    @Override public void close() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException ignored) {
            // 关闭失败不影响释放组播锁
        } finally {
            if (multicastLock != null && multicastLock.isHeld())
                multicastLock.release();
            // Nulling both fields makes a second close() call do nothing.
            multicastLock = null;
        }
    }
}
