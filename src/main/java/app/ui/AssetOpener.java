/*
 * Abstracts opening a named input stream behind one method.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public interface AssetOpener {
    InputStream openStream(String name) throws IOException;
}
