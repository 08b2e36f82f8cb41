/*
 * Filter stream that sets element 0 of a shared boolean array when writing or flushing the wrapped
 * stream throws IOException, then rethrows the exception. Code holding the same array can check
 * afterwards whether output failed, even if the exception was caught further up.
 */
package app.ui;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ErrorTrackingOutputStream extends FilterOutputStream {
    /**
     * Element 0 is only ever set to true here and is never reset.
     */
    public final boolean[] failed;

    public ErrorTrackingOutputStream(OutputStream output, boolean[] failed) {
        super(output);
        this.failed = failed;
    }

    @Override
    public void write(int value) throws IOException {
        try {
            out.write(value);
        } catch (IOException error) {
            failed[0] = true;
            throw error;
        }
    }

    /**
     * Overridden so bulk writes go straight to the wrapped stream; FilterOutputStream's default
     * would write byte by byte through write(int).
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            out.write(buffer, offset, length);
        } catch (IOException error) {
            failed[0] = true;
            throw error;
        }
    }

    /**
     * FilterOutputStream.close calls flush, so a flush failure during close also sets the flag.
     */
    @Override
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (IOException error) {
            failed[0] = true;
            throw error;
        }
    }
}
