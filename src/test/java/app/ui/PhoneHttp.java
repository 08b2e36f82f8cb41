package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Plays the phone browser in the LAN-server tests: one HTTP exchange on 127.0.0.1. */
final class PhoneHttp {
    final int code;
    final byte[] body;
    final HttpURLConnection connection;

    private PhoneHttp(int code, byte[] body, HttpURLConnection connection) {
        this.code = code;
        this.body = body;
        this.connection = connection;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    static PhoneHttp call(String method, String url, Map<String, String> headers, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);
        }
        int code = connection.getResponseCode();
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] bytes = input == null ? new byte[0] : input.readAllBytes();
        return new PhoneHttp(code, bytes, connection);
    }

    static PhoneHttp post(String url, String body) throws Exception {
        return call("POST", url, null, body.getBytes(StandardCharsets.UTF_8));
    }

    static PhoneHttp get(String url) throws Exception {
        return call("GET", url, null, null);
    }

    /**
     * The TV's Wi-Fi as the LAN servers see it: the active network gets this machine's own IPv4
     * address (DeviceInfo never offers loopback to phones), and the phone connects there.
     */
    static String joinLan(Context context) throws Exception {
        String address = null;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (address == null && a instanceof Inet4Address && !a.isLinkLocalAddress()) address = a.getHostAddress();
            }
        }
        assertNotNull("this machine has no IPv4 LAN address", address);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        shadowOf(manager).setLinkProperties(network, link);
        return address;
    }

    /** Runs one exchange off the main thread while the main looper runs, for answers the TV gives there. */
    static PhoneHttp whileIdling(Callable<PhoneHttp> exchange) throws Exception {
        FutureTask<PhoneHttp> task = new FutureTask<>(exchange);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Lets the main looper run until the condition holds (work finishing on a worker thread). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
