package app.ui;

import java.io.IOException;

/**
 * Writes a body into the given UiUpdateTask and may fail with IOException.
 */
public interface BodyWriter {
    void write(UiUpdateTask output) throws IOException;
}
