/*
 * Wraps a stream and counts the bytes it delivers, throwing an IOException once the count passes
 * 200 MiB (209,715,200 bytes).
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stream that fails once more than 200 MiB have been read through it. */
public final class UploadLimitInputStream extends FilterInputStream {
    public long bytesRead;

    public UploadLimitInputStream(InputStream in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            bytesRead++;
        }
        if (bytesRead > 200L * 1024L * 1024L) {
            throw new IOException("文件超过电视传输上限");
        }
        return b;
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        // Each request is capped at one byte past the limit, so an overshoot is at most one byte;
        // for example, after 209,715,000 bytes a 16384-byte request asks for only 201.
        int read = in.read(buffer, offset, (int) Math.min(count, 200L * 1024L * 1024L + 1L - bytesRead));
        if (read > 0) {
            bytesRead += read;
        }
        if (bytesRead > 200L * 1024L * 1024L) {
            throw new IOException("文件超过电视传输上限");
        }
        return read;
    }
}
