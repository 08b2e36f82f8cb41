/*
 * A callback taking a label, detail text and a fallback flag; implementations may throw
 * IOException back to the caller.
 */
package app.ui;

import java.io.IOException;

public interface ResultCallback3 {
    void onResult(String textLabel, String detailText, boolean captionFallback) throws IOException;
}
