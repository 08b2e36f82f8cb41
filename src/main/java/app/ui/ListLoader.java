/*
 * Supplies a list from a source whose loading may throw IOException.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;

public interface ListLoader {
    ArrayList run() throws IOException;
}
