/*
 * Downloads a component file over HTTPS into a target file, resuming from the file's current
 * length, rotating across four mirror URLs and checking the finished file's SHA-256. download
 * drives up to eight attempts, each calling openConnection, which follows up to five redirects by
 * hand under a host allowlist and one shared deadline, then copies the body at the resume offset
 * while reporting progress to listener. Cancellation comes from the volatile cancelled flag or a
 * thread interrupt and is checked through checkCancelled between steps. activeConnection exposes
 * the connection in use and is cleared when download exits.
 */
package app.components;

import app.core.PresetThreadFactory;
import app.core.TaskRunner;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComponentDownloader {
    /**
     * One scheduler thread is shared by every instance and runs the per-connection timer task
     * scheduled in openConnection.
     */
    public static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(new PresetThreadFactory(1));
    public final StateReleaser pauseGate;
    public final DownloadProgressListener listener;
    /**
     * Set to each new connection in openConnection and reset to null in download's finally block;
     * volatile so other threads see the latest value.
     */
    public volatile HttpURLConnection activeConnection;
    public volatile boolean cancelled;

    public ComponentDownloader(StateReleaser pause, DownloadProgressListener progress) {
        pauseGate = pause;
        listener = progress;
    }

    /**
     * Non-numeric text, values beyond the long range and negatives all become IOException, so "-1"
     * and "12a" both fail.
     */
    public static long parseLength(String value) throws IOException {
        try {
            long length = Long.parseLong(value);
            if (length < 0L) throw new IOException("组件响应长度无效");
            return length;
        } catch (NumberFormatException e) {
            throw new IOException("组件响应长度无效", e);
        }
    }

    /**
     * Accepts only a range running from offset to the last byte of a total-byte file and returns
     * its byte count: offset 1000 with total 5000 and "bytes 1000-4999/5000" gives 4000, while
     * "bytes 1000-4998/5000" throws; a null header is matched as empty and fails.
     */
    public static long parseContentRange(long offset, long total, String header)
            throws IOException {
        Matcher matcher = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+)"
        ).matcher(header == null ? "" : header);
        if (!matcher.matches()) throw new IOException("组件续传范围无效");
        long start = parseLength(matcher.group(1));
        long end = parseLength(matcher.group(2));
        long declaredTotal = parseLength(matcher.group(3));
        if (start != offset || end != total - 1L ||
            declaredTotal != total || end < start) {
            throw new IOException("组件续传范围不匹配");
        }
        return end - start + 1L;
    }

    public static void truncateFile(File file) throws IOException {
        // Mode "rw" creates the file if it does not exist before emptying it.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0L);
        }
    }

    public final void checkCancelled() throws InterruptedIOException {
        // The cancel check comes before pauseGate, so a cancelled download throws without reaching
        // the gate.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("下载已取消");
        }
        pauseGate.close();
    }

    public final HttpResponse openConnection(
        String value, long offset, long timeoutMillis, boolean checked
    ) throws IOException {
        URL current = new URL(value);
        boolean trustedOrigin = ComponentInstaller.isTrustedHost(
            current.getHost().toLowerCase(Locale.ROOT)
        );
        // The budget is the smaller of 8 s and timeoutMillis and is shared by every redirect hop,
        // not reset per hop.
        long deadline = SystemClock.elapsedRealtime() + Math.min(8000L, timeoutMillis);
        for (int attempt = 0; attempt < 5; attempt++) {
            checkCancelled();
            String host = current.getHost().toLowerCase(Locale.ROOT);
            // Only HTTPS on the default port to trusted or GitHub hosts; a
            // trusted origin must stay on trusted hosts across redirects.
            if (!"https".equals(current.getProtocol()) ||
                current.getUserInfo() != null ||
                current.getPort() != -1 && current.getPort() != 443 ||
                current.getRef() != null ||
                !ComponentInstaller.isTrustedHost(host) &&
                    !Arrays.asList(
                        "github.com",
                        "release-assets.githubusercontent.com",
                        "objects.githubusercontent.com"
                    ).contains(host) ||
                trustedOrigin && !ComponentInstaller.isTrustedHost(
                    current.getHost().toLowerCase(Locale.ROOT)
                )) {
                throw new IOException("组件下载重定向来源无效");
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new SocketTimeoutException("组件连接超时");
            }
            // Clamped to at least 1 ms because HttpURLConnection treats a timeout of 0 as no
            // timeout; the value is at most 8000, so the int cast cannot overflow.
            int remaining = (int) Math.max(1L, deadline - SystemClock.elapsedRealtime());
            HttpURLConnection connection = (HttpURLConnection)
                current.openConnection();
            // Published before the cancel check so another thread can reach the connection while
            // it is being set up.
            activeConnection = connection;
            checkCancelled();
            connection.setConnectTimeout(remaining);
            connection.setReadTimeout(remaining);
            // Redirects are followed manually so that each hop's URL passes the scheme, port and
            // host checks at the top of the loop.
            connection.setInstanceFollowRedirects(false);
            // Identity encoding keeps Content-Length and the checksum on raw bytes; any other
            // Content-Encoding in the reply is rejected below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "QuietTV-Component/1");
            if (checked) {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            if (offset > 0L) {
                // Open-ended range asks for everything from offset to the end of the file.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            // The task receives the connection and is due when the remaining budget runs out; the
            // finally block cancels it once the response head is handled.
            Future<?> watchdog = scheduler.schedule(
                new TaskRunner(10, connection), remaining, TimeUnit.MILLISECONDS
            );
            try {
                int status = connection.getResponseCode();
                checkCancelled();
                if (status == 301 || status == 302 || status == 303 ||
                    status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("组件下载重定向无效");
                    }
                    // A relative Location is resolved against the current URL, and the new URL is
                    // validated at the next loop pass before any request.
                    current = new URL(current, location);
                    connection.disconnect();
                    continue;
                }
                // 416 passes through so the caller decides what an unsatisfiable range means; only
                // 200 and 206 carry a body.
                if (status != 200 && status != 206 && status != 416) {
                    throw new HttpStatusException(status);
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("组件响应编码无效");
                }
                if (status == 416) {
                    // A 416 reply comes back with an empty body.
                    return new HttpResponse(
                        connection, new ByteArrayInputStream(new byte[0]),
                        status, 0
                    );
                }
                // Read the first byte so a stalled body fails within the deadline.
                InputStream source = connection.getInputStream();
                int first = source.read();
                checkCancelled();
                // An empty body is treated the same as a late first byte.
                if (first < 0 || SystemClock.elapsedRealtime() >= deadline) {
                    source.close();
                    throw new SocketTimeoutException("组件响应超时");
                }
                // Once the first byte has arrived, each later read gets its own 8 s timeout
                // instead of the shared deadline.
                connection.setReadTimeout(8000);
                // The byte already read is put back in front of the remaining stream so the caller
                // sees the full body.
                return new HttpResponse(
                    connection,
                    new SequenceInputStream(
                        new ByteArrayInputStream(new byte[]{(byte) first}),
                        source
                    ),
                    status, 0
                );
            } catch (IOException e) {
                // On failure the connection is dropped here; on success the returned HttpResponse
                // owns it.
                connection.disconnect();
                throw e;
            } catch (RuntimeException e) {
                connection.disconnect();
                // Runtime errors from the connection are wrapped so callers only handle
                // IOException.
                throw new IOException("组件连接失败", e);
            } finally {
                watchdog.cancel(false);
            }
        }
        throw new IOException("组件下载重定向过多");
    }

    public final void download(String route, long length, String checksum, File target)
            throws IOException {
        String[] mirrors = ComponentInstaller.buildMirrorUrls();
        IOException last = null;
        try {
            for (int attempt = 0; attempt < 8; attempt++) {
                checkCancelled();
                // Index attempt % 4 visits each of the four mirrors twice over eight attempts, so
                // attempt 5 uses mirror 1.
                String source = ComponentInstaller.buildMirrorUrls()[attempt % 4];
                // Label used only for retry and failure reports: "github_direct" for an empty
                // entry, otherwise the URL minus its first eight characters and its last
                // character.
                String mirror = source.isEmpty()?
                    "github_direct":
                    source.substring(8, source.length() - 1);
                // The existing file length is the resume offset.
                long offset = target.isFile() ? target.length() : 0L;
                // A full-length file with a matching hash finishes without any network request; a
                // mismatch restarts from zero.
                if (offset == length) {
                    if (checksum.equals(ComponentInstaller.sha256Hex(target))) {
                        checkCancelled();
                        listener.onProgress(length, length);
                        return;
                    }
                    truncateFile(target);
                    offset = 0L;
                }
                // A file longer than expected cannot be resumed, so it is emptied.
                if (offset > length) {
                    truncateFile(target);
                    offset = 0L;
                }
                listener.onRetry(
                    attempt, "download", mirror, attempt > 0
                );
                listener.onProgress(offset, length);
                HttpResponse response;
                try {
                    response = openConnection(
                        mirrors[attempt % 4] + route,
                        offset, 8000L, false
                    );
                } catch (IOException e) {
                    last = e;
                    checkCancelled();
                    listener.logFailure("download", mirror, e);
                    continue;
                }
                try (HttpResponse open = response) {
                    long expected = length;
                    // A 416 counts as a failed attempt here and is logged before the next mirror
                    // is tried.
                    if (response.statusCode == 416) {
                        throw new IOException("组件续传范围无效");
                    }
                    if (response.statusCode == 206) {
                        expected = parseContentRange(
                            offset, length,
                            response.connection.getHeaderField("Content-Range")
                        );
                    } else {
                        // A 200 carries the whole file, so writing restarts from byte 0 and the
                        // existing prefix is dropped.
                        offset = 0L;
                    }
                    String contentType = response.connection.getContentType();
                    // Text or HTML content types, such as an error page, are rejected before
                    // anything is written.
                    if (contentType != null &&
                        (contentType.contains("text/") ||
                         contentType.contains("html"))) {
                        throw new IOException("组件响应不是资源包");
                    }
                    String declaredLength =
                        response.connection.getHeaderField("Content-Length");
                    if (declaredLength != null &&
                        parseLength(declaredLength) != expected) {
                        throw new IOException("组件下载长度不匹配");
                    }
                    long copied = 0L;
                    try (RandomAccessFile output = new RandomAccessFile(
                        target, "rw"
                    )) {
                        // Only a restart from zero truncates; a resume keeps the prefix already on
                        // disk.
                        if (offset == 0L) output.setLength(0L);
                        output.seek(offset);
                        listener.onProgress(offset, length);
                        byte[] buffer = new byte[16_384];
                        int count;
                        while ((count = response.body.read(buffer)) != -1) {
                            checkCancelled();
                            copied += count;
                            // Stops as soon as the body exceeds the expected count, before the
                            // extra bytes are written.
                            if (copied > expected) {
                                throw new IOException("组件下载大小超限");
                            }
                            output.write(buffer, 0, count);
                            offset += count;
                            listener.onProgress(offset, length);
                        }
                        // Flushed to the device before the size check and the hash read the file.
                        output.getFD().sync();
                    }
                    // Both counts must hold: resuming at 1000 of 5000 needs copied 4000 and a
                    // final length of 5000.
                    if (copied != expected || target.length() != length) {
                        throw new IOException("组件下载未完成");
                    }
                } catch (IOException e) {
                    last = e;
                    checkCancelled();
                    listener.logFailure("download", mirror, e);
                    continue;
                }
                if (!checksum.equals(ComponentInstaller.sha256Hex(target))) {
                    last = new IOException("组件文件校验失败");
                    listener.logFailure("verify", mirror, last);
                    // A hash failure empties the file so the next attempt downloads from zero
                    // instead of resuming corrupt data.
                    truncateFile(target);
                    continue;
                }
                checkCancelled();
                return;
            }
            checkCancelled();
            // The last failure becomes the cause; the partial file is kept so a later call can
            // resume from it.
            throw new IOException("组件下载未完成，重试将继续下载", last);
        } finally {
            // Runs on every exit, including success, cancellation and failure.
            activeConnection = null;
        }
    }
}
