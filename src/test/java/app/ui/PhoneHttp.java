package app.ui;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
}
