package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed daily-movie feed against the shipped cinema/public-key.der: a feed signed with the
 * matching test key is taken, one whose signature does not match is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaFeedTest {
    static final String SHA = "3b0d1b5e0f6c3b4a9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f7a6b";

    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    /** A feed payload of the shape CinemaFeed requires, signed with the test key. */
    static byte[] signedFeed(long revision, boolean breakSignature) throws Exception {
        JSONObject payload = new JSONObject()
                .put("schema_version", 1).put("revision", revision).put("content_date", "2026-12-15")
                .put("timezone", "Asia/Shanghai").put("published_at", "2026-12-15T06:00:00+08:00")
                .put("movie", new JSONObject().put("provider", "tmdb").put("id", 42).put("title", "山河故人")
                        .put("year", 2015).put("overview", "一部关于时间与故乡的电影。").put("summary", "时间与故乡")
                        .put("text_locale", "zh-CN").put("source_url", "https://www.themoviedb.org/movie/42")
                        .put("rating", new JSONObject().put("provider", "TMDB").put("value", 7.5).put("vote_count", 120)))
                .put("image", new JSONObject().put("path", "images/42/" + SHA + ".jpg").put("width", 1920)
                        .put("height", 1080).put("bytes", 1000).put("sha256", SHA));
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                read(CinemaFeedTest.class.getResourceAsStream("/cinema/test-private-key.der"))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        byte[] signature = signer.sign();
        if (breakSignature) signature[10] ^= 1;
        return new JSONObject().put("keyId", "quiettv-cinema-1").put("payload", hex(data))
                .put("signature", hex(signature)).toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void signedFeedIsTakenAndWrongSignatureRefused() throws Exception {
        byte[] publicKey = read(RuntimeEnvironment.getApplication().getAssets().open("cinema/public-key.der"));
        CinemaFeed feed = CinemaFeed.parseSigned(signedFeed(3, false), publicKey);
        assertEquals(3, feed.revision);
        assertEquals("images/42/" + SHA + ".jpg", feed.imagePath);
        try {
            CinemaFeed.parseSigned(signedFeed(3, true), publicKey);
            fail("a feed with a wrong signature was taken");
        } catch (IOException refused) {
            assertTrue(refused.getMessage().contains("signature"));
        }
    }
}
