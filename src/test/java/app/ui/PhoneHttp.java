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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the phone in the LAN-server tests: the TV's Wi-Fi address (this machine's own, since the
 * servers never bind loopback), HTTP exchanges with it, and the mDNS lookup of its fixed name.
 */
public final class PhoneHttp {
    final int code;
    final byte[] body;
    final HttpURLConnection connection;
    /** The response headers of an exchange sent by name (lower-case keys). */
    final Map<String, String> headers = new HashMap<>();

    private PhoneHttp(int code, byte[] body, HttpURLConnection connection) {
        this.code = code;
        this.body = body;
        this.connection = connection;
    }

    String header(String name) {
        return connection != null ? connection.getHeaderField(name) : headers.get(name.toLowerCase(Locale.ROOT));
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    static PhoneHttp call(String method, String url, Map<String, String> headers, byte[] body) throws Exception {
        // The phone reaches the TV directly on the LAN, past any proxy the test run sets.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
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
    public static String joinLan(Context context) throws Exception {
        String address = null;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (address == null && a instanceof Inet4Address && !a.isLinkLocalAddress()) address = a.getHostAddress();
            }
        }
        assertNotNull("this machine has no IPv4 LAN address", address);
        return joinLan(context, address);
    }

    /** The TV's Wi-Fi with the given IPv4 address of this machine. */
    public static String joinLan(Context context, String address) throws Exception {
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
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * One exchange the way a phone that resolved the TV's LAN name sends it: to the address, with
     * the name in the Host header (which HttpURLConnection does not let a caller set).
     */
    static PhoneHttp named(String method, String address, String host, String path, Map<String, String> extra,
            byte[] body) throws Exception {
        try (Socket socket = new Socket(address, Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)))) {
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\n");
            if (extra != null) for (Map.Entry<String, String> e : extra.entrySet()) {
                request.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) out.write(body);
            out.flush();
            byte[] all = socket.getInputStream().readAllBytes();
            int split = new String(all, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
            String[] lines = new String(all, 0, split, StandardCharsets.UTF_8).split("\r\n");
            PhoneHttp response = new PhoneHttp(Integer.parseInt(lines[0].split(" ")[1]),
                    Arrays.copyOfRange(all, split + 4, all.length), null);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                response.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            return response;
        }
    }

    /**
     * Asks for the A record of {@code name} as a phone's resolver does over mDNS: a query to
     * 224.0.0.251:5353 on the LAN interface, then the first response's A answer (IPv4 address).
     */
    static String resolveMdns(String name, String address) throws Exception {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        query.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            query.write(label.length());
            query.write(label.getBytes(StandardCharsets.US_ASCII));
        }
        query.write(new byte[] {0, 0, 1, 0, 1});
        InetAddress group = InetAddress.getByName("224.0.0.251");
        try (MulticastSocket socket = new MulticastSocket(5353)) {
            socket.joinGroup(new InetSocketAddress(group, 5353), NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query.toByteArray(), query.size(), group, 5353));
            while (true) {
                byte[] m = new byte[1500];
                socket.receive(new DatagramPacket(m, m.length));
                if ((m[2] & 0x80) == 0) continue;
                int at = 12;
                for (int q = (m[4] & 0xff) << 8 | m[5] & 0xff; q > 0; q--) at = skipName(m, at) + 4;
                for (int a = (m[6] & 0xff) << 8 | m[7] & 0xff; a > 0; a--) {
                    at = skipName(m, at);
                    int type = (m[at] & 0xff) << 8 | m[at + 1] & 0xff;
                    int length = (m[at + 8] & 0xff) << 8 | m[at + 9] & 0xff;
                    if (type == 1 && length == 4) return InetAddress.getByAddress(Arrays.copyOfRange(m, at + 10, at + 14)).getHostAddress();
                    at += 10 + length;
                }
            }
        }
    }

    private static int skipName(byte[] m, int at) {
        while (m[at] != 0) {
            if ((m[at] & 0xc0) == 0xc0) return at + 2;
            at += (m[at] & 0xff) + 1;
        }
        return at + 1;
    }
}
