package app.components;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Download sources and on-disk steps shared by the component installer and the app updater.
 *
 * <p>Sources are prefixes placed before a full release URL: three HTTPS mirrors and "" for the
 * release host itself, always four entries, the direct one last. For runs against a local server
 * the system property {@code quiettv.mirror} (for example {@code https://127.0.0.7/}) takes the
 * first mirror's place; it is held to the same rules (HTTPS on the default port) as the others.
 *
 * <p>A component zip is unpacked into {@code pending-<id>-<uuid>}, every file is checked against
 * the signed artifact (names, sizes, SHA-256, total), and the directory is then renamed to
 * {@code <id>-<version>-<uuid>}.
 */
public final class ComponentInstaller {
    public static final String[] DEFAULT_MIRRORS = {
            "https://gh-proxy.example/",
            "https://ghfast.example/",
            "https://mirror.example/",
            ""
    };

    private ComponentInstaller() {}

    public static String[] mirrorPrefixes() {
        String[] mirrors = DEFAULT_MIRRORS.clone();
        String local = System.getProperty("quiettv.mirror", "");
        // Only a prefix of the same shape as the built-in ones is taken: https, host, one slash.
        if (local.matches("https://[a-zA-Z0-9.-]+/")) {
            mirrors[0] = local;
        }
        return mirrors;
    }

    public static String[] buildMirrorUrls() {
        return mirrorPrefixes();
    }

    /** True for the host of a mirror prefix; the direct entry names no host. */
    public static boolean isTrustedHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        for (String mirror : mirrorPrefixes()) {
            if (!mirror.isEmpty() && mirror.substring(8, mirror.length() - 1).toLowerCase(Locale.ROOT).equals(host)) {
                return true;
            }
        }
        return false;
    }

    /** Reads at most maxBytes and always closes the input; one byte more fails. */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > maxBytes) {
                    throw new IOException("组件数据过大");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static String sha256Hex(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unpacks the verified zip and returns the installed directory. Only the files the artifact
     * lists are accepted, each once, at its signed size and hash; a missing file, an extra entry
     * or a folder fails. The zip is deleted once the directory is in place.
     */
    public static File unpackVerifiedComponent(File componentsDir, File zip, ComponentArtifact artifact,
                                               StateReleaser releaser) throws IOException {
        String suffix = UUID.randomUUID().toString();
        File pending = new File(componentsDir, "pending-" + artifact.id + "-" + suffix);
        if (!pending.mkdirs()) {
            throw new IOException("无法创建组件目录");
        }
        boolean done = false;
        try {
            HashSet<String> seen = new HashSet<>();
            long total = 0;
            try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry entry;
                byte[] buffer = new byte[16 * 1024];
                while ((entry = input.getNextEntry()) != null) {
                    releaser.close();
                    String name = entry.getName();
                    ComponentFile expected = (ComponentFile) artifact.files.get(name);
                    if (entry.isDirectory() || expected == null || !seen.add(name)) {
                        throw new IOException("组件包含未声明的文件");
                    }
                    File out = new File(pending, name);
                    long written = 0;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (FileOutputStream output = new FileOutputStream(out)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            written += read;
                            // Checked before writing, so a file never grows past its signed size.
                            if (written > expected.bytes) {
                                throw new IOException("组件文件大小不匹配");
                            }
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                        output.getFD().sync();
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest()) {
                        hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    }
                    if (written != expected.bytes || !hex.toString().equals(expected.sha256)) {
                        throw new IOException("组件文件校验失败");
                    }
                    total += written;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            if (seen.size() != artifact.files.size() || total != artifact.expandedBytes) {
                throw new IOException("组件文件不完整");
            }
            releaser.close();
            File installed = new File(componentsDir, artifact.id + "-" + artifact.version + "-" + suffix);
            if (!pending.renameTo(installed)) {
                throw new IOException("无法安装组件");
            }
            done = true;
            zip.delete();
            return installed;
        } finally {
            if (!done) {
                deleteTree(pending);
            }
        }
    }

    /** Every listed file must be present with its signed size and hash. */
    public static void verifyInstalledComponent(File directory, ComponentArtifact artifact) throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException("组件目录不存在");
        }
        for (Object value : artifact.files.entrySet()) {
            ComponentFile file = (ComponentFile) ((Map.Entry) value).getValue();
            File onDisk = new File(directory, file.name);
            if (!onDisk.isFile() || onDisk.length() != file.bytes || !sha256Hex(onDisk).equals(file.sha256)) {
                throw new IOException("组件文件校验失败");
            }
        }
    }

    /**
     * Deletes everything of the weather component: the record with its .bak/.new, partial
     * downloads, pending and installed directories. Fails if anything is left.
     */
    public static void cleanupWeatherFiles(File componentsDir) throws IOException {
        File[] files = componentsDir.listFiles();
        if (files == null) {
            return;
        }
        boolean left = false;
        for (File file : files) {
            String name = file.getName();
            if (name.matches("weather\\.json(?:\\.bak|\\.new)?|download-weather-[a-f0-9]{64}\\.zip|(?:pending-weather-|weather-[0-9]+\\.[0-9]+\\.[0-9]+-)[a-f0-9-]{36}")) {
                deleteTree(file);
                left |= file.exists();
            }
        }
        if (left) {
            throw new IOException("天气资源未能全部删除，请重试卸载");
        }
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
