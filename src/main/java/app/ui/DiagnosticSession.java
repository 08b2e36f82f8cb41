/*
 * Builds identifiers for diagnostic output when the object is created. They are a random
 * 16-character process session, a salt read from preferences (stored only when rememberSalt is
 * set), a boot session hashed from salt and boot id, and build info read from a size-capped asset.
 * formatMessage puts these into a prefix on each log line and caps the line length. toJson emits a
 * session record with fixed version fields, the build info, install times and hashes of the
 * signing certificates. Failures while reading preferences, the boot id or the asset fall back to
 * defaults instead of escaping the constructor.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.TagKeys;

/**
 * Identifies the current process, boot and build for diagnostic log lines and exports.
 */
public final class DiagnosticSession {
    /**
     * A UUID string without dashes is 32 hex characters, and the first 16 are kept.
     */
    public final String processSession = UUID.randomUUID().toString().replace("-", "").substring(0, 16),
            bootSession, salt;
    public final long startedAtMs = System.currentTimeMillis(), startedElapsedMs = SystemClock.elapsedRealtime();
    public final Context appContext;
    public final JSONObject buildInfo;
    public final String sourceTag;

    public DiagnosticSession(Context c, boolean rememberSalt) {
        appContext = c.getApplicationContext();
        // These defaults survive if the try block throws: a fresh random salt and "unknown" for
        // the boot session.
        String generatedSalt = UUID.randomUUID().toString(), generatedBootSession = "unknown";
        try {
            Context protectedContext = Build.VERSION.SDK_INT >= 24 ? DeviceUtils.getProtectedContextC(c) : c;
            SharedPreferences preferences = protectedContext.getSharedPreferences("diagnostic-session", 0);
            String stored = preferences.getString("salt", "");
            // With rememberSalt false, a new salt is made for this object only, so boot sessions
            // from separate processes do not match.
            if (stored.isEmpty()) {
                stored = UUID.randomUUID().toString();
                if (rememberSalt) preferences.edit().putString("salt", stored).apply();
            }
            generatedSalt = stored;
            String boot = ChildModeStore.bootId(c);
            // The boot session is the first 24 hex characters of SHA-256 over "salt:bootId". The
            // same salt and boot give the same value across process restarts, and the raw boot id
            // never appears in it.
            if (!boot.isEmpty()) generatedBootSession = sha256Hex(
                    (generatedSalt + ":" + boot).getBytes(Charsets.UTF_8)).substring(0, 24);
        } catch (RuntimeException ignored) {
        }
        bootSession = generatedBootSession;
        salt = generatedSalt;
        JSONObject loadedBuildInfo = new JSONObject();
        try (InputStream in = c.getAssets().open("diagnostic-build.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                // Reads stop at 4096 bytes in total. A file of exactly 4096 bytes loads, while a
                // 5000-byte file throws on its fifth read (4096 + 904). The exception is caught
                // and buildInfo stays an empty object.
                if (bytes.size() + read > 4096) throw new IOException("Build identity too large");
                bytes.write(buffer, 0, read);
            }
            loadedBuildInfo = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException ignored) {
        }
        buildInfo = loadedBuildInfo;
        String source = buildInfo.optString("sourceSha256");
        // Only exactly 64 lowercase hex characters count as a source hash. A missing key gives ""
        // and ends up as "unknown".
        sourceTag = source.matches("[a-f0-9]{64}") ? source.substring(0, 24) : "unknown";
    }

    /**
     * Prefixes a log message with the session identifiers, cutting the message short
     * when the whole line would exceed 850 characters.
     */
    public final String formatMessage(String message, long elapsedMs) {
        // The diagBuild value matches the versionCode that toJson reports.
        String prefix = "diagSession=" + processSession + " diagBoot=" + bootSession + " diagBuild=10103 diagSource="
                + sourceTag + " diagElapsed=" + elapsedMs + " diagPid=" + android.os.Process.myPid() + " ";
        // For example, with a 150-character prefix, 700 characters are available. An 800-character
        // message is cut to 828 - 150 = 678 characters plus the 21-character marker, giving a
        // 849-character line. Math.max keeps the cut at zero when the prefix alone exceeds 828.
        int available = 850 - prefix.length();
        if (message == null) message = "";
        if (message.length() > available) {
            message = TagKeys.concat(
                    message.substring(0, Math.max(0, 828 - prefix.length())), " detailTruncated=true");
        }
        return TagKeys.concat(prefix, message);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject session = new JSONObject()
                .put("schemaVersion", 2).put("processSession", processSession).put("bootSession", bootSession)
                .put("role", "main").put("pid", android.os.Process.myPid()).put("startedAtMs", startedAtMs)
                .put("startedElapsedMs", startedElapsedMs).put("versionName", "2.0.6")
                .put("versionCode", 10103).put("package", appContext.getPackageName())
                .put("compatibility", "standard").put("abi", "universal").put("buildType", "benchmark")
                .put("homeMode", "standard").put("source", buildInfo)
                .put("capabilities", new JSONArray().put("event-session-v2").put("incident-window-v1")
                        .put("coverage-v1").put("install-evidence-v1").put("launch-evidence-v1")
                        .put("bounded-input-probes-v1").put("blur-stages-v1").put("operation-links-v1")
                        .put("resource-window-v1").put("media-network-evidence-v1").put("unified-export-v1")
                        .put("phone-operations-v1").put("desktop-operations-v1").put("media-origin-v1"));
        // If the package lookup fails, only "packageIdentity" is added, and the install times and
        // signer digests are left out.
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            session.put("firstInstallTimeMs", info.firstInstallTime).put("lastUpdateTimeMs", info.lastUpdateTime);
            JSONArray signerDigests = new JSONArray();
            Signature[] signers = info.signatures;
            // Null signatures give an empty signer array.
            if (signers != null) for (Signature signer : signers) signerDigests.put(sha256Hex(signer.toByteArray()));
            session.put("signerSha256", signerDigests);
        } catch (PackageManager.NameNotFoundException | RuntimeException unavailable) {
            session.put("packageIdentity", "unavailable");
        }
        return session;
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder output = new StringBuilder();
            // Masking turns each byte into 0 to 255, so it prints as exactly two lowercase digits
            // (-1 becomes "ff"). The result is always 64 characters long.
            for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return output.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
