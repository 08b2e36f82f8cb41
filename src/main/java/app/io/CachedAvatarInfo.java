package app.io;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One downloadable PNG of the online icon library, as the signed manifest describes it: its
 * public path, byte size and SHA-256, and the pixel size its variant must have (720x405, 512x512,
 * or the thumbnail sizes). The hash names the cached file, so {@link #key} and {@link #hash} are
 * the same value. {@link #verify} (also reached as the download's write step) accepts only bytes of
 * exactly that size and hash; the pixel size is checked where the icon is drawn.
 */
public final class CachedAvatarInfo {
    public final String url;
    public final int size;
    public final String sha256;
    public final String hash;
    public final String key;
    public final int width;
    public final int height;
    public final boolean thumbnail;

    public CachedAvatarInfo(JSONObject raw, int width, int height, boolean thumbnail) throws IOException, JSONException {
        this.url = raw.getString("path");
        this.size = raw.getInt("bytes");
        this.sha256 = raw.getString("sha256");
        this.hash = sha256;
        this.key = sha256;
        this.width = width;
        this.height = height;
        this.thumbnail = thumbnail;
        String folder = thumbnail ? "thumbnails" : "icons";
        // Icons stay under 4 MiB and thumbnails under 1 MiB.
        if (!url.matches("images/[a-z0-9-]+/v[1-9][0-9]*/" + folder + "/[a-z0-9-]+\\.png")
                || !sha256.matches("[0-9a-f]{64}") || size < 1 || size > (thumbnail ? 1048576 : 4194304)) {
            throw new IOException("在线图标规格无效");
        }
    }

    public void verify(byte[] data) throws IOException {
        if (data.length != size) {
            throw new IOException("图标大小不匹配");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            if (!hex.toString().equals(sha256)) {
                throw new IOException("图标校验失败");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public void writeBytes(byte[] data) throws IOException {
        verify(data);
    }
}
