package testing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the Android runtime's default uncaught-exception handler, which every app process has
 * and which QuietApplication's CrashReporter hands on to. Without it the crash reporter ends the test JVM.
 * It also gives the whole run the "quiettv.mirror" setting (the local feed server of LocalFeeds), as a
 * run's -D option does: the app reads it once, when UpdateDownloader's mirror list is first loaded.
 * The test machine is offline: HTTP(S) to any host but this machine's own addresses goes to a closed loopback port, so
 * that the home screen's weather and update checks fail at once (a test that serves a host sets its own
 * ProxySelector and puts this one back).
 */
public class HostRuntime extends RunListener {
    /** An address literal of this machine (loopback or one of its interfaces); names are never looked up. */
    static boolean isThisMachine(String host) {
        if (!host.matches("[0-9.]+|\\[?[0-9a-fA-F:]+\\]?")) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void testRunStarted(Description description) {
        System.setProperty("quiettv.mirror", LocalFeeds.MIRROR);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                return host == null || host.equals("localhost") || isThisMachine(host) ? List.of(Proxy.NO_PROXY)
                        : List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException failure) {
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            System.err.println("Uncaught in " + thread.getName() + ":");
            failure.printStackTrace();
        });
    }
}
