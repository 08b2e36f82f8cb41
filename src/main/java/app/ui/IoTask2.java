/*
 * Single-method callback for work that may throw IOException.
 */
package app.ui;

import java.io.IOException;

public interface IoTask2 {
    void execute() throws IOException;
}
