/*
 * Declares two blocking reads over a buffered stream, each bounded by a byte length and a
 * TimedStopCondition, that return text and may throw IOException.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface StreamParser {
    String parseSection(BufferedInputStream input, long length,
                        String type, String otherType,
                        TimedStopCondition condition) throws IOException;

    String readPayload(BufferedInputStream input, long length,
                       String p2pContent, TimedStopCondition condition,
                       long maxLineLength) throws IOException;
}
