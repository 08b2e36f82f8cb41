package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cover/avatar upload: code, one image upload, its replay and the size cap. */
@RunWith(RobolectricTestRunner.class)
public class UploadServerTest {
    @Test
    public void imageIsUploadedOnceAndReplayed() throws Exception {
        final StringBuilder received = new StringBuilder();
        StreamParser storage = new StreamParser() {
            @Override public String parseSection(BufferedInputStream input, long length, String name, String shape,
                    TimedStopCondition condition) throws IOException {
                byte[] bytes = new byte[(int) length];
                new java.io.DataInputStream(input).readFully(bytes);
                received.append(name).append(':').append(new String(bytes, StandardCharsets.UTF_8));
                return "{\"saved\":\"" + name + "\"}";
            }
            @Override public String readPayload(BufferedInputStream input, long length, String name,
                    TimedStopCondition condition, long id) { throw new AssertionError(); }
        };
        AssetOpener assets = name -> new ByteArrayInputStream("<html></html>".getBytes(StandardCharsets.UTF_8));
        UploadServer server = new UploadServer("127.0.0.1", 0, assets, storage, 16, "{\"title\":\"cover\"}", false);
        server.applyTimeout();
        try {
            String base = server.getOrigin();
            assertEquals(200, PhoneHttp.get(base + "/").code);
            String path = new JSONObject(PhoneHttp.post(base + "/connect", server.connectionCode).text()).getString("path");
            assertEquals("cover", new JSONObject(PhoneHttp.get(base + path + "info").text()).getString("title"));
            Map<String, String> headers = new HashMap<>();
            headers.put("x-wallpaper-kind", "image");
            headers.put("x-wallpaper-name", "a.png");
            headers.put("x-wallpaper-request", "0123456789abcdef0123456789abcdef");
            byte[] image = "12345678".getBytes(StandardCharsets.UTF_8);
            assertEquals(201, PhoneHttp.call("POST", base + path + "upload", headers, image).code);
            // The same request id with the same file answers from memory; storage sees it once.
            assertEquals(201, PhoneHttp.call("POST", base + path + "upload", headers, image).code);
            assertEquals("a.png:12345678", received.toString());
            headers.put("x-wallpaper-request", "ffffffffffffffffffffffffffffffff");
            assertEquals(413, PhoneHttp.call("POST", base + path + "upload", headers, new byte[17]).code);
        } finally {
            server.stop();
        }
    }
}
