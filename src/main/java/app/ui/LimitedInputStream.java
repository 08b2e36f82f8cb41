/*
 * Caps reads from a wrapped stream at a byte budget and throws ConnectionClosedException once the
 * limiter reports it is no longer available. Each read checks the limiter first and then the
 * budget, and reports end of stream when the budget reaches zero.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    public final BoolTask limiter;

    public long remaining;

    public LimitedInputStream(InputStream in, long limit, BoolTask charm) {
        super(in);
        this.limiter = charm;
        this.remaining = limit;
    }

    @Override
    public final int read() throws IOException {
        if (!this.limiter.isAvailable()) {
            throw new ConnectionClosedException();
        }
        if (this.remaining == 0) {
            return -1;
        }
        int value = this.in.read();
        if (value >= 0) {
            this.remaining = this.remaining - 1;
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (!this.limiter.isAvailable()) {
            throw new ConnectionClosedException();
        }
        // A zero-length read returns 0 even with no budget left, but only after the limiter check.
        if (count == 0) {
            return 0;
        }
        if (this.remaining == 0) {
            return -1;
        }
        // The request is cut down to the remaining budget: asking for 8192 with 100 left reads at
        // most 100. The min never exceeds count, so the int cast keeps the value.
        int result = this.in.read(buffer, offset, (int) Math.min(count, this.remaining));
        if (result > 0) {
            this.remaining = this.remaining - ((long) result);
        }
        return result;
    }
}
