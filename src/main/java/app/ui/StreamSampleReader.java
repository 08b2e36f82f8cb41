/*
 * Implements T.H_2 as a sink that keeps no bytes. Data calls either pass their length to data.J or
 * read into one reused 8192-byte buffer. a stores the most recent format, and f uses it to decide
 * whether a sample counts toward the video statistics, so samples that arrive before any format
 * are not counted.
 */
package app.ui;

import java.io.EOFException;

/** Discards sample data while counting video samples and their timestamp range. */
public final class StreamSampleReader implements T.H_2 {
    public final M.d_2 output;
    public final int trackIndex;
    public y.o_2 format;
    /**
     * Both stay at these sentinels while videoFrameCount is 0, so min is greater than max until a
     * video sample arrives.
     */
    public long minVideoTimestamp = Long.MAX_VALUE;
    public long maxVideoTimestamp = Long.MIN_VALUE;
    public int videoFrameCount;

    public StreamSampleReader(M.d_2 output, int trackIndex) {
        this.output = output;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void a(y.o_2 format) {
        this.format = format;
    }

    @Override
    public final void b(B.A_2 data, int length, int flags) {
        data.J(length);
    }

    @Override
    public final void c(int length, B.A_2 data) {
        data.J(length);
    }

    @Override
    public final int d(y.h_2 input, int length, boolean allowEndOfInput) {
        try {
            byte[] buffer = this.buffer;
            // At most 8192 bytes are read per call, so a request of 20000 returns 8192 or fewer
            // and the caller has to call again for the rest.
            int read = input.read(buffer, 0, Math.min(length, buffer.length));
            // End of input returns -1 only when allowEndOfInput is true; otherwise it becomes an
            // EOFException.
            if (read == -1 && !allowEndOfInput) {
                throw new EOFException();
            }
            return read;
        } catch (Throwable thrown) {
            // Any Throwable from the read, including the EOFException above, is rethrown unchanged
            // even though d declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    @Override
    public final int e(y.h_2 input, int length, boolean allowEndOfInput) {
        return d(input, length, allowEndOfInput);
    }

    @Override
    public final void f(long timeUs, int flags, int size, int offset, T.G_2 cryptoData) {
        // Encrypted samples are flagged on the output.
        if (cryptoData != null || (flags & 0x40000000) != 0) {
            output.g = true;
        }
        y.o_2 fmt = this.format;
        if (fmt != null) {
            String mime = fmt.n;
            // Only a format whose n field starts with "video/" counts; sample times 100, 40 and 70
            // give a count of 3, a minimum of 40 and a maximum of 100.
            if (mime != null && mime.startsWith("video/")) {
                videoFrameCount++;
                minVideoTimestamp = Math.min(minVideoTimestamp, timeUs);
                maxVideoTimestamp = Math.max(maxVideoTimestamp, timeUs);
            }
        }
    }

    public final byte[] buffer = new byte[8192]; // reusable scratch buffer for d()

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (E) thrown;
    }
}
