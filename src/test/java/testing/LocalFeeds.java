package testing;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Test fixture standing in for the remote HTTPS release hosts: an HTTPS server on
 * 127.0.0.7:443 (the mirror the "quiettv.mirror" setting points the app at), with a test
 * certificate that the JVM is told to trust, as a device trusts the real hosts. Files are served
 * by path with Range support; envelopes are signed with the test halves of the shipped keys.
 */
public final class LocalFeeds implements AutoCloseable {
    public static final String MIRROR = "https://127.0.0.7/";
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public LocalFeeds() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalFeeds.class.getResourceAsStream("/tls/local-feeds.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("quiettv.mirror", MIRROR);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.7"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            hits.merge(path, 1, Integer::sum);
            byte[] body = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int start = 0;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : Pattern.compile("bytes=([0-9]+)-").matcher(range);
            if (matcher != null && matcher.matches()) {
                start = Integer.parseInt(matcher.group(1));
                if (start >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(status, body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, body.length - start);
            }
        });
        server.start();
    }

    /** Serves body for the full URL the app asks the mirror for (mirror prefix + release URL). */
    public void serve(String releaseUrl, byte[] body) {
        files.put(releaseUrl, body);
    }

    @Override
    public void close() {
        // The mirror setting stays: the app's mirror list keeps what it read when first loaded.
        server.stop(0);
    }

    public static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    public static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** {keyId, payload, signature} signed with src/test/resources/keys/<key>-private.pk8. */
    public static byte[] envelope(String key, String keyId, JSONObject payload, boolean breakSignature) throws Exception {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                read(LocalFeeds.class.getResourceAsStream("/keys/" + key + "-private.pk8"))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        if (breakSignature) signature[7] ^= 1;
        return new JSONObject().put("keyId", keyId).put("payload", hex(data)).put("signature", hex(signature))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
