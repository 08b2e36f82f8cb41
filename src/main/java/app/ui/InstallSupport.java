package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Writes a received APK into a PackageInstaller session: exactly {@code size} bytes are copied
 * while their SHA-256 is taken, and the copy fails unless the file still has the size and hash it
 * was verified with, so a file changed after verification is never installed.
 */
public final class InstallSupport {
    private InstallSupport() {
    }

    public static void copyVerified(InputStream input, OutputStream output, long size, String sha256) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
        byte[] buffer = new byte[65536];
        long copied = 0L;
        while (copied < size) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, size - copied));
            if (read < 0) throw new IOException("安装包读取不完整");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            copied += read;
        }
        if (input.read() != -1) throw new IOException("安装包已变化，请返回后重新选择");
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hex.toString().equalsIgnoreCase(sha256)) throw new IOException("安装包已变化，请返回后重新选择");
    }
}
