package app.extractor;

import java.io.IOException;

/**
 * Stand-in for media3's ExtractorInput, under the app's name: a readable input with a read
 * position and a separate peek position ahead of it.
 */
public interface ExtractorInput2 {
    long getLength();

    long getPosition();

    long getPeekPosition();

    void resetPeekPosition();

    int peek(byte[] target, int offset, int length) throws IOException;

    int skip(int length) throws IOException;

    void readFully(byte[] target, int offset, int length) throws IOException;

    /** Reads length bytes; false only when the input ends first and allowEndOfInput is set. */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;
}
