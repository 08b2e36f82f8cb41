package app.ui;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Weather read from a local server: weather-config.json names 127.0.0.1:8443 as the QWeather
 * host, and this test serves that host over HTTPS with a test certificate the JVM is told to
 * trust (tls/weather-local.p12), as a device trusts the real host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherClientTest {
    @Test
    public void currentWeatherForAPlaceComesFromTheConfiguredHost() throws Exception {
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
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8443), 4);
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
        server.start();
        try {
            GeoResult place = WeatherRegions.getInstance(RuntimeEnvironment.getApplication()).findByCode("place-wuhan-guanggu");
            WeatherReport report = new WeatherClient(RuntimeEnvironment.getApplication())
                    .fetchWeather(place, "qweather", false, "manual", true);
            assertEquals("多云", report.weather);
            assertEquals("101", report.weatherIcon);
            assertEquals(21.5, report.temperature, 0.0);
            assertEquals("光谷", report.city);
        } finally {
            server.stop(0);
        }
    }
}
