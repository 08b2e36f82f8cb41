package app.ui;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FlushOnCloseStream extends BufferedOutputStream {
    /**
     * Close only flushes. The wrapped stream stays open for its owner to close.
     */
    @Override
    public final void close() throws IOException {
        flush();
    }

    public FlushOnCloseStream(OutputStream out, int size) {
        super(out, size);
    }
}
