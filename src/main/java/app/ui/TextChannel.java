/*
 * Two-way text endpoint: read returns text, and write may throw IOException.
 */
package app.ui;

import java.io.IOException;

public interface TextChannel {
    String read();

    void write(String text) throws IOException;
}
