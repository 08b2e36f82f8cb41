/*
 * Sink for raw byte arrays, where a write may fail with IOException.
 */
package app.ui;

import java.io.IOException;

public interface ByteWriter {
    void write(byte[] data) throws IOException;
}
