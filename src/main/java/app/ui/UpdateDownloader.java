package app.ui;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import app.action.CallbackAdapter;
import app.components.ComponentInstaller;
import app.components.HttpResponse;
import app.core.PresetThreadFactory;
import app.core.TaskRunner;
import app.maintenance.AppActionHandler;

public final class UpdateDownloader {
    public static final String[] updateSources = ComponentInstaller.buildMirrorUrls();

    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new PresetThreadFactory(7));
    public final InstallSessionStore context;
    public volatile HttpURLConnection activeConnection;
    public volatile boolean cancelled;
    public volatile boolean expired;

    public UpdateDownloader(InstallSessionStore context) {
        this.context = context;
    }

    /**
     * Only plain HTTPS is allowed: no user info, the default port or 443, no fragment, and an
     * allow-listed host or trusted mirror. The host is lowercased with ROOT so the match does not
     * depend on the device locale.
     */
    public static boolean isApprovedEndpoint(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443) && url.getRef() == null
                && (Arrays.asList("github.com", "raw.githubusercontent.com",
                "release-assets.githubusercontent.com", "objects.githubusercontent.com",
                "updates.example").contains(host)
                || ComponentInstaller.isTrustedHost(host));
    }

    public static void logSourceFailure(int sourceId, IOException failure, String phase) {
        DiagnosticLog2.logInfo("update.source.failed",
                "source=" + sourceName(sourceId) + " " + AppHelpers.describeUpdateFailure(phase, failure));
    }

    /**
     * Both the cancelled flag and thread interruption stop the work, and both surface as an
     * InterruptedIOException.
     */
    public final void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Update cancelled");
        }
    }

    public final HttpResponse openUpdateStream(String url, long start, long timeoutMillis,
                                               boolean bypassCache, NetworkRequestTrace trace) throws IOException {
        // The request budget is capped at 8 s. With timeoutMillis 40 000, each call still gets at
        // most 8 000 ms for connect, headers and first byte.
        long requestDeadline = FlagToggler.nowMillis() + Math.min(8_000L, timeoutMillis);
        URL target = new URL(url);
        boolean mirrorAttempt = ComponentInstaller.isTrustedHost(target.getHost().toLowerCase(Locale.ROOT));
        // Every redirect hop shares the one deadline computed above, and at most five responses
        // are read. A chain that is still redirecting after the fifth response fails with "Too
        // many update redirects".
        for (int attempt = 0; attempt <= 4; attempt++) {
            checkCancelled();
            if (!isApprovedEndpoint(target)) {
                throw new IOException("Unapproved update endpoint");
            }
            // Once a request has started on a trusted mirror, every hop must stay on a trusted
            // mirror. Approval alone would also let a mirror bounce the request to the
            // allow-listed origin hosts.
            if (mirrorAttempt && !ComponentInstaller.isTrustedHost(
                    target.getHost().toLowerCase(Locale.ROOT))) {
                throw new IOException("Mirror redirected to origin before fallback");
            }
            int millis = (int) Math.max(1L, requestDeadline - FlagToggler.nowMillis());
            if (FlagToggler.nowMillis() >= requestDeadline) {
                throw new SocketTimeoutException();
            }
            HttpURLConnection connection;
            connection = (HttpsURLConnection) target.openConnection();
            if (Build.VERSION.SDK_INT <= 25) {
                // The socket factory for API 25 and below is created once and cached.
                if (context.installState.installTarget == null) {
                    context.installState.installTarget =
                            ComponentChecker.trustedSocketFactory(context.installState.appContext);
                }
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.installState.installTarget);
            }
            // The connection is published through a volatile field so other threads can reach the
            // request in progress.
            activeConnection = connection;
            connection.setConnectTimeout(millis);
            connection.setReadTimeout(millis);
            // Redirects are followed by hand so that each new Location is checked by
            // isApprovedEndpoint and the mirror rule before it is connected.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "QuietTV-Update/1");
            // Identity encoding keeps Range offsets, Content-Length and the bytes written all
            // counting the same raw bytes. Any other Content-Encoding is rejected below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (bypassCache) {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            }
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            // A task holding the connection is scheduled for the same budget. It is always
            // cancelled in the finally block, whatever the outcome.
            Future<?> guard = scheduler.schedule(new TaskRunner(10, connection),
                    millis, TimeUnit.MILLISECONDS);
            try {
                int code = connection.getResponseCode();
                trace.httpStatus = code;
                trace.stage = "headers";
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    trace.redirects++;
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing redirect");
                    }
                    target = new URL(target, location);
                    connection.disconnect();
                    continue;
                }
                if (code != 200 && code != 206 && code != 416) {
                    throw new UpdateHttpException(code);
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("Encoded update body");
                }
                // 416 means the requested start is at or past the end of the resource. An empty
                // body is returned and the caller decides from the local file length.
                if (code == 416) {
                    return new HttpResponse(connection,
                            new ByteArrayInputStream(new byte[0]), code, 1);
                }
                trace.stage = "first_byte";
                InputStream stream = connection.getInputStream();
                // Reading one byte here proves the server sent body data within the request
                // deadline. The byte is pushed back through SequenceInputStream so callers still
                // see the whole body.
                int first = stream.read();
                checkCancelled();
                // An empty body, or a first byte that arrives after the deadline, counts as a
                // timeout.
                if (first < 0 || FlagToggler.nowMillis() > requestDeadline) {
                    stream.close();
                    throw new SocketTimeoutException("No update data");
                }
                // After the first byte, the body read gets a fixed 8 s timeout instead of whatever
                // remained of the request budget.
                connection.setReadTimeout(8_000);
                return new HttpResponse(connection, new SequenceInputStream(
                        new ByteArrayInputStream(new byte[]{(byte) first}), stream), code, 1);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            } catch (RuntimeException e) {
                connection.disconnect();
                // These two messages mean the TLS setup had no protocol or cipher to offer. They
                // are rethrown as an SSLHandshakeException, with the original as cause, so callers
                // handle them as a TLS failure.
                if (e instanceof IllegalStateException
                        && ("No usable protocols enabled".equals(e.getMessage())
                        || "No usable cipher suites enabled".equals(e.getMessage()))) {
                    SSLHandshakeException handshakeFailure = new SSLHandshakeException("Update TLS negotiation failed");
                    handshakeFailure.initCause(e);
                    throw handshakeFailure;
                }
                throw e;
            } finally {
                guard.cancel(false);
            }
        }
        throw new IOException("Too many update redirects");
    }

    public final int downloadApk(String relativeUrl, long expectedSize, String expectedSha256,
                                 File destination, CallbackAdapter reporter) throws IOException {
        boolean verified = false;
        String requestId = UUID.randomUUID().toString();
        try {
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < updateSources.length; i++) {
                candidates.add(i);
            }
            IOException lastFailure = null;
            long start = 0;
            for (int i = 0; i < candidates.size(); i++) {
                checkCancelled();
                int sourceId = candidates.get(i);
                // An existing partial file is resumed from its current length.
                start = destination.isFile() ? destination.length() : 0;
                // A file already at full size is hash-checked and reused without downloading. On
                // mismatch it is truncated and fetched from offset 0.
                if (start == expectedSize) {
                    try {
                        verifySha256(destination, expectedSize, expectedSha256);
                        verified = true;
                        DiagnosticLog2.logInfo("network.request.result",
                                "request=" + requestId + " kind=apk outcome=verified_cached"
                                        + " receivedBytes=0 apkSha256=" + expectedSha256);
                        return sourceId;
                    } catch (IntegrityException e) {
                        try (RandomAccessFile reset = new RandomAccessFile(destination, "rw")) {
                            reset.setLength(0);
                        }
                        start = 0;
                    }
                }
                // A file longer than expected cannot be a valid prefix, so it is discarded.
                if (start > expectedSize) {
                    try (RandomAccessFile reset = new RandomAccessFile(destination, "rw")) {
                        reset.setLength(0);
                    }
                    start = 0;
                }
                NetworkRequestTrace trace = null;
                try {
                    if (i > 0) {
                        reporter.reportProgress(start, expectedSize, true);
                    }
                    trace = new NetworkRequestTrace(requestId, "apk", sourceName(sourceId));
                    String url = sourceId < 0
                            ? "https://updates.example/quiet-tv/updates.json"
                            : updateSources[sourceId] + relativeUrl;
                    try (HttpResponse response = openUpdateStream(url, start, 8000,
                            false, trace)) {
                        trace.stage = "headers";
                        long length;
                        if (response.statusCode == 416) {
                            if (destination.length() == expectedSize) {
                                trace.stage = "verify";
                                verifySha256(destination, expectedSize, expectedSha256);
                                verified = true;
                                trace.logResult("verified_cached_range", null);
                                return sourceId;
                            }
                            throw new IOException("Invalid update range");
                        }
                        if (response.statusCode == 206) {
                            length = parseContentRange(start, expectedSize,
                                    response.connection.getHeaderField("Content-Range"));
                        } else {
                            // A 200 means the server ignored Range and is sending the whole file,
                            // so writing restarts at offset 0. The file is truncated below.
                            start = 0;
                            length = expectedSize;
                        }
                        String type = response.connection.getContentType();
                        if (type != null && (type.contains("text/") || type.contains("html"))) {
                            throw new IOException("Not an APK response");
                        }
                        String declaredLength = response.connection.getHeaderField("Content-Length");
                        if (declaredLength != null && parseLength(declaredLength) != length) {
                            throw new IOException("Wrong update response length");
                        }
                        long recentBytes = start;
                        long sampleStarted = FlagToggler.nowMillis();
                        int lowSpeedWindows = 0;
                        trace.stage = "read";
                        long offset = 0;
                        try (RandomAccessFile file = new RandomAccessFile(destination, "rw")) {
                            if (start == 0) {
                                file.setLength(0);
                            } else {
                                file.seek(start);
                            }
                            reporter.reportProgress(start, expectedSize, false);
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = response.body.read(buffer)) != -1) {
                                trace.receivedBytes += read;
                                checkCancelled();
                                offset += read;
                                // offset counts only this response's bytes. Going past the
                                // expected length aborts before anything extra is written.
                                if (offset > length) {
                                    throw new IOException("APK exceeds signed size");
                                }
                                file.write(buffer, 0, read);
                                start += read;
                                reporter.reportProgress(start, expectedSize, false);
                                long now = FlagToggler.nowMillis();
                                // Throughput is sampled every five seconds; three slow samples in a row
                                // move on to the next source unless the download is nearly finished.
                                if (now - sampleStarted >= 5_000) {
                                    // Bytes per second over the sample window. Example: 400 KiB in
                                    // 5 s is 80 KiB/s, which is under the 100 KiB/s mark and
                                    // counts as a slow window.
                                    long speed = (start - recentBytes) * 1000 / Math.max(1,
                                            now - sampleStarted);
                                    lowSpeedWindows = speed < 100 * 1024 ? lowSpeedWindows + 1 : 0;
                                    // Near complete means within 5% or 512 KiB of the end. For a
                                    // 20 MiB file, 5% is 1 MiB, so slow samples are tolerated once
                                    // 1 MiB or less remains.
                                    boolean nearComplete = expectedSize > 0 && (start >= expectedSize
                                            - expectedSize / 20 || expectedSize - start <= 512 * 1024);
                                    if (lowSpeedWindows >= 3 && !nearComplete) {
                                        recentBytes = start;
                                        sampleStarted = now;
                                        // The last source is never abandoned for slowness. Its
                                        // counters are reset and the download keeps going.
                                        if (i + 1 < candidates.size()) {
                                            throw new IOException("Slow update source");
                                        }
                                    } else {
                                        recentBytes = start;
                                        sampleStarted = now;
                                    }
                                }
                            }
                            // The data is flushed to the device before the length check and hash
                            // verification read the file back.
                            file.getFD().sync();
                        }
                        if (offset != length || destination.length() != expectedSize) {
                            throw new IOException("Incomplete APK");
                        }
                    }
                } catch (IOException e) {
                    if (trace != null) {
                        trace.logResult("failed", e);
                    }
                    lastFailure = e;
                    // A cancellation that surfaced as an IOException is rethrown here rather than
                    // treated as a source failure and retried on the next source.
                    checkCancelled();
                    logSourceFailure(sourceId, e, "download");
                    continue;
                } catch (RuntimeException e) {
                    if (trace != null) {
                        trace.logResult("failed", e);
                    }
                    throw e;
                }
                try {
                    trace.stage = "verify";
                    verifySha256(destination, expectedSize, expectedSha256);
                    verified = true;
                    trace.logResult("verified", null);
                    DiagnosticLog2.logInfo("network.request.result",
                            "request=" + requestId + " kind=apk selectedSource="
                                    + sourceName(sourceId) + " outcome=verified apkSha256="
                                    + expectedSha256);
                    return sourceId;
                } catch (IntegrityException e) {
                    logSourceFailure(sourceId, e, "integrity");
                    trace.logResult("integrity_failed", e);
                    // On the last source the IntegrityException itself propagates unwrapped.
                    // Otherwise the file is emptied so the next source starts from 0.
                    if (i + 1 == candidates.size()) {
                        throw e;
                    }
                    try (RandomAccessFile reset = new RandomAccessFile(destination, "rw")) {
                        reset.setLength(0);
                    }
                    lastFailure = e;
                } catch (IOException e) {
                    trace.logResult("failed", e);
                    throw e;
                } catch (RuntimeException e) {
                    trace.logResult("failed", e);
                    throw e;
                }
            }
            checkCancelled();
            throw new IOException("All APK sources failed", lastFailure);
        } finally {
            // Every exit without a verified file logs exactly one not_verified line, including
            // cancellation and runtime failures.
            if (!verified) {
                DiagnosticLog2.logInfo("network.request.result",
                        "request=" + requestId + " kind=apk outcome=not_verified cancelled="
                                + cancelled);
            }
        }
    }

    public final void checkManifest(AppActionHandler client) throws IOException {
        boolean verified = false;
        String requestId = UUID.randomUUID().toString();
        Future<?> expiry = scheduler.schedule(new DeferredAction2(17, this),
                40_000, TimeUnit.MILLISECONDS);
        try {
            long deadline = FlagToggler.nowMillis() + 40_000;
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < updateSources.length; i++) {
                candidates.add(i);
            }
            // GitHub Pages is tried just before the last (direct) source.
            candidates.add(candidates.size() - 1, -1);
            // The timestamp query, together with bypassCache, keeps any HTTP cache from serving an
            // older manifest.
            String retryPath = "?quietCheck=" + System.currentTimeMillis();
            long best = -1;
            int bestSource = -1;
            byte[] bestManifest = null;
            IOException lastFailure = null;
            int successes = 0;
            for (int i = 0; i < candidates.size(); i++) {
                int sourceId = candidates.get(i % candidates.size());
                String base = "https://raw.githubusercontent.com/example-owner/quiet-tv/main/updates/"
                        + "updates.json".replace("updates.json", "updates.json");
                if (sourceId < 0) {
                    base = "https://updates.example/quiet-tv/" + "updates.json".replace(
                            "updates.json", "updates.json");
                } else if (sourceId >= 0) {
                    base = updateSources[sourceId] + base;
                }
                checkCancelled();
                if (expired || FlagToggler.nowMillis() >= deadline) {
                    break;
                }
                NetworkRequestTrace trace = new NetworkRequestTrace(requestId, "manifest_legacy",
                        sourceName(sourceId));
                String phase = "connect";
                try (HttpResponse response = openUpdateStream(base + retryPath, 0,
                        deadline - FlagToggler.nowMillis(), true, trace)) {
                    if (response.statusCode != 200) {
                        throw new UpdateHttpException(response.statusCode);
                    }
                    phase = "read";
                    trace.stage = "read";
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4 * 1024];
                    int read;
                    while ((read = response.body.read(buffer)) != -1) {
                        trace.receivedBytes += read;
                        checkCancelled();
                        if (expired || FlagToggler.nowMillis() >= deadline) {
                            throw new SocketTimeoutException();
                        }
                        // The size limit is checked before appending, so content never holds more
                        // than 256 KiB.
                        if (content.size() + read > 256 * 1024) {
                            throw new IOException("Update manifest too large");
                        }
                        content.write(buffer, 0, read);
                    }
                    phase = "verify";
                    trace.stage = "verify";
                    byte[] body = content.toByteArray();
                    long revision;
                    try {
                        revision = client.loadRevision(body, sourceId);
                    } catch (IOException rejected) {
                        throw new WallpaperIoException("Update manifest rejected", rejected);
                    }
                    successes++;
                    DiagnosticLog2.logInfo("update.source.verified",
                            "source=" + sourceName(sourceId) + " revision=" + revision);
                    trace.verifiedBody = true;
                    trace.stage = "close";
                    // The highest revision wins. On a tie, the source that answered first is kept.
                    if (revision > best) {
                        best = revision;
                        bestSource = sourceId;
                        bestManifest = body;
                    }
                } catch (IOException e) {
                    lastFailure = e;
                    logSourceFailure(sourceId, e, phase);
                    trace.logResult("failed", e);
                    continue;
                } catch (RuntimeException e) {
                    trace.logResult("failed", e);
                    throw e;
                }
                trace.logResult("verified", null);
                // Checking stops after two sources have verified, rather than contacting all of
                // them.
                if (successes >= 2) {
                    break;
                }
            }
            checkCancelled();
            if (bestManifest != null) {
                // loadRevision was called for every verified candidate, so the best manifest is
                // loaded again last. This leaves the client holding the winning revision and its
                // source.
                client.loadRevision(bestManifest, bestSource);
                verified = true;
                DiagnosticLog2.logInfo("network.request.result",
                        "request=" + requestId + " kind=manifest selectedSource="
                                + sourceName(bestSource) + " outcome=verified revision=" + best);
                return;
            }
            // Running out of sources before the deadline is reported as a plain failure. Expiry or
            // the deadline is reported as a timeout, with the last failure as its cause.
            if (!expired && FlagToggler.nowMillis() < deadline) {
                throw new IOException("All update manifest sources failed", lastFailure);
            }
            SocketTimeoutException timeout = new SocketTimeoutException("Update check timed out");
            timeout.initCause(lastFailure);
            throw timeout;
        } finally {
            expiry.cancel(false);
            // The connection reference is cleared on every exit.
            activeConnection = null;
            if (!verified) {
                DiagnosticLog2.logInfo("network.request.result",
                        "request=" + requestId + " kind=manifest outcome=not_verified cancelled="
                                + cancelled + " expired=" + expired);
            }
        }
    }

    public static String sourceName(int sourceId) {
        if (sourceId < 0) {
            return "github_pages";
        }
        return sourceId == updateSources.length - 1 ? "github_direct"
                : updateSources[sourceId].substring(8, updateSources[sourceId].length() - 1);
    }

    public static long parseLength(String value) throws IOException {
        try {
            long length = Long.parseLong(value);
            if (length < 0) {
                throw new IOException("Invalid response length");
            }
            return length;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid response length", e);
        }
    }

    /**
     * Only a range that runs from start to the last byte of the full file is accepted, and the
     * bytes still to come are returned. Example: start 1000, size 5000 needs "bytes
     * 1000-4999/5000", which returns 4000.
     */
    public static long parseContentRange(long start, long size, String value) throws IOException {
        Matcher range = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                .matcher(value == null ? "" : value);
        if (!range.matches()) {
            throw new IOException("Missing Content-Range");
        }
        long actualStart = parseLength(range.group(1));
        long actualEnd = parseLength(range.group(2));
        long actualSize = parseLength(range.group(3));
        if (actualStart != start || actualEnd != size - 1 || actualSize != size
                || actualEnd < actualStart) {
            throw new IOException("Mismatched Content-Range");
        }
        return actualEnd - actualStart + 1;
    }

    public static void verifySha256(File file, long expectedSize, String expectedSha256) throws IOException {
        // A wrong length fails before any hashing is done.
        if (file.length() != expectedSize) {
            throw new IntegrityException();
        }
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                digest.update(buffer, 0, read);
            }
            // The digest is compared as lowercase hex, so expectedSha256 must be lowercase to
            // match.
            if (!toHex(digest.digest()).equals(expectedSha256)) {
                throw new IntegrityException();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a longer
            // string.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
