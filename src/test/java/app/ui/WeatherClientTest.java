package app.ui;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Weather read from a local server: weather-config.json names local.qweatherapi.com as the
 * QWeather host (the code takes only qweatherapi.com hosts). This test routes that name through a
 * local CONNECT proxy to an HTTPS server on 127.0.0.1 with a test certificate for the name that
 * the JVM is told to trust (tls/weather-local.p12), as a device trusts the real host.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherClientTest {
    @Test
    public void currentWeatherForAPlaceComesFromTheConfiguredHost() throws Exception {
        withLocalQWeather(() -> {
            GeoResult place = WeatherRegions.getInstance(RuntimeEnvironment.getApplication()).findByCode("place-wuhan-guanggu");
            WeatherReport report = new WeatherClient(RuntimeEnvironment.getApplication())
                    .fetchWeather(place, "qweather", false, "manual", true);
            assertEquals("多云", report.weather);
            assertEquals("101", report.weatherIcon);
            assertEquals(21.5, report.temperature, 0.0);
            assertEquals("光谷", report.city);
        });
    }

    /** The place fetchWeather builds for an IP-located adcode: city and province, no secondary name. */
    @Test
    public void aPlaceWithoutASecondaryNameIsFoundByCityLookup() throws Exception {
        withLocalQWeather(() -> {
            GeoResult place = new GeoResult("420100", "武汉市", "湖北省", "", "", 2);
            WeatherReport report = new WeatherClient(RuntimeEnvironment.getApplication())
                    .fetchWeather(place, "qweather", false, "manual", true);
            assertEquals(21.5, report.temperature, 0.0);
            assertEquals("武汉市", report.city);
        });
    }

    private interface Body {
        void run() throws Exception;
    }

    /** Runs test while the QWeather host answers current weather at 30.50/114.40 and a Wuhan city lookup. */
    private void withLocalQWeather(Body test) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/tls/weather-local.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/weather/v1/current/", exchange -> {
            byte[] body = ("{\"code\":\"200\",\"temperature\":{\"unit\":\"°C\",\"value\":21.5},"
                    + "\"condition\":{\"text\":\"多云\",\"code\":\"101\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/weather/v1/current/30.50/114.40") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/geo/v2/city/lookup", exchange -> {
            byte[] body = ("{\"code\":\"200\",\"location\":[{\"name\":\"武汉\",\"adm1\":\"湖北省\","
                    + "\"adm2\":\"武汉\",\"lat\":\"30.50\",\"lon\":\"114.40\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ServerSocket proxy = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) tunnel(proxy.accept(), server.getAddress().getPort());
            } catch (IOException closed) {
            }
        }).start();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost().endsWith(".qweatherapi.com")
                        ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        });
        try {
            test.run();
        } finally {
            ProxySelector.setDefault(system);
            proxy.close();
            server.stop(0);
        }
    }

    /** Answers one CONNECT for the QWeather host and relays its bytes to the local server. */
    private static void tunnel(Socket client, int port) throws IOException {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.append((char) b);
        }
        if (!head.toString().startsWith("CONNECT local.qweatherapi.com:443 ")) {
            client.close();
            return;
        }
        Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), port);
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        relay(in, upstream.getOutputStream(), upstream);
        relay(upstream.getInputStream(), client.getOutputStream(), client);
    }

    private static void relay(InputStream from, OutputStream to, Socket closeAfter) {
        new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ended) {
            }
            try {
                closeAfter.close();
            } catch (IOException ignored) {
            }
        }).start();
    }
}
