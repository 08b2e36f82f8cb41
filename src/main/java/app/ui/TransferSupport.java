package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * Helpers of the received-files store: the shape of a transfer id (a random UUID, so it can hold
 * no path separator) and the bounded copy of one incoming file.
 */
public final class TransferSupport {
    private static final Pattern ID = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");

    private TransferSupport() {
    }

    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * Copies exactly {@code size} bytes (a negative size: until the end of the stream), refusing
     * more than {@code limitBytes} in total. The transfer stops once {@code cancel} turns
     * unavailable; progress is reported after each block. An empty or short transfer fails.
     */
    public static long copyLimited(InputStream input, OutputStream output, long size, long limitBytes,
            Condition cancel, ProgressListener progress) throws IOException {
        if (size == 0L || size > limitBytes || limitBytes <= 0L) throw new IOException("文件超过大小限制或存储空间不足");
        byte[] buffer = new byte[16384];
        long total = 0L;
        while (size < 0L || total < size) {
            if (!cancel.isAvailable()) throw new IOException("传输已取消");
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, size < 0L ? buffer.length : size - total));
            if (read < 0) break;
            total += read;
            if (total > limitBytes) throw new IOException("文件超过大小限制或存储空间不足");
            output.write(buffer, 0, read);
            progress.onProgress(total, size);
        }
        if (!cancel.isAvailable()) throw new IOException("传输已取消");
        if (total == 0L || size >= 0L && total != size) throw new IOException("文件传输未完成");
        return total;
    }
}
