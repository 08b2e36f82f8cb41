package app.ui;

import java.io.IOException;

/**
 * Writes a body into the given ServiceConnectedTask and may fail with IOException.
 */
public interface BodyWriter {
    void write(ServiceConnectedTask output) throws IOException;
}
