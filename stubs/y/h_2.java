package y;

import java.io.IOException;

/**
 * Stand-in for media3's DataReader (minified y.h_2): reads up to length bytes into buffer at
 * offset and returns the count, or -1 at the end of the input.
 */
public interface h_2 {
    int read(byte[] buffer, int offset, int length) throws IOException;
}
